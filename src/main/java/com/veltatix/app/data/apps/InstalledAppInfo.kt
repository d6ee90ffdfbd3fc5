package com.veltatix.app.data.apps

/** Сведения об установленном приложении. */
data class InstalledAppInfo(
    val packageName: String,
    val label: String,
    val isSystem: Boolean,
)
