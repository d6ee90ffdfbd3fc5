/*
 * Process-wide switch that decides when the blocking tunnel in KillSwitchService runs, and
 * publishes through active whether it is meant to be up. A reported stop or alert starts the block
 * only when the setting is on and the user did not ask for the disconnect. Call markUserDisconnect
 * before stopping the VPN yourself, and call prepareForConnect before connecting.
 */
package com.veltatix.app.vpn

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Kill Switch: блокирует весь трафик, пока VPN не включён снова или не выключен KS. */
object KillSwitchController {
    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    @Volatile
    private var userInitiatedDisconnect: Boolean = false

    /** Вызывать, когда пользователь сам отключает VPN — KS не поднимается. */
    fun markUserDisconnect() {
        userInitiatedDisconnect = true
    }

    fun prepareForConnect(context: Context) {
        userInitiatedDisconnect = false
        stop(context)
    }

    fun onMainVpnStopped(context: Context, killSwitchEnabled: Boolean) {
        if (userInitiatedDisconnect) {
            // The flag is cleared here so it covers exactly one stop; an alert arriving before
            // that stop leaves it set.
            userInitiatedDisconnect = false
            return
        }
        if (killSwitchEnabled) {
            start(context)
        }
    }

    fun onMainVpnAlert(context: Context, killSwitchEnabled: Boolean) {
        if (userInitiatedDisconnect) return
        if (killSwitchEnabled) {
            start(context)
        }
    }

    fun start(context: Context) {
        val intent = Intent(context, KillSwitchService::class.java)
        ContextCompat.startForegroundService(context, intent)
        // This is set before the service confirms anything; KillSwitchService corrects it through
        // setActive if the tunnel cannot be built.
        _active.value = true
    }

    fun stop(context: Context) {
        context.stopService(Intent(context, KillSwitchService::class.java))
        _active.value = false
    }

    fun setActive(active: Boolean) {
        _active.value = active
    }
}
