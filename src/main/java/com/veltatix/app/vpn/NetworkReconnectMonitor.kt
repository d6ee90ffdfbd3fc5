/*
 * Watches the system default network and, once changes settle, calls onReconnect. Every available,
 * capability or lost event restarts a single debounce timer in the supplied scope. The reconnect
 * fires only after debounceMs pass with no further event and only if shouldReconnect still returns
 * true. start and stop can be repeated, and stop also cancels any pending reconnect.
 */
package com.veltatix.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class NetworkReconnectMonitor(
    context: Context,
    private val scope: CoroutineScope,
    private val debounceMs: Long = 2500,
    private val shouldReconnect: () -> Boolean,
    private val onReconnect: suspend () -> Unit,
) {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var debounceJob: Job? = null
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            scheduleReconnect()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            scheduleReconnect()
        }

        override fun onLost(network: Network) {
            scheduleReconnect()
        }
    }

    fun start() {
        if (registered) return
        connectivityManager.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun stop() {
        debounceJob?.cancel()
        debounceJob = null
        if (!registered) return
        runCatching { connectivityManager.unregisterNetworkCallback(callback) }
        registered = false
    }

    private fun scheduleReconnect() {
        // shouldReconnect is checked again after the delay because the answer can change while
        // waiting.
        if (!shouldReconnect()) return
        debounceJob?.cancel()
        // Example with the default 2500 ms: events at 0 and 1000 ms cancel the first job, so
        // onReconnect runs once, at about 3500 ms.
        debounceJob = scope.launch {
            delay(debounceMs)
            if (shouldReconnect()) {
                onReconnect()
            }
        }
    }
}
