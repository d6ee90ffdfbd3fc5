/*
 * Checks the API client against the stub server. Before each test, setUp creates a fresh AppHost
 * with a paid account and signs in through AuthRepository, so tokens are already stored when the
 * test body runs. One test covers the device headers the client sends and the single token refresh
 * after a 401. The other shows the server refusing tokens kept after logout, with the server's own
 * message. tearDown closes the host, which also stops the server.
 */
package com.veltatix.app

import com.veltatix.app.data.api.ApiException
import com.veltatix.app.data.api.TopSystemsApiClient
import com.veltatix.app.data.auth.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private lateinit var host: AppHost
    private lateinit var client: TopSystemsApiClient
    private lateinit var auth: AuthRepository

    @Before
    fun setUp() {
        host = AppHost()
        host.account()
        client = TopSystemsApiClient(host.tokens, host.prefs)
        auth = AuthRepository(host.tokens, client)
        // getOrThrow makes setup fail at once if login fails, rather than every test failing later
        // on missing tokens.
        runBlocking { auth.login(AppHost.EMAIL, AppHost.PASSWORD).getOrThrow() }
    }

    @After
    fun tearDown() = host.close()

    @Test
    fun requestsCarryDeviceHeadersAndRefreshOnceOn401() = runBlocking {
        val device = client.listDevices().devices.single()
        assertEquals(host.prefs.getOrCreateDeviceId(), device.id)
        assertEquals("android", device.platform)
        assertTrue(device.isCurrent)

        val refreshToken = host.tokens.getRefreshToken()
        // After this call the next request gets a 401. The request still succeeding and the
        // refresh token changing show that the client refreshed and retried.
        host.server.expireAccessTokens()
        assertEquals("active", client.getCurrentSubscription().subscription?.status)
        assertNotEquals(refreshToken, host.tokens.getRefreshToken())
    }

    @Test
    fun afterLogoutTheOldTokensGetTheServers401() = runBlocking {
        val access = host.tokens.getAccessToken()!!
        val refresh = host.tokens.getRefreshToken()!!
        auth.logout()
        assertFalse(auth.isLoggedIn())
        // Puts the pre-logout tokens back on this side, so the 401 can only come from the server
        // having revoked them.
        host.tokens.saveTokens(access, refresh, 900)
        val error = runCatching { client.listDevices() }.exceptionOrNull() as ApiException
        assertEquals(401, error.code)
        assertEquals("Требуется авторизация", error.message)
    }
}
