// Stand-in for the base app's VPNService, written from this project's callers. No sing-box engine: it checks
// the selected profile's config, opens a tunnel (per-app rules applied) that forwards nothing, and reports.
package io.nekohasekai.sfa.bg

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status
import io.nekohasekai.sfa.database.ProfileManager
import io.nekohasekai.sfa.database.Settings
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class VPNService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var active = false // Starting or Started was reported
    private var title = "VPN"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService call must be answered with startForeground.
        if (tun != null) return foreground("VPN подключён")
        foreground("Подключение…")
        if (!active) {
            active = true
            report(Status.Starting)
        }
        val profile = ProfileManager.get(Settings.selectedProfile)
            ?: return fail(Alert.EmptyConfiguration, "Профиль не выбран")
        val config = runCatching { File(profile.typed.path).readText() }
            .getOrElse { return fail(Alert.CreateService, "Конфигурация не читается: ${it.message}") }
        if (config.isBlank()) return fail(Alert.EmptyConfiguration, "Конфигурация пуста")
        runCatching { Libbox.checkConfig(config) }.onFailure { return fail(Alert.CreateService, it.message ?: "") }
        val fd = runCatching { buildTunnel(profile.name) }
            .getOrElse { return fail(Alert.StartService, "Туннель не создан: ${it.message}") }
        tun = fd ?: return fail(Alert.StartService, "Нет разрешения VPN")
        title = profile.name
        foreground("VPN подключён")
        report(Status.Started)
        return START_NOT_STICKY
    }

    private fun buildTunnel(session: String): ParcelFileDescriptor? {
        // The address, route and MTU are fixed here, while the real service builds the tunnel from
        // the options libbox passes to its openTun.
        val builder = Builder().setSession(session).addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).setMtu(9000)
        val mode = if (Settings.perAppProxyEnabled) Settings.perAppProxyMode else 0
        var added = 0
        if (mode == 1 || mode == 2) for (pkg in Settings.perAppProxyList) {
            try { // a package that is not installed is skipped
                if (mode == 1) builder.addDisallowedApplication(pkg) else builder.addAllowedApplication(pkg)
                added++
            } catch (ignored: PackageManager.NameNotFoundException) {}
        }
        // The app's own traffic stays outside the tunnel, as the engine's own sockets would.
        if (mode != 2 || added == 0) builder.addDisallowedApplication(packageName)
        return builder.establish()
    }

    private fun fail(type: Alert, message: String): Int {
        callbacks.forEach { it.onServiceAlert(type, message) }
        stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (active) report(Status.Stopping)
        runCatching { tun?.close() }
        tun = null
        if (active) report(Status.Stopped)
        active = false
        super.onDestroy()
    }

    private fun foreground(text: String): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Application.notification.createNotificationChannel(
                NotificationChannel("vpn_service", "VPN", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val notification = NotificationCompat.Builder(this, "vpn_service")
            .setSmallIcon(R.drawable.ic_menu).setContentTitle(title).setContentText(text).setOngoing(true).build()
        startForeground(1, notification) // with the type(s) the manifest declares, if any
        return START_NOT_STICKY
    }

    companion object {
        private val callbacks = CopyOnWriteArrayList<ServiceConnection.Callback>()

        @Volatile
        var status: Status = Status.Stopped
            private set

        fun register(callback: ServiceConnection.Callback) {
            callbacks.addIfAbsent(callback)
        }

        fun unregister(callback: ServiceConnection.Callback) {
            callbacks.remove(callback)
        }

        private fun report(newStatus: Status) {
            status = newStatus
            callbacks.forEach { it.onServiceStatusChanged(newStatus) }
        }
    }
}
