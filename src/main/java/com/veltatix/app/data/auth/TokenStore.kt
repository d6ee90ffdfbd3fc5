/*
 * Holds the access token, refresh token and expiry time in one private SharedPreferences file,
 * which AuthRepository writes after login and clears on logout.
 */
package com.veltatix.app.data.auth

import android.content.Context

/**
 * The session's tokens, kept in plain SharedPreferences so a stored session survives a restart.
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getAccessToken(): String? = prefs.getString(KEY_ACCESS, null)

    fun getRefreshToken(): String? = prefs.getString(KEY_REFRESH, null)

    /** expiresIn is in seconds from now; it is stored as an absolute time in milliseconds. */
    fun saveTokens(accessToken: String, refreshToken: String, expiresIn: Int) {
        // commit() writes synchronously before returning. expiresIn * 1000L is Long arithmetic, so
        // 3600 becomes now plus 3 600 000 ms without Int overflow.
        prefs.edit()
            .putString(KEY_ACCESS, accessToken)
            .putString(KEY_REFRESH, refreshToken)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresIn * 1000L)
            .commit()
    }

    fun clear() {
        // clear() drops every key in this file, including the expiry time.
        prefs.edit().clear().commit()
    }

    private companion object {
        const val PREFS_NAME = "topsystems_auth"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES_AT = "expires_at"
    }
}
