/*
 * Client for a JSON HTTP API covering login, token refresh, logout, subscriptions, referrals,
 * devices and VPN servers and config. Each public call builds a path and goes through get, post or
 * delete, which move onto the IO dispatcher and pass the request to execute. execute runs the
 * request on one shared OkHttpClient, turns failures into ApiException and decodes the body. An
 * interceptor on that client adds the common headers and the bearer token, and on a 401 refreshes
 * the tokens once under a lock and then retries.
 */
package com.veltatix.app.data.api

import com.veltatix.app.data.auth.TokenStore
import com.veltatix.app.data.prefs.UserPreferences
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class TopSystemsApiClient(
    private val tokenStore: TokenStore,
    userPreferences: UserPreferences,
) {
    /**
     * Read once when the client is built, so every request from this instance carries the same
     * device id.
     */
    private val deviceId: String = userPreferences.getOrCreateDeviceId()
    /**
     * Lets only one thread run a token refresh at a time.
     */
    private val refreshLock = Any()

    /** The API address: the system property api.base.url when set (tests and the start use it), else BASE_URL. */
    private val baseUrl: String = System.getProperty("api.base.url") ?: BASE_URL

    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs lack, and isLenient accepts JSON that
     * is not strictly formatted.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    private val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder = original.newBuilder()
                .header("Accept", "application/json")
                .header("X-Device-Id", deviceId)
                .header("X-Platform", "android")

            tokenStore.getAccessToken()?.let {
                requestBuilder.header("Authorization", "Bearer $it")
            }

            // This is the first attempt, sent with whatever access token is stored at the moment.
            var response = chain.proceed(requestBuilder.build())

            // On 401, refresh the tokens once and retry with the new access token.
            if (response.code == 401 && tokenStore.getRefreshToken() != null &&
                !original.url.encodedPath.endsWith("/auth/refresh")
            ) {
                // After a failed refresh the 401 itself is returned, still open, so its message reaches the caller.
                if (runCatching { refreshTokensBlocking() }.getOrDefault(false)) {
                    // Frees the 401 response before the same chain is used to send the retry.
                    response.close()
                    // The token is read again here, after refreshTokensBlocking has saved the new
                    // pair.
                    val retryRequest = original.newBuilder()
                        .header("Accept", "application/json")
                        .header("X-Device-Id", deviceId)
                        .header("X-Platform", "android")
                        .header("Authorization", "Bearer ${tokenStore.getAccessToken()}")
                        .build()
                    response = chain.proceed(retryRequest)
                }
            }

            response
        }
        .build()

    suspend fun login(email: String, password: String): AuthTokensResponse =
        post(
            "/auth/login",
            json.encodeToString(LoginRequest(email, password)).toRequestBody(JSON_MEDIA),
        )

    suspend fun refreshTokens(): AuthTokensResponse {
        // Fails with a 401 ApiException without making a network call.
        val refreshToken = tokenStore.getRefreshToken() ?: throw ApiException(401, "No refresh token")
        return post(
            "/auth/refresh",
            json.encodeToString(RefreshTokenRequest(refreshToken)).toRequestBody(JSON_MEDIA),
        )
    }

    suspend fun logout() {
        // With no refresh token, logout does nothing, and any server error is swallowed by
        // runCatching.
        val refreshToken = tokenStore.getRefreshToken() ?: return
        runCatching {
            post<Unit>(
                "/auth/logout",
                json.encodeToString(LogoutRequest(refreshToken)).toRequestBody(JSON_MEDIA),
            )
        }
    }

    suspend fun getCurrentSubscription(): CurrentSubscriptionResponse = get("/subscriptions/current")

    suspend fun getMyReferralInfo(): ReferralInfoDto = get("/referrals/me")

    suspend fun listDevices(): DevicesListResponse = get("/devices")

    suspend fun removeDevice(id: String) {
        delete<Unit>("/devices/$id")
    }

    suspend fun listServers(): List<VpnServerDto> = get("/vpn/servers")

    suspend fun getVpnConfig(serverId: String?): VpnConfigResponse {
        // The id is URL-encoded, so "a b" becomes "?server_id=a+b". A null id sends no query,
        // leaving the choice to the server.
        val query = if (serverId != null) {
            "?server_id=${URLEncoder.encode(serverId, StandardCharsets.UTF_8.name())}"
        } else {
            ""
        }
        return get("/vpn/config$query")
    }

    /**
     * Declared inline with reified T so that execute can decode to the caller's type.
     */
    private suspend inline fun <reified T> get(path: String): T = withContext(Dispatchers.IO) {
        execute(
            Request.Builder()
                .url("$baseUrl$path")
                .get()
                .build(),
        )
    }

    private suspend inline fun <reified T> post(path: String, body: RequestBody): T =
        withContext(Dispatchers.IO) {
            execute(
                Request.Builder()
                    .url("$baseUrl$path")
                    .post(body)
                    .build(),
            )
        }

    private suspend inline fun <reified T> delete(path: String): T = withContext(Dispatchers.IO) {
        execute(
            Request.Builder()
                .url("$baseUrl$path")
                .delete()
                .build(),
        )
    }

    /**
     * This call blocks, so it is only reached through the IO-dispatcher wrappers.
     */
    private inline fun <reified T> execute(request: Request): T {
        val response = client.newCall(request).execute()
        // A missing body becomes "", so the error branch below still has a string to work with.
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful) {
            // The message comes from the error JSON's message field, or else the raw body, or else
            // the HTTP reason phrase. For example, a 404 with {"message":"Not found"} throws
            // ApiException(404, "Not found").
            val message = runCatching { json.decodeFromString<ApiErrorBody>(body).message }
                .getOrNull()
                ?: body.ifBlank { response.message }
            throw ApiException(response.code, message ?: "Request failed")
        }
        // Unit callers skip decoding, so empty success bodies from logout and delete do not fail
        // to parse.
        return if (T::class == Unit::class) {
            Unit as T
        } else {
            json.decodeFromString<T>(body)
        }
    }

    /**
     * Runs on OkHttp's thread inside the interceptor, and runBlocking bridges to the suspend
     * refreshTokens. It returns true only when both the refresh call and saveTokens succeed. The
     * refresh request passes through this same interceptor, and the /auth/refresh path check there
     * stops it from looping.
     */
    private fun refreshTokensBlocking(): Boolean {
        synchronized(refreshLock) {
            return runCatching {
                val result = runBlocking { refreshTokens() }
                tokenStore.saveTokens(
                    result.accessToken,
                    result.refreshToken,
                    result.expiresIn,
                )
            }.isSuccess
        }
    }

    companion object {
        private const val BASE_URL = "https://api.service.example/v1"
        private val JSON_MEDIA = "application/json".toMediaType()
    }
}
