// Stand-in for the base app's ServiceConnection, written from this project's callers: registers the callback
// with the in-process VPNService stand-in (no binder), which reports statuses and alerts to it.
package io.nekohasekai.sfa.bg

import android.content.Context
import io.nekohasekai.sfa.constant.Alert
import io.nekohasekai.sfa.constant.Status

class ServiceConnection(@Suppress("UNUSED_PARAMETER") context: Context, private val callback: Callback) {
    interface Callback {
        fun onServiceStatusChanged(status: Status)
        fun onServiceAlert(type: Alert, message: String?)
    }

    val status: Status get() = VPNService.status

    fun connect() = VPNService.register(callback) // does not report the current status

    fun disconnect() = VPNService.unregister(callback)

    fun reconnect() {
        disconnect()
        connect()
    }
}
