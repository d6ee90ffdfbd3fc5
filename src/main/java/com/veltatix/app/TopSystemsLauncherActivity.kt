/*
 * Runs the whole app UI in one Compose activity that routes among onboarding, login, a
 * subscription gate and the home area, keeping the current screen in remembered Compose state.
 * Shared data objects are created lazily and handed to a HomeViewModel built by a custom factory,
 * which also creates the VPN connection helper whose status callback feeds back into that model.
 * Both result launchers are registered while the activity is being constructed, as the Activity
 * Result API requires before the activity starts. Connecting may first request notification
 * permission, then VPN permission, with each result passed back to the model.
 */
package com.veltatix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.veltatix.app.data.api.ApiException
import com.veltatix.app.data.api.TopSystemsApiClient
import com.veltatix.app.data.auth.AuthRepository
import com.veltatix.app.data.auth.TokenStore
import com.veltatix.app.data.prefs.UserPreferences
import com.veltatix.app.data.vpn.VpnProfileManager
import com.veltatix.app.ui.gate.SubscriptionGateScreen
import com.veltatix.app.ui.home.HomeScreen
import com.veltatix.app.ui.home.HomeViewModel
import com.veltatix.app.ui.login.LoginScreen
import com.veltatix.app.ui.onboarding.OnboardingScreen
import com.veltatix.app.ui.servers.ServerPickerSheet
import com.veltatix.app.ui.settings.SettingsScreen
import com.veltatix.app.ui.settings.SplitTunnelAppsScreen
import com.veltatix.app.ui.theme.TopSystemsTheme
import com.veltatix.app.vpn.VpnConnectionHelper
import io.nekohasekai.sfa.bg.ServiceNotification
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Passed as vpnSiteUrl to the login screen, both subscription gate screens and the settings
 * screen.
 */
private const val SITE_URL = "https://portal.example"

class TopSystemsLauncherActivity : ComponentActivity() {
    /**
     * These are lazy so the activity is used as a context only after it is attached, not while its
     * properties are being initialised. What the retained view model keeps gets the application
     * context, so a recreated activity is not held.
     */
    private val tokenStore by lazy { TokenStore(this) }
    private val userPreferences by lazy { UserPreferences(applicationContext) }
    private val apiClient by lazy { TopSystemsApiClient(tokenStore, userPreferences) }
    /**
     * Each lazy delegate yields one instance per activity, so the auth repository and the view
     * model share the same token store and API client.
     */
    private val authRepository by lazy { AuthRepository(tokenStore, apiClient) }
    private val vpnProfileManager by lazy { VpnProfileManager(applicationContext) }
    /**
     * Assigned only inside the factory's create. When a retained model survives activity
     * recreation, create is not called again and this field stays null on the new activity.
     */
    private var vpnConnectionHelper: VpnConnectionHelper? = null

    // Своя фабрика: создаёт VpnConnectionHelper и передаёт его в HomeViewModel.
    private val homeViewModel: HomeViewModel by viewModels {
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The status callback is built before the model exists, so it reaches the model
                // through a local set just after, not through the activity. Only Started,
                // Stopped and Starting are forwarded; every other status is dropped.
                var model: HomeViewModel? = null
                // The helper receives the application context and the same preferences object the
                // model uses.
                vpnConnectionHelper = VpnConnectionHelper(applicationContext, userPreferences) { status ->
                    if (status == Status.Started || status == Status.Stopped || status == Status.Starting) {
                        model?.onVpnStatusChanged(status)
                    }
                }
                // The non-null assertion on the helper holds because the field was assigned
                // earlier in this same create call.
                model = HomeViewModel(
                    appContext = applicationContext,
                    api = apiClient,
                    authRepository = authRepository,
                    userPreferences = userPreferences,
                    vpnProfileManager = vpnProfileManager,
                    vpnConnectionHelper = vpnConnectionHelper!!,
                )
                // The factory stores the model here as well, and onCreate assigns it again from
                // the delegate.
                homeViewModelInstance = model
                return model as T
            }
        }
    }

    /**
     * Holds the same instance the homeViewModel delegate returns once either create or onCreate
     * has run.
     */
    private var homeViewModelInstance: HomeViewModel? = null

    // ---- Permission launchers ----

    // 1) Результат системного запроса разрешения на VPN.
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Any result code other than RESULT_OK, including the user backing out of the
                // system dialog, takes the else branch.
                homeViewModel.onVpnPermissionGranted()
            } else {
                homeViewModel.onVpnPermissionDenied()
                // After the denial, the model also gets an explicit Stopped status, the same value
                // the helper's callback forwards.
                homeViewModel.onVpnStatusChanged(Status.Stopped)
            }
        }

    // 2) POST_NOTIFICATIONS (Android 13+).
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // Независимо от результата — продолжаем подключение.
            homeViewModel.toggleConnection(this@TopSystemsLauncherActivity, vpnPermissionLauncher)
        }

    // ---- Lifecycle ----

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reading the delegate here makes the factory run before setContent when no model is
        // retained, so the helper and model exist before any composable reads them.
        homeViewModelInstance = homeViewModel

        setContent {
            TopSystemsTheme {
                // These values use remember, not rememberSaveable, so a configuration change
                // resets them: the screen goes back to Loading, the startup routing runs again,
                // and the typed email and password are lost.
                var screen by remember { mutableStateOf(AppScreen.Loading) }
                var onboardingStep by remember { mutableIntStateOf(0) }
                var loginEmail by remember { mutableStateOf("") }
                var loginPassword by remember { mutableStateOf("") }
                var loginLoading by remember { mutableStateOf(false) }
                var loginError by remember { mutableStateOf<String?>(null) }
                // Coroutines launched from this scope are cancelled when the composition leaves,
                // for example when the activity is destroyed.
                val coroutineScope = rememberCoroutineScope()
                // Each emission of uiState triggers recomposition, which is how the Home branch
                // follows changes in subscription, overlays and connection status.
                val homeState by homeViewModel.uiState.collectAsState()

                // The Unit key makes this effect run once each time the composition starts.
                // Onboarding is checked before login, so a user with a stored session but
                // onboarding not yet completed still sees Onboarding.
                LaunchedEffect(Unit) {
                    screen = when {
                        !userPreferences.onboardingCompleted.first() -> AppScreen.Onboarding
                        authRepository.isLoggedIn() -> {
                            homeViewModel.refreshDashboard()
                            AppScreen.Home
                        }
                        else -> AppScreen.Login
                    }
                }

                when (screen) {
                    // Nothing is drawn until the effect above has chosen a screen.
                    AppScreen.Loading -> {} // пустой экран — навигация ещё не определена
                    AppScreen.Onboarding -> OnboardingScreen(
                        pageIndex = onboardingStep,
                        onNext = {
                            if (onboardingStep == 0) {
                                onboardingStep = 1
                            } else {
                                coroutineScope.launch {
                                    // Completion is saved before routing, so the next launch skips
                                    // onboarding even if the user leaves the app at the login
                                    // screen.
                                    userPreferences.setOnboardingCompleted()
                                    // Login is checked again here because a stored session may
                                    // already exist when onboarding finishes; as at launch, the
                                    // dashboard refresh starts before Home is shown.
                                    screen = if (authRepository.isLoggedIn()) {
                                        homeViewModel.refreshDashboard()
                                        AppScreen.Home
                                    } else {
                                        AppScreen.Login
                                    }
                                }
                            }
                        },
                    )
                    AppScreen.Login -> LoginScreen(
                        loginEmail = loginEmail,
                        loginPassword = loginPassword,
                        isLoading = loginLoading,
                        error = loginError,
                        vpnSiteUrl = SITE_URL,
                        onEmailChange = { loginEmail = it },
                        onPasswordChange = { loginPassword = it },
                        onLogin = {
                            coroutineScope.launch {
                                // The spinner is turned on and the old error cleared before the
                                // request, so a repeated attempt does not keep showing the
                                // previous message.
                                loginLoading = true
                                loginError = null
                                // On success, the dashboard refresh starts, then the subscription
                                // is fetched separately. Any exception from that fetch becomes a
                                // null status. Only the exact string "active" leads to Home; for
                                // example "expired", null, or a failed fetch all lead to
                                // SubscriptionGate. On failure, an ApiException shows its own
                                // message and every other error shows a fixed fallback text.
                                authRepository.login(loginEmail, loginPassword).fold(
                                    onSuccess = {
                                        homeViewModel.refreshDashboard()
                                        val status = runCatching { apiClient.getCurrentSubscription() }.getOrNull()?.subscription?.status
                                        loginLoading = false
                                        screen = if (status == "active") AppScreen.Home else AppScreen.SubscriptionGate
                                    },
                                    onFailure = {
                                        loginLoading = false
                                        loginError = if (it is ApiException) it.message else "Не удалось войти"
                                    },
                                )
                            }
                        },
                    )
                    AppScreen.SubscriptionGate -> SubscriptionGateScreen(
                        vpnSiteUrl = SITE_URL,
                        onLogout = {
                            coroutineScope.launch {
                                // Logout finishes before the screen changes. The remembered email
                                // and password are not cleared, so the login form shows them
                                // again.
                                authRepository.logout()
                                screen = AppScreen.Login
                            }
                        },
                    )
                    AppScreen.Home -> {
                        // Home checks the subscription again from the model's state. Elvis binds
                        // tighter than ==, so a null subscription or null status compares "" with
                        // "active" and shows the gate below. This includes the time before the
                        // first dashboard refresh delivers a subscription.
                        if (homeState.subscription?.status ?: "" == "active") {
                            // Полноэкранный split-tunnel picker — поверх всего.
                            if (homeState.showSplitTunnelApps) {
                                // Closing the picker only clears its flag. If showSettings is
                                // still true, the user lands back on settings.
                                SplitTunnelAppsScreen(
                                    mode = homeState.splitTunnelMode,
                                    selectedPackages = homeState.splitTunnelPackages,
                                    onPackagesChange = { homeViewModel.setSplitTunnelPackages(it) },
                                    onClose = { homeViewModel.setShowSplitTunnelApps(false) },
                                )
                            } else if (homeState.showSettings) {
                            // Every settings action only calls a setter or loader on the model.
                            // The screen reads all of its values back from homeState, so nothing
                            // here is held in local state.
                            SettingsScreen(
                                killSwitchEnabled = homeState.killSwitchEnabled,
                                killSwitchActive = homeState.killSwitchActive,
                                onKillSwitchChange = { homeViewModel.setKillSwitchEnabled(it) },

                                splitTunnelEnabled = homeState.splitTunnelEnabled,
                                splitTunnelMode = homeState.splitTunnelMode,
                                splitTunnelSelectedCount = homeState.splitTunnelPackageCount,
                                onSplitTunnelEnabledChange = { homeViewModel.setSplitTunnelEnabled(it) },
                                onSplitTunnelModeChange = { homeViewModel.setSplitTunnelMode(it) },
                                onSplitTunnelChooseApps = { homeViewModel.setShowSplitTunnelApps(true) },

                                referralInfo = homeState.referralInfo,
                                referralLoading = homeState.referralLoading,
                                referralError = homeState.referralError,
                                onLoadReferral = { homeViewModel.loadReferralInfo() },

                                devicesInfo = homeState.devicesInfo,
                                devicesLoading = homeState.devicesLoading,
                                devicesError = homeState.devicesError,
                                deviceRemovingId = homeState.deviceRemovingId,
                                onLoadDevices = { homeViewModel.loadDevices() },
                                onRemoveDevice = { id -> homeViewModel.removeDevice(id) },

                                vpnSiteUrl = SITE_URL,
                                isSharedMember = homeState.subscription?.isShared == true,
                                sharedRole = homeState.subscription?.sharedRole,

                                onBack = { homeViewModel.setShowSettings(false) },
                            )
                            } else {
                                // The activity itself is passed to toggleConnection together with
                                // the VPN permission launcher, so the model can start the system
                                // VPN consent flow, whose result comes back through
                                // vpnPermissionLauncher.
                                HomeScreen(
                                    state = homeState,
                                    onConnectToggle = {
                                        // Android 13+: без разрешения на уведомления сначала запрашиваем его,
                                        // подключение продолжится по результату запроса.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                            !ServiceNotification.checkPermission()
                                        ) {
                                            // On Android 13 and later without notification
                                            // permission, connecting is postponed. The
                                            // notification launcher's callback then calls
                                            // toggleConnection whatever the user chose, so denying
                                            // notifications does not block the VPN.
                                            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                                        } else {
                                            homeViewModel.toggleConnection(this@TopSystemsLauncherActivity, vpnPermissionLauncher)
                                        }
                                    },
                                    onOpenServers = { homeViewModel.setShowServerPicker(true) },
                                    onOpenSettings = { homeViewModel.setShowSettings(true) },
                                    onLogout = {
                                        homeViewModel.logout { screen = AppScreen.Login }
                                    },
                                )
                                // The sheet is composed after HomeScreen, so it is drawn above it.
                                // It stays open until onDismiss clears the flag, because selecting
                                // a server does not close it here.
                                if (homeState.showServerPicker) {
                                    ServerPickerSheet(
                                        servers = homeState.servers,
                                        currentServerId = homeState.selectedServer?.id,
                                        onSelect = { homeViewModel.selectServer(it.id) },
                                        onDismiss = { homeViewModel.setShowServerPicker(false) },
                                    )
                                }
                            }
                        } else {
                            // Unlike the standalone gate screen, which calls authRepository.logout
                            // directly, this gate logs out through the model and switches to Login
                            // in the model's completion callback.
                            SubscriptionGateScreen(
                                vpnSiteUrl = SITE_URL,
                                onLogout = { homeViewModel.logout { screen = AppScreen.Login } },
                            )
                        }
                    }
                }
            }
        }
    }
}
