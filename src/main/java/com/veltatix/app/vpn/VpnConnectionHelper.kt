/*
 * Starts and stops the VPN service through a bound service connection, passes status changes to a
 * callback and tells KillSwitchController about connects, stops and alerts. Call bind before use
 * and unbind when done. Connect needs an activity because it may have to ask for the VPN grant.
 * When that dialog is launched, connect returns false without starting anything, and the start is
 * left to startAfterPermissionGranted.
 */
package com.veltatix.app.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

import com.veltatix.app.data.prefs.UserPreferences

import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.ServiceConnection
import io.nekohasekai.sfa.bg.ServiceNotification
import io.nekohasekai.sfa.bg.VPNService
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.Settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class VpnConnectionHelper(
    private val context: Context,
    private val userPreferences: UserPreferences,
    private val onStatusChanged: (Status) -> Unit,
) : ServiceConnection.Callback {
    private val serviceConnection = ServiceConnection(context, this)

    fun bind() {
        serviceConnection.connect()
    }

    fun unbind() {
        serviceConnection.disconnect()
    }

    val status: Status get() = serviceConnection.status

    override fun onServiceStatusChanged(status: Status) {
        if (status == Status.Stopped) {
            // runBlocking holds the callback thread until the preference is read, so the kill
            // switch acts on the current setting before listeners see Stopped.
            val killSwitch = runBlocking { userPreferences.isKillSwitchEnabled() }
            KillSwitchController.onMainVpnStopped(context, killSwitch)
        }
        onStatusChanged(status)
    }

    override fun onServiceAlert(type: Alert, message: String?) {
        // An alert gets the same kill-switch preference check as a normal stop, and listeners are
        // then told the VPN is Stopped.
        val killSwitch = runBlocking { userPreferences.isKillSwitchEnabled() }
        KillSwitchController.onMainVpnAlert(context, killSwitch)
        onStatusChanged(Status.Stopped)
    }

    suspend fun connect(
        activity: Activity,
        vpnPermissionLauncher: ActivityResultLauncher<Intent>,
    ): Boolean {
        // On Android 13 and later, a missing notification permission makes this return false
        // before any preparation or start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ServiceNotification.checkPermission()) {
            return false
        }
        KillSwitchController.prepareForConnect(context)
        return startVpn(activity, vpnPermissionLauncher)
    }

    suspend fun reconnect(): Boolean {
        KillSwitchController.prepareForConnect(context)
        // Without an existing VPN grant the user has to be asked again, which needs an activity
        if (VpnService.prepare(context) != null) {
            return false
        }
        startAfterPermissionGranted()
        return true
    }

    suspend fun startAfterPermissionGranted() {
        KillSwitchController.prepareForConnect(context)
        // The split-tunnel rules and the service mode are applied before the start intent is sent,
        // all off the main thread.
        withContext(Dispatchers.IO) {
            SplitTunnelApplier.apply(userPreferences)
            Settings.rebuildServiceMode()
            val intent = Intent(Application.application, VPNService::class.java)
            // Only the foreground-service start call is switched to the main dispatcher.
            withContext(Dispatchers.Main) {
                ContextCompat.startForegroundService(context, intent)
            }
            Settings.setStartedByUser(true)
        }
        // The binding is refreshed after the start request.
        serviceConnection.reconnect()
    }

    suspend fun disconnect() {
        KillSwitchController.markUserDisconnect()
        withContext(Dispatchers.IO) {
            val intent = Intent(Application.application, Settings.serviceClass())
            context.stopService(intent)
            Settings.setStartedByUser(false)
        }
        // Listeners get Stopped right away, without waiting for a service status callback.
        onStatusChanged(Status.Stopped)
    }

    private suspend fun startVpn(
        activity: Activity,
        vpnPermissionLauncher: ActivityResultLauncher<Intent>,
    ): Boolean {
        withContext(Dispatchers.IO) {
            // The service mode is set to vpn before the grant check, so it is in place whichever
            // path starts the service.
            Settings.serviceMode = "vpn"
        }
        val prepareIntent = VpnService.prepare(activity)
        // A non-null intent means VPN access has not been granted yet, so false reports that the
        // start waits on the dialog.
        if (prepareIntent != null) {
            vpnPermissionLauncher.launch(prepareIntent)
            return false
        }
        startAfterPermissionGranted()
        return true
    }
}
