/*
 * Gives each test a fresh app and stub backend, and plays Android's part around them. AppHost
 * points the app at the server and wipes preferences, kill-switch state and recorded service
 * starts left by earlier tests. A test then adds an account, signs in and launches the launcher
 * activity. runServices turns the app's recorded start and stop requests into real service
 * lifecycles held in the services map. close tears down the activity, then the services, then the
 * server. AppTest creates one host per test, and the ComposeTestRule helpers poll for up to ten
 * seconds.
 */
package com.veltatix.app

import android.Manifest
import android.app.Application
import android.app.Service
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import apistub.ApiStubServer
import com.veltatix.app.data.api.TopSystemsApiClient
import com.veltatix.app.data.auth.AuthRepository
import com.veltatix.app.data.auth.TokenStore
import com.veltatix.app.data.prefs.UserPreferences
import com.veltatix.app.data.prefs.userPreferencesDataStore
import com.veltatix.app.vpn.KillSwitchController
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.constant.Status
import java.io.Closeable
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/**
 * What a test runs on: the backend stand-in, a clean app, and Android's own part (answering consent and
 * permission dialogs, starting and stopping the services the app asks for).
 */
class AppHost : Closeable {
    val server = ApiStubServer().start()
    val app: Application = ApplicationProvider.getApplicationContext()
    val prefs = UserPreferences(app)
    val tokens = TokenStore(app)
    /**
     * Keyed by service class, so each service type has at most one live instance; the insertion
     * order lets close destroy them newest first.
     */
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var scenario: ActivityScenario<TopSystemsLauncherActivity>? = null

    init {
        // Points the app at this host's server, as the start program does; it has to happen before
        // the activity is launched.
        System.setProperty("api.base.url", server.baseUrl)
        // The DataStore and these objects live as long as the test JVM, not one test.
        runBlocking { app.userPreferencesDataStore.edit { it.clear() } }
        // These objects are also process-wide, so they are reset here along with the
        // started-service queue and ShadowVpnBuilder's disallowed collection; otherwise state from
        // the previous test would carry over.
        KillSwitchController.prepareForConnect(app)
        shadowOf(app).clearStartedServices()
        ShadowVpnBuilder.disallowed.clear()
    }

    fun account(paid: Boolean = true, sharedRole: String? = null) {
        server.addAccount(EMAIL, PASSWORD)
        // An unpaid account is only added and gets no subscription; sharedRole is passed through
        // to the subscription.
        if (paid) server.activateSubscription(EMAIL, sharedRole = sharedRole)
    }

    /** A stored session: onboarding done (unless told) and the account signed in through the app's own repository. */
    fun signIn(onboarded: Boolean = true) = runBlocking {
        if (onboarded) prefs.setOnboardingCompleted()
        // Signs in through the same repository and client the app uses, so the tokens land in the
        // TokenStore the launched app reads. getOrThrow fails the test at once if login fails.
        AuthRepository(tokens, TopSystemsApiClient(tokens, prefs)).login(EMAIL, PASSWORD).getOrThrow()
    }

    /** The same account signed in on another device. */
    fun signInElsewhere(deviceId: String) {
        // Calls the login endpoint directly, without TokenStore. This device's stored session is
        // left untouched while the server sees a login from another device id and platform.
        val body = """{"email":"$EMAIL","password":"$PASSWORD"}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${server.baseUrl}/auth/login").post(body)
            .header("X-Device-Id", deviceId).header("X-Platform", "ios").build()
        OkHttpClient().newCall(request).execute().close()
    }

    /** VPN consent and notifications granted earlier, as Android remembers them. */
    fun grantVpnAndNotifications() {
        // A null prepare result means VPN consent is already given, so a connect needs no consent
        // activity.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    fun launch(): ActivityScenario<TopSystemsLauncherActivity> =
        ActivityScenario.launch(TopSystemsLauncherActivity::class.java).also { scenario = it }

    fun activity(): TopSystemsLauncherActivity {
        var activity: TopSystemsLauncherActivity? = null
        // onActivity runs the block before returning, so the captured reference is already set. It
        // throws if launch was never called.
        scenario!!.onActivity { activity = it }
        return activity!!
    }

    /** Android's part: the services the app stopped are destroyed, then the ones it started are started. */
    @Suppress("UNCHECKED_CAST")
    fun runServices() {
        // Stops are handled before starts, so a stop followed by a start of the same class yields
        // a fresh instance instead of the destroyed one.
        generateSequence { shadowOf(app).nextStoppedService }.forEach {
            services.remove(Class.forName(it.component!!.className))?.destroy()
        }
        // Returns early, with no sleep, when nothing was started, which keeps repeated polling
        // from waitFor cheap.
        if (shadowOf(app).peekNextStartedService() == null) return
        // Android starts a requested service a moment later, after the app's own work in flight.
        settle()
        generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
            val type = Class.forName(intent.component!!.className) as Class<Service>
            // getOrPut creates a service only the first time. A repeat start of a running service
            // delivers the new intent to the same instance through startCommand, as Android does.
            services.getOrPut(type) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, 1)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Lets the app's work in flight on other threads post back to the main looper, and runs it. */
    fun settle() {
        // Gives other threads a short, fixed window to post their results before the looper runs
        // whatever has arrived.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null if the class was never started here, or has since been stopped or killed.
     */
    fun <T : Service> service(type: Class<T>): T? = type.cast(services[type]?.get())

    /** The service ends without the app asking, as when the system or the engine stops it. */
    fun killService(type: Class<*>) {
        // Destroys the service without any stop request, so the app sees it die on its own. It
        // throws if no such service is running.
        services.remove(type)!!.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    override fun close() {
        scenario?.close()
        // Destroys the services newest first, the reverse of the order they were created in.
        services.values.reversed().forEach { it.destroy() }
        server.stop()
    }

    companion object {
        const val EMAIL = "user@example.com"
        const val PASSWORD = "secret123"
    }
}

/** A test on the launched app: a fresh host for each test, closed after it. */
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    protected lateinit var host: AppHost

    @Before
    fun setUpHost() {
        host = AppHost()
    }

    @After
    fun closeHost() = host.close()

    /** Taps connect on Home and lets Android start the VPN service it asks for. */
    protected fun connect() {
        compose.onNodeWithText("Подключить").performClick()
        // Each poll runs the pending service requests, because the VPN service only starts once
        // the host plays Android's part.
        compose.waitFor { host.runServices(); VPNService.status == Status.Started }
        compose.waitForText("Подключено")
    }
}

/** Waits for work on other threads, letting the main looper run what they post to it. */
fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(10_000) { ShadowLooper.idleMainLooper(); condition() }

/**
 * Succeeds once at least one node shows exactly this text, and throws a timeout after ten seconds.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForDescription(text: String) =
    waitUntil(10_000) { onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }
