package io.nekohasekai.sfa;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.veltatix.app";
    public static final String FLAVOR = "other";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.0.0";

    /** Базовый URL бэкенда API. */
    public static final String API_BASE_URL = "https://api.example/v1";
    /** Сайт для пользователей. */
    public static final String WEBSITE_URL = "https://www.example";

    /** Включает кастомный режим приложения. */
    public static final Boolean TOP_SYSTEMS_MODE = true;
}
