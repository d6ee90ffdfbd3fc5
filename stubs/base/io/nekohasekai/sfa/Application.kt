// Stand-in for the base app's Application, written from this project's callers: keeps the instance at hand.
package io.nekohasekai.sfa

import android.app.NotificationManager
import android.content.Context

class Application : android.app.Application() {
    override fun onCreate() {
        super.onCreate()
        application = this
    }

    companion object {
        lateinit var application: Application
        val notification: NotificationManager
            get() = application.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
}
