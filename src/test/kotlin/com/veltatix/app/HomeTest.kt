/*
 * Drives the home screen of the launched app end to end against the stub backend. AppHost plays
 * Android's side, and VPN builder calls go to ShadowVpnBuilder. Most tests sign in with a paid
 * account, open home and wait for the connect button, then tap through the UI while waitFor polls
 * host.runServices until the VPN service reports Started. managedConfig reads back the engine
 * config from the single stored profile to check which server it points at. The tests cover
 * permissions and consent, server switching, the kill switch, reconnects on network change and
 * connect errors.
 */
package com.veltatix.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.veltatix.app.data.vpn.VpnProfileManager
import com.veltatix.app.vpn.KillSwitchController
import com.veltatix.app.vpn.KillSwitchService
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class HomeTest : AppTest() {
    private fun openHome(sharedRole: String? = null): ActivityScenario<TopSystemsLauncherActivity> {
        host.account(sharedRole = sharedRole)
        host.signIn()
        return host.launch().also { compose.waitForText("Подключить") }
    }

    /**
     * single() fails unless exactly one profile exists, which also checks that no duplicate
     * profile was created.
     */
    private fun managedConfig(): String = File(ProfileManager.list().single().typed.path).readText()

    @Test
    fun dashboardShowsPlanSharedMarkAndSavesFirstActiveServerThenLogsOut() {
        openHome(sharedRole = "member")
        compose.waitForText("Осталось 30 дн. · совместный")
        compose.onNodeWithText("Месяц").assertExists()
        compose.onNodeWithText("Германия — Франкфурт").assertExists()
        // The first active server is saved as the selection without the user picking one.
        assertEquals("de-1", runBlocking { host.prefs.getSelectedServerId() })
        compose.onNodeWithContentDescription("Выйти").performClick()
        compose.waitForText("Войти")
        assertNull(host.tokens.getRefreshToken())
    }

    @Test
    fun connectAsksForNotificationsAndVpnConsentThenDisconnectStops() {
        openHome()
        // Nothing is granted beforehand here, so the tap must first ask for notifications and then
        // for VPN consent.
        compose.onNodeWithText("Подключить").performClick()
        val activity = host.activity()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Hands the grant back to the activity as Android would after the dialog, which lets the
        // app move on to VPN consent.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Set before the result is delivered, so when the app checks VPN preparation again it
        // finds consent already given.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        compose.waitFor { host.runServices(); VPNService.status == Status.Started }
        compose.waitForText("Подключено")
        assertTrue(managedConfig().contains("\"server\": \"de1.vpn.example\""))

        compose.onNodeWithText("Отключить").performClick()
        compose.waitForText("Отключено")
        // The app's stop is only a request until the host destroys the service, so the status
        // reads Stopped only after this.
        host.runServices()
        assertEquals(Status.Stopped, VPNService.status)
    }

    @Test
    fun recreatedActivityIsNotHeldAndConnectStillWorks() {
        host.grantVpnAndNotifications()
        val scenario = openHome()
        // A weak reference lets the old activity be collected. Null after recreate and a full
        // connect shows that nothing the app keeps still holds the destroyed activity.
        val old = WeakReference(host.activity())
        scenario.recreate()
        compose.waitForText("Подключить")
        connect()
        // Several collections with pauses are run, because a single System.gc call is only a hint.
        repeat(3) { System.gc(); Thread.sleep(50) }
        assertNull(old.get())
    }

    @Test
    fun upsertUnderServerNamesKeepsOneManagedProfile() = runBlocking {
        val profiles = VpnProfileManager(host.app)
        val link = "vless://3f1c1a52-0000-4000-8000-000000000001@de1.vpn.example:443?security=tls&sni=de1.vpn.example&type=tcp#DE"
        profiles.upsertFromConnectionUri(link, "Германия").getOrThrow()
        // The same link with another host and name replaces and renames the existing managed
        // profile instead of adding a second one.
        profiles.upsertFromConnectionUri(link.replace("de1", "nl1"), "Нидерланды").getOrThrow()
        assertEquals(listOf("Нидерланды"), ProfileManager.list().map { it.name })
        assertTrue(managedConfig().contains("nl1.vpn.example"))
    }

    @Test
    fun pickerListsActiveServersAndMovesAStartedTunnel() {
        host.grantVpnAndNotifications()
        openHome()
        connect()
        compose.onNodeWithText("Сервер").performClick()
        compose.waitForText("Выберите сервер")
        // The absent row shows that the picker leaves out servers that are not active.
        assertTrue(compose.onAllNodesWithText("Финляндия — Хельсинки").fetchSemanticsNodes().isEmpty())
        // The unmerged tree is searched because the selected mark sits inside a row whose
        // semantics are merged.
        compose.onNodeWithContentDescription("Выбран", useUnmergedTree = true).assertExists()
        // The sheet slides in; the row is tapped through its click action rather than at a moving point.
        compose.onNodeWithText("Нидерланды — Амстердам").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitFor {
            host.runServices()
            // Switching while connected must restart the tunnel, so the wait ends only when it
            // runs again with the new host in its config.
            VPNService.status == Status.Started && managedConfig().contains("nl1.vpn.example")
        }
        assertEquals("nl-1", runBlocking { host.prefs.getSelectedServerId() })
        // Moving the tunnel must not leave the kill switch blocking.
        assertFalse(KillSwitchController.active.value)
    }

    @Test
    fun killSwitchBlocksWhenTheVpnDiesButNotOnUserDisconnect() {
        host.grantVpnAndNotifications()
        runBlocking { host.prefs.setKillSwitchEnabled(true) }
        openHome()
        connect()
        compose.onNodeWithText("Отключить").performClick()
        compose.waitForText("Отключено")
        host.runServices()
        // A disconnect by the user leaves no blocking service behind.
        assertNull(host.service(KillSwitchService::class.java))

        connect()
        // Ends the VPN service without the app asking, which is the case the kill switch reacts
        // to.
        host.killService(VPNService::class.java)
        compose.waitForText("Интернет заблокирован")
        host.runServices()
        val blocker = host.service(KillSwitchService::class.java)!!
        // The notification title is read from the notification's extras under the standard title
        // key.
        assertEquals("Интернет заблокирован", shadowOf(blocker).lastForegroundNotification.extras.getString("android.title"))

        compose.onNodeWithContentDescription("Настройки").performClick()
        // Turning the setting off in Settings must lift an active block.
        compose.onNodeWithTag("killSwitch").performClick()
        compose.waitFor { !KillSwitchController.active.value }
        host.runServices()
        assertNull(host.service(KillSwitchService::class.java))
    }

    @Test
    fun networkChangesReconnectDebouncedAtMostFiveTimes() {
        host.grantVpnAndNotifications()
        openHome()
        connect()
        val connectivity = host.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callbacks = shadowOf(connectivity).networkCallbacks
        // The same network id is sent every time; what the test simulates is the callback firing,
        // not a change to a different network.
        fun networkChanged() = callbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
        var starts = 0
        // Drains the started-service queue and adds the VPN starts found to the running total, so
        // each start is counted once across calls.
        fun vpnStarts() = generateSequence { shadowOf(host.app).nextStartedService }
            .count { it.component?.className == VPNService::class.java.name }.also { starts += it }
        // Each round sends two changes one second apart, then advances three seconds. The pair
        // must give exactly one restart, which shows that changes close together are merged. So
        // round n expects n starts in total.
        repeat(5) { attempt ->
            networkChanged()
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            networkChanged()
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            compose.waitFor { vpnStarts(); starts == attempt + 1 }
            host.settle()
        }
        // A sixth change after five reconnects makes the app give up and show the failure text
        // instead of starting the VPN again.
        networkChanged()
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        compose.waitForText("Не удалось восстановить VPN после смены сети")
        // vpnStarts() here also drains any late start, so a sixth start would break the equality
        // with five.
        assertEquals(5, starts + vpnStarts())
    }

    @Test
    fun connectErrorsShowSessionAndSubscriptionTexts() {
        host.grantVpnAndNotifications()
        openHome()
        // Swaps in tokens the server does not know, so connect fails on the session and shows the
        // expired-session text.
        host.tokens.saveTokens("revoked", "revoked", 0)
        compose.onNodeWithText("Подключить").performClick()
        compose.waitForText("Сессия истекла — войдите снова")
        // Signs in again before cancelling the subscription, so the second failure comes from the
        // plan and not from the session.
        host.signIn()
        host.server.cancelSubscription(AppHost.EMAIL)
        compose.onNodeWithText("Подключить").performClick()
        compose.waitForText("Подписка не активна или превышен лимит устройств")
    }
}
