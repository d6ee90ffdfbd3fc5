/*
 * Robolectric UI tests of the settings screen, run against the app and its test backend through
 * host, which comes from AppTest. Each test first sets up an account. openSettings then signs in,
 * launches the app and taps Settings. The checks read the rendered text, the saved prefs and what
 * the tunnel's builder was given. The first test covers devices, referrals, the
 * shared-subscription note, the switches, device removal, the site link and Back. The second
 * covers a failed load and Retry. The third covers the app picker and how its choice reaches a
 * running tunnel.
 */
package com.veltatix.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.veltatix.app.AppHost.Companion.EMAIL
import com.veltatix.app.data.prefs.SplitTunnelMode
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class SettingsTest : AppTest() {
    /**
     * Every test creates its account before calling this, since it signs in at once. Waiting for
     * 'Подключить' after launch makes sure the main screen is drawn before its 'Настройки' icon is
     * looked up by content description.
     */
    private fun openSettings() {
        host.signIn()
        host.launch()
        compose.waitForText("Подключить")
        compose.onNodeWithContentDescription("Настройки").performClick()
    }

    @Test
    fun settingsSwitchesReferralDevicesSharedNoteSiteLinkAndBack() {
        // The member role is what shows the shared-subscription note; the second sign-in as
        // tablet-1 gives the account a second device.
        host.account(sharedRole = "member")
        host.server.setReferralInvites(EMAIL, 2)
        host.signInElsewhere("tablet-1")
        openSettings()
        // Two devices, this one and tablet-1, out of the account's limit of three; the current one
        // is marked 'Это устройство'.
        compose.waitForText("Подключено 2 из 3")
        compose.onNodeWithText("Это устройство").assertExists()
        compose.waitForText("Приглашено: 2")
        // This is the month plan's bonus per invite, which the backend lists for each plan
        // whatever the invite count.
        compose.onNodeWithText("Месяц: +7 дн.").assertExists()
        compose.onNodeWithText("Вы участник совместной подписки").assertExists()

        // Turning splitTunnel on reveals the mode choice; picking 'Только выбранные приложения'
        // must store mode INCLUDE.
        compose.onNodeWithTag("killSwitch").performClick()
        compose.onNodeWithTag("splitTunnel").performClick()
        compose.waitForText("Только выбранные приложения")
        compose.onNodeWithText("Только выбранные приложения").performClick()
        // The prefs getters run inside runBlocking, and the check repeats because the taps may
        // return before their values are saved.
        compose.waitFor {
            runBlocking {
                host.prefs.isKillSwitchEnabled() && host.prefs.isSplitTunnelEnabled() &&
                    host.prefs.getSplitTunnelMode() == SplitTunnelMode.INCLUDE
            }
        }

        // performScrollTo first, since the row may lie below the visible part of the list;
        // removing tablet-1 brings the count back to 1 of 3.
        compose.onNodeWithTag("removeDevice_tablet-1").performScrollTo().performClick()
        compose.waitForText("Подключено 1 из 3")
        // The site button starts an activity whose data is the site address in https form, read
        // back from Robolectric's record of started activities.
        compose.onNodeWithText("Открыть сайт").performScrollTo().performClick()
        assertEquals("https://portal.example", shadowOf(host.app).nextStartedActivity.dataString)
        compose.onNodeWithContentDescription("Назад").performScrollTo().performClick()
        compose.waitForText("Подключить")
    }

    @Test
    fun failedLoadsShowTheErrorAndRetryLoads() {
        host.account()
        openSettings()
        compose.waitForText("Подключено 1 из 3")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Tokens the backend never issued make the next loads on the settings screen fail as
        // unauthorised.
        host.tokens.saveTokens("revoked", "revoked", 0)
        compose.onNodeWithContentDescription("Настройки").performClick()
        // One 'Требуется авторизация' per failed load, two in all, with up to 10 s for both to
        // appear.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Требуется авторизация").fetchSemanticsNodes().size == 2 }
        // With valid tokens again, only the second error's Retry is tapped; the device count
        // coming back shows that this Retry reloads that section.
        host.signIn()
        compose.onAllNodesWithText("Повторить")[1].performScrollTo().performClick()
        compose.waitForText("Подключено 1 из 3")
    }

    /**
     * Registers an app under the given label with Robolectric's package manager; only a launchable
     * one gets a MAIN/LAUNCHER activity, so the picker test can tell it from the others.
     */
    private fun installApp(packageName: String, label: String, launchable: Boolean) {
        val packages = shadowOf(host.app.packageManager)
        packages.installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
        if (launchable) {
            val main = ComponentName(packageName, "$packageName.Main")
            packages.addActivityIfNotPresent(main)
            packages.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @Test
    fun appPickerListsLaunchableAppsByNameAndAppliesTheChoiceToTheTunnel() {
        // The labels test ordering: onNodeWithText matches 'apple' exactly, so the label must be
        // shown trimmed, and by char code 'B' (66) precedes 'a' (97), so the sort must ignore
        // case. Hidden has no launcher activity and must be left out.
        installApp("org.banana", "Banana", launchable = true)
        installApp("org.apple", " apple", launchable = true)
        installApp("org.hidden", "Hidden", launchable = false)
        // Granting both permissions up front lets connect() below bring the tunnel up.
        host.grantVpnAndNotifications()
        host.account()
        openSettings()
        compose.onNodeWithTag("splitTunnel").performClick()
        // The number in brackets is the count of chosen apps, none yet.
        compose.waitForText("Выбрать приложения (0)")
        compose.onNodeWithText("Выбрать приложения (0)").performScrollTo().performClick()
        compose.waitForText("Banana")
        val apple = compose.onNodeWithText("apple").fetchSemanticsNode().boundsInRoot.top
        assertTrue(apple < compose.onNodeWithText("Banana").fetchSemanticsNode().boundsInRoot.top)
        assertTrue(compose.onAllNodesWithText("Hidden").fetchSemanticsNodes().isEmpty())

        // Two Backs leave the picker and the settings screen, so the choice below is made while
        // the tunnel is connected.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithContentDescription("Назад").performClick()
        connect()
        compose.onNodeWithContentDescription("Настройки").performClick()
        compose.onNodeWithText("Выбрать приложения (0)").performScrollTo().performClick()
        compose.waitForText("Banana")
        compose.onNodeWithText("Banana").performClick()
        // runServices is called on each check so the service can act on the new choice. With the
        // mode left at its default, the chosen app is excluded from the tunnel through
        // addDisallowedApplication, and the tunnel must be running.
        compose.waitFor { host.runServices(); "org.banana" in ShadowVpnBuilder.disallowed && VPNService.status == Status.Started }
        // The choice is saved in the app's prefs and also copied into the base app's Settings list
        // and mode.
        assertEquals(setOf("org.banana"), runBlocking { host.prefs.getSplitTunnelPackages() })
        assertEquals(setOf("org.banana"), Settings.perAppProxyList)
        assertEquals(1, Settings.perAppProxyMode)
    }
}
