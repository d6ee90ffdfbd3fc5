/*
 * Drives the home screen of a VPN client. It keeps one HomeUiState flow for the UI and fills it
 * from the API (subscription, active servers, referral and device info) and from the kill-switch
 * and split-tunnel preference flows. It starts, stops and restarts the tunnel through the
 * connection helper. The maintainVpnConnection flag records that the user wants to stay connected;
 * network changes reach handleNetworkReconnect through the monitor, where a mutex serialises the
 * attempts and a counter caps them. Every restart path goes through performVpnReconnect, which
 * rebuilds the profile with prepareVpnProfile before asking the helper to reconnect.
 */
package com.veltatix.app.ui.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.veltatix.app.data.api.ApiException
import com.veltatix.app.data.api.TopSystemsApiClient
import com.veltatix.app.data.auth.AuthRepository
import com.veltatix.app.data.prefs.SplitTunnelMode
import com.veltatix.app.data.prefs.UserPreferences
import com.veltatix.app.data.vpn.VpnProfileManager
import com.veltatix.app.vpn.KillSwitchController
import com.veltatix.app.vpn.NetworkReconnectMonitor
import com.veltatix.app.vpn.SplitTunnelApplier
import com.veltatix.app.vpn.VpnConnectionHelper
import io.nekohasekai.sfa.constant.Status
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class HomeViewModel(
    private val appContext: Context,
    private val api: TopSystemsApiClient,
    private val authRepository: AuthRepository,
    private val userPreferences: UserPreferences,
    private val vpnProfileManager: VpnProfileManager,
    private val vpnConnectionHelper: VpnConnectionHelper
) : ViewModel() {

    /**
     * All writes use update, which retries on conflict, so coroutines changing different fields at
     * the same time do not lose each other's copies.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** Пользователь хочет быть подключён к VPN (до явного отключения). */
    private var maintainVpnConnection = false

    /** Счётчик попыток переподключения после смены сети. */
    private var networkReconnectAttempts = 0

    /** Сериализует переподключения при дребезге сети. */
    private val reconnectMutex = Mutex()

    /**
     * While a reconnect holds the mutex, shouldReconnect reports false, so a burst of network
     * events does not queue extra reconnects behind it.
     */
    private val networkReconnectMonitor = NetworkReconnectMonitor(
        context = appContext,
        scope = viewModelScope,
        shouldReconnect = {
            maintainVpnConnection && !reconnectMutex.isLocked
        },
        onReconnect = { handleNetworkReconnect() }
    )

    /**
     * The helper is bound and the monitor started here. Both are undone in onCleared, and the
     * flows below are collected for as long as viewModelScope lives.
     */
    init {
        vpnConnectionHelper.bind()
        networkReconnectMonitor.start()

        // The combining function's result is destructured into the saved setting and the
        // controller's live state, so the UI can show both separately.
        userPreferences.killSwitchEnabled
            .combine(KillSwitchController.active, ::combineEnabledAndActive)
            .onEach { (enabled, active) ->
                _uiState.update {
                    it.copy(killSwitchEnabled = enabled, killSwitchActive = active)
                }
            }
            .launchIn(viewModelScope)

        combine(
            userPreferences.splitTunnelEnabled,
            userPreferences.splitTunnelMode,
            userPreferences.splitTunnelPackages,
            ::combineEnabledModeAndPackages
        ).onEach { (enabled, mode, packages) ->
            _uiState.update {
                it.copy(
                    splitTunnelEnabled = enabled,
                    splitTunnelMode = mode,
                    splitTunnelPackages = packages,
                    splitTunnelPackageCount = packages.size
                )
            }
        }.launchIn(viewModelScope)

        refreshDashboard()
    }

    companion object {
        /**
         * Caps reconnect attempts per run of network changes. The counter resets when the service
         * reports Started or when the user toggles the connection.
         */
        private const val MAX_NETWORK_RECONNECT_ATTEMPTS = 5
    }

    fun onVpnStatusChanged(status: Status) {
        // Only Started sets the flag. A later Stopped does not clear it, so a dropped tunnel stays
        // eligible for a network-triggered reconnect.
        if (status == Status.Started) {
            maintainVpnConnection = true
            networkReconnectAttempts = 0
        }
        _uiState.update {
            it.copy(
                vpnStatus = status,
                isBusy = status == Status.Starting || status == Status.Stopping
            )
        }
    }

    fun refreshDashboard() {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            runCatching {
                // The two calls run one after the other. If either throws, the previous
                // subscription and servers stay in state and only the error is set.
                val subscriptionResponse = api.getCurrentSubscription()
                val servers = api.listServers().filter { it.isActive }
                val selectedId = userPreferences.getSelectedServerId()
                // If the saved id is not among the active servers, the first active one is chosen
                // and saved. With an empty list, the selection becomes null and nothing is saved.
                val selected = servers.find { it.id == selectedId }
                    ?: servers.firstOrNull()?.also {
                        userPreferences.setSelectedServerId(it.id)
                    }
                _uiState.update {
                    it.copy(
                        subscription = subscriptionResponse.subscription,
                        servers = servers,
                        selectedServer = selected,
                        isBusy = false
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // The message may be null, which leaves no error text.
                    it.copy(isBusy = false, errorMessage = error.message)
                }
            }
        }
    }

    /**
     * Подключение/отключение сразу при нажатии на кнопку «Подключиться» / «Отключиться».
     */
    fun toggleConnection(
        activity: Activity,
        vpnPermissionLauncher: ActivityResultLauncher<Intent>
    ) {
        // The decision is taken from one snapshot of the state.
        val state = _uiState.value
        // Starting counts as connected, so a tap during start-up stops the tunnel instead of
        // starting a second one.
        if (state.vpnStatus == Status.Started || state.vpnStatus == Status.Starting) {
            viewModelScope.launch {
                // The flag is cleared before disconnecting so the network monitor does not restart
                // the tunnel being stopped.
                maintainVpnConnection = false
                networkReconnectAttempts = 0
                vpnConnectionHelper.disconnect()
            }
            return
        }
        val server = state.selectedServer ?: return
        // The tap is ignored when no server is selected, or when the subscription is missing or
        // its status is not exactly "active".
        if (state.subscription?.status != "active") return

        viewModelScope.launch {
            maintainVpnConnection = true
            networkReconnectAttempts = 0
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                // The profile for the selected server is imported before connect, so the helper
                // starts with the current kill-switch and split-tunnel settings.
                prepareVpnProfile(server.id)
                if (vpnConnectionHelper.connect(activity, vpnPermissionLauncher)) {
                    _uiState.update { it.copy(isBusy = true) }
                }
            } catch (e: Throwable) {
                // Any failure, from the API or from the profile import, drops the wish to stay
                // connected, so network changes will not retry this connection.
                maintainVpnConnection = false
                _uiState.update {
                    it.copy(isBusy = false, errorMessage = e.mapConnectError())
                }
            }
        }
    }

    /**
     * Finishes a start that was waiting on the system VPN permission dialog. The profile was
     * already prepared by toggleConnection.
     */
    fun onVpnPermissionGranted() {
        viewModelScope.launch {
            vpnConnectionHelper.startAfterPermissionGranted()
        }
    }

    fun onVpnPermissionDenied() {
        maintainVpnConnection = false
        networkReconnectAttempts = 0
    }

    fun selectServer(serverId: String) {
        viewModelScope.launch {
            // Captured before the selection changes, so the reconnect decision reflects the state
            // at the moment of the tap.
            val wasConnected = _uiState.value.vpnStatus == Status.Started
            userPreferences.setSelectedServerId(serverId)
            // The server is looked up only in the loaded list. An unknown id is still saved, but
            // the selection becomes null and no reconnect happens.
            val server = _uiState.value.servers.find { it.id == serverId }
            _uiState.update {
                it.copy(selectedServer = server, showServerPicker = false)
            }
            if (wasConnected && server != null) {
                reconnectToServer(server.id)
            }
        }
    }

    /**
     * Errors are shown, but maintainVpnConnection is left as it was.
     */
    private fun reconnectToServer(serverId: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                performVpnReconnect(serverId, stopIfConnected = true)
            } catch (e: Throwable) {
                _uiState.update {
                    it.copy(isBusy = false, errorMessage = e.mapConnectError())
                }
            }
        }
    }

    private suspend fun handleNetworkReconnect() {
        // These early exits happen before the lock, so skipped events do not use up attempts.
        if (!maintainVpnConnection) return
        if (_uiState.value.subscription?.status != "active") return
        // Read before the lock and used later to decide whether the running tunnel must be stopped
        // first.
        val status = vpnConnectionHelper.status
        if (status == Status.Starting || status == Status.Stopping) {
            return
        }

        reconnectMutex.withLock {
            // With a limit of 5, the fifth attempt raises the counter from 4 to 5. The next event
            // then sees 5, gives up, clears the flag and shows the error.
            if (networkReconnectAttempts >= MAX_NETWORK_RECONNECT_ATTEMPTS) {
                maintainVpnConnection = false
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = "Не удалось восстановить VPN после смены сети"
                    )
                }
                return
            }
            networkReconnectAttempts++

            val serverId = _uiState.value.selectedServer?.id ?: userPreferences.getSelectedServerId()
                ?: return
            _uiState.update { it.copy(isBusy = true, errorMessage = null) }
            try {
                performVpnReconnect(
                    serverId = serverId,
                    stopIfConnected = status == Status.Started
                )
            } catch (e: Throwable) {
                // Only a failed last attempt drops the flag. Earlier failures keep it set so that
                // the next network event tries again.
                if (networkReconnectAttempts >= MAX_NETWORK_RECONNECT_ATTEMPTS) {
                    maintainVpnConnection = false
                }
                _uiState.update {
                    it.copy(isBusy = false, errorMessage = e.mapConnectError())
                }
            }
        }
    }

    private suspend fun performVpnReconnect(
        serverId: String,
        stopIfConnected: Boolean
    ) {
        // This runs before any stop, so the disconnect below is already marked when it happens.
        KillSwitchController.markUserDisconnect()
        if (stopIfConnected && vpnConnectionHelper.status == Status.Started) {
            vpnConnectionHelper.disconnect()
        }
        prepareVpnProfile(serverId)
        if (!vpnConnectionHelper.reconnect()) {
            // error throws IllegalStateException with this text, which mapConnectError passes
            // through unchanged.
            error("Нет разрешения VPN")
        }
    }

    /**
     * The kill-switch setting is read and the split-tunnel rules are applied before the config is
     * fetched. getOrThrow rethrows an import failure to every caller.
     */
    private suspend fun prepareVpnProfile(serverId: String) {
        val killSwitch = userPreferences.isKillSwitchEnabled()
        SplitTunnelApplier.apply(userPreferences)
        val vpn = api.getVpnConfig(serverId)
        vpnProfileManager.importViaHandler(
            vpn.connectionUri,
            killSwitch = killSwitch
        ).getOrThrow()
    }

    fun setKillSwitchEnabled(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.setKillSwitchEnabled(enabled)
            if (!enabled) {
                // Disabling stops the controller at once. Enabling only saves the setting, which
                // the next prepareVpnProfile passes to the profile import.
                KillSwitchController.stop(appContext)
            }
        }
    }

    fun setSplitTunnelEnabled(enabled: Boolean) {
        viewModelScope.launch {
            userPreferences.setSplitTunnelEnabled(enabled)
            applySplitTunnelAndReconnectIfNeeded()
        }
    }

    fun setSplitTunnelMode(mode: SplitTunnelMode) {
        viewModelScope.launch {
            userPreferences.setSplitTunnelMode(mode)
            applySplitTunnelAndReconnectIfNeeded()
        }
    }

    fun setSplitTunnelPackages(packages: Set<String>) {
        viewModelScope.launch {
            userPreferences.setSplitTunnelPackages(packages)
            applySplitTunnelAndReconnectIfNeeded()
        }
    }

    fun setShowSplitTunnelApps(show: Boolean) {
        _uiState.update { it.copy(showSplitTunnelApps = show) }
    }

    /**
     * The rules are always applied, but a restart happens only with a selected server and a
     * Started tunnel. Errors here set the message without touching isBusy.
     */
    private suspend fun applySplitTunnelAndReconnectIfNeeded() {
        SplitTunnelApplier.apply(userPreferences)
        val serverId = _uiState.value.selectedServer?.id ?: return
        if (_uiState.value.vpnStatus != Status.Started) return
        try {
            performVpnReconnect(serverId, stopIfConnected = true)
        } catch (e: Throwable) {
            _uiState.update {
                it.copy(errorMessage = e.mapConnectError())
            }
        }
    }

    fun setShowServerPicker(show: Boolean) {
        _uiState.update { it.copy(showServerPicker = show) }
    }

    fun setShowSettings(show: Boolean) {
        _uiState.update { it.copy(showSettings = show) }
        // Each time settings open, referral and device info are fetched again.
        if (show) {
            loadReferralInfo()
            loadDevices()
        }
    }

    fun loadReferralInfo() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(referralLoading = true, referralError = null)
            }
            runCatching { api.getMyReferralInfo() }
                .onSuccess { info ->
                    _uiState.update {
                        it.copy(
                            referralInfo = info,
                            referralLoading = false,
                            referralError = null
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            referralLoading = false,
                            referralError = error.message
                        )
                    }
                }
        }
    }

    fun loadDevices() {
        viewModelScope.launch {
            _uiState.update { it.copy(devicesLoading = true, devicesError = null) }
            runCatching { api.listDevices() }
                .onSuccess { response ->
                    _uiState.update {
                        it.copy(
                            devicesInfo = response,
                            devicesLoading = false,
                            devicesError = null
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            devicesLoading = false,
                            devicesError = error.message
                        )
                    }
                }
        }
    }

    fun removeDevice(id: String) {
        viewModelScope.launch {
            // deviceRemovingId marks which row is in progress and is cleared on both outcomes.
            _uiState.update { it.copy(deviceRemovingId = id, devicesError = null) }
            runCatching {
                api.removeDevice(id)
                // The list is fetched again after removal. If the removal succeeds but this fetch
                // fails, the error is shown with the old list still in state.
                api.listDevices()
            }.onSuccess { response ->
                _uiState.update {
                    it.copy(
                        devicesInfo = response,
                        deviceRemovingId = null,
                        devicesError = null
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        deviceRemovingId = null,
                        devicesError = error.message
                    )
                }
            }
        }
    }

    fun logout(onLoggedOut: () -> Unit) {
        viewModelScope.launch {
            // Cleared first so the disconnect below is not undone by a network-triggered
            // reconnect. onLoggedOut runs only after all the steps have returned.
            maintainVpnConnection = false
            authRepository.logout()
            vpnConnectionHelper.disconnect()
            KillSwitchController.stop(appContext)
            onLoggedOut()
        }
    }

    override fun onCleared() {
        // The monitor is stopped before unbinding so it cannot reach the helper after it is
        // unbound.
        networkReconnectMonitor.stop()
        vpnConnectionHelper.unbind()
        super.onCleared()
    }

    /**
     * API errors are mapped by HTTP code. Any other error uses its own message or a generic
     * connection error text.
     */
    private fun Throwable.mapConnectError(): String =
        when (this) {
            is ApiException -> this.mapApiError()
            else -> message ?: "Ошибка подключения"
        }

    private fun ApiException.mapApiError(): String =
        when (code) {
            401 -> "Сессия истекла — войдите снова"
            403 -> "Подписка не активна или превышен лимит устройств"
            else -> message ?: "Ошибка сервера"
        }
}
