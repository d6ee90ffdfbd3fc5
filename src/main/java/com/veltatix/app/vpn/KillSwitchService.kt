/*
 * A VpnService that, while running, holds a tunnel routing all traffic into a descriptor that
 * nothing reads, so traffic goes nowhere until the service stops. KillSwitchController starts and
 * stops it. The service reports the real outcome back through KillSwitchController.setActive: true
 * once the tunnel exists, and false on failure or destruction. While up, it runs in the foreground
 * with an ongoing notification that opens the launcher activity.
 */
package com.veltatix.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.veltatix.app.TopSystemsLauncherActivity

import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.R

class KillSwitchService : VpnService() {

    /**
     * This is non-null exactly while the blocking tunnel is established; closing it removes the
     * tunnel.
     */
    private var tunInterface: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeat start while the tunnel is up changes nothing.
        if (tunInterface != null) return START_STICKY

        // prepare returns a consent intent when the app does not currently hold VPN permission. No
        // tunnel can be built without that permission, so the service reports inactive and stops.
        if (prepare(this) != null) {
            KillSwitchController.setActive(false)
            stopSelf()
            return START_NOT_STICKY
        }

        // Tunnel that captures all traffic and forwards it nowhere
        val builder = Builder()
            .setSession("Acme Kill Switch")
            .setMtu(1500)
            .addAddress("10.255.255.1", 32)
            .addRoute("0.0.0.0", 0)

        // Before Android 13, only IPv4 is routed into the tunnel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            builder.addRoute("::", 0)
        }

        // establish returns null when the VPN permission is missing or was revoked, which is the
        // same failure path as above.
        tunInterface = builder.establish()
        if (tunInterface == null) {
            KillSwitchController.setActive(false)
            stopSelf()
            return START_NOT_STICKY
        }

        KillSwitchController.setActive(true)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED,
        )
        // START_STICKY asks the system to restart the service if its process is killed. Because
        // tunInterface is then null, the tunnel is built again.
        return START_STICKY
    }

    /**
     * The tunnel is closed before the flag is reset, so active never reads false while traffic is
     * still blocked by this service.
     */
    override fun onDestroy() {
        tunInterface?.close()
        tunInterface = null
        KillSwitchController.setActive(false)
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val channelId = "kill_switch"
        // Channels exist only from Android 8 on. Creating an existing channel again does not
        // duplicate it, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "Kill Switch",
                NotificationManager.IMPORTANCE_LOW,
            )
            Application.notification.createNotificationChannel(channel)
        }

        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, TopSystemsLauncherActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        return NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_menu)
            .setContentTitle("Интернет заблокирован")
            .setContentText("VPN оборвался. Подключитесь снова или отключите Kill Switch.")
            .setContentIntent(pending)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val NOTIFICATION_ID = 42
    }
}
