package com.veltatix.app.vpn

import com.veltatix.app.data.prefs.SplitTunnelMode
import com.veltatix.app.data.prefs.UserPreferences
import io.nekohasekai.sfa.database.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Прокидывает текущие настройки сплит-туннелинга из UserPreferences
 * в sing-box-side `Settings`.
 */
object SplitTunnelApplier {

    /**
     * Applies the prefs to Settings on the IO dispatcher.
     *
     * @param userPreferences caller's preferences repository.
     */
    suspend fun apply(userPreferences: UserPreferences) {
        // Both the preference reads and the Settings writes run on the IO dispatcher, off the
        // caller's thread.
        withContext(Dispatchers.IO) {
            val enabled = userPreferences.isSplitTunnelEnabled()
            val mode = userPreferences.getSplitTunnelMode()
            val packages = userPreferences.getSplitTunnelPackages()

            // Always reset to false on every apply, whatever the preferences say.
            Settings.perAppProxyManagedMode = false
            Settings.perAppProxyEnabled = enabled
            // Per-app proxy mode: 1 = exclude listed apps, 2 = include only listed apps
            Settings.perAppProxyMode =
                when (mode) {
                    // This when has no else branch, so a new SplitTunnelMode value won't compile
                    // until it is mapped here.
                    SplitTunnelMode.EXCLUDE -> 1
                    SplitTunnelMode.INCLUDE -> 2
                }
            // The package list is written even when split tunnelling is disabled.
            Settings.perAppProxyList = packages
        }
    }
}
