/*
 * Covers what the app shows between launch and home: onboarding, login, a stored session, and the
 * errors and the gate a user can meet. Each test sets up the account and stored state through
 * AppHost before launching. It then types into the login form by its field labels through logIn,
 * and checks both the screen and what ended up in preferences and TokenStore.
 */
package com.veltatix.app

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.veltatix.app.AppHost.Companion.EMAIL
import com.veltatix.app.AppHost.Companion.PASSWORD
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginFlowTest : AppTest() {
    private fun logIn(password: String = PASSWORD) {
        compose.waitForText("Войти")
        compose.onNodeWithText("E-mail").performTextInput(EMAIL)
        compose.onNodeWithText("Пароль").performTextInput(password)
        compose.onNodeWithText("Войти").performClick()
    }

    @Test
    fun onboardingTwoPagesThenLoginOpensHome() {
        host.account()
        host.launch()
        compose.waitForText("Далее")
        compose.onNodeWithText("Далее").performClick()
        // After only the first page the flag is still false, so onboarding is marked done only by
        // its last step.
        assertEquals(false, runBlocking { host.prefs.onboardingCompleted.first() })
        compose.onNodeWithText("Начать").performClick()
        logIn()
        compose.waitForText("Подключить")
        assertTrue(runBlocking { host.prefs.onboardingCompleted.first() })
        // A stored refresh token shows that the login saved the session.
        assertNotNull(host.tokens.getRefreshToken())
    }

    @Test
    fun storedSessionOpensHome() {
        host.account()
        host.signIn()
        host.launch()
        compose.waitForText("Подключить")
    }

    @Test
    fun finishingOnboardingWithAStoredSessionRefreshesTheDashboard() {
        host.account(paid = false)
        host.signIn(onboarded = false)
        host.launch()
        compose.waitForText("Далее")
        // The dashboard loaded at launch has no subscription; the user pays on the site meanwhile.
        compose.waitFor { runBlocking { host.prefs.getSelectedServerId() } != null }
        // Once the launch-time dashboard load has saved a server, settle lets that load finish.
        // The subscription is therefore activated only after the first load has seen none.
        host.settle()
        host.server.activateSubscription(EMAIL)
        compose.onNodeWithText("Далее").performClick()
        compose.onNodeWithText("Начать").performClick()
        // Home appears only if finishing onboarding loads the dashboard again, because the first
        // load found no subscription.
        compose.waitForText("Подключить")
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        host.account()
        runBlocking { host.prefs.setOnboardingCompleted() }
        host.launch()
        logIn(password = "wrong")
        compose.waitForText("Неверный e-mail или пароль")
        // A rejected login leaves no session stored.
        assertNull(host.tokens.getRefreshToken())
    }

    @Test
    fun unreachableServerShowsTheFallbackMessage() {
        // With the server stopped before launch, every request fails to connect, so the message
        // shown is the app's own fallback and not one from the server.
        host.server.stop()
        runBlocking { host.prefs.setOnboardingCompleted() }
        host.launch()
        logIn()
        compose.waitForText("Не удалось войти")
    }

    @Test
    fun unpaidAccountGetsTheGateWithSiteLinkAndLogout() {
        host.account(paid = false)
        runBlocking { host.prefs.setOnboardingCompleted() }
        host.launch()
        logIn()
        compose.waitForText("Нет активной подписки")
        compose.onNodeWithText("Перейти на сайт").performClick()
        // The site button opens an external view intent rather than a screen inside the app.
        val browser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://portal.example", browser.dataString)
        compose.onNodeWithText("Выйти").performClick()
        compose.waitForText("Войти")
        assertNull(host.tokens.getRefreshToken())
    }
}
