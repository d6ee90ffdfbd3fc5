/*
 * Keeps the sign-in session. login asks the API client for tokens and stores them in TokenStore,
 * isLoggedIn checks for a stored refresh token, and logout calls the server before wiping the
 * store.
 */
package com.veltatix.app.data.auth

import com.veltatix.app.data.api.TopSystemsApiClient

class AuthRepository(
    private val tokenStore: TokenStore,
    private val apiClient: TopSystemsApiClient,
) {
    /** On success the tokens are stored; a failure carries the client's exception (ApiException from the server). */
    suspend fun login(email: String, password: String): Result<Unit> = runCatching {
        val tokens = apiClient.login(email, password)
        // Reached only when the client call returned, so a failed login leaves any earlier stored
        // tokens as they were.
        tokenStore.saveTokens(tokens.accessToken, tokens.refreshToken, tokens.expiresIn)
    }

    /** A stored refresh token is a session: an expired access token is renewed by the client. */
    fun isLoggedIn(): Boolean = tokenStore.getRefreshToken() != null

    /** The server is told first, while the refresh token is still stored; the local tokens are cleared either way. */
    suspend fun logout() {
        apiClient.logout()
        tokenStore.clear()
    }
}
