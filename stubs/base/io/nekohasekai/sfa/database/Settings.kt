// Stand-in for the base app's Settings, written from this project's callers: kept in SharedPreferences.
package io.nekohasekai.sfa.database

import android.content.Context
import android.content.SharedPreferences
import io.nekohasekai.sfa.Application
import io.nekohasekai.sfa.bg.VPNService

object Settings {
    private val prefs: SharedPreferences
        get() = Application.application.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun edit(block: SharedPreferences.Editor.() -> Unit) = prefs.edit().apply(block).apply()

    var perAppProxyManagedMode: Boolean
        get() = prefs.getBoolean("per_app_managed", false)
        set(v) = edit { putBoolean("per_app_managed", v) }
    var perAppProxyEnabled: Boolean
        get() = prefs.getBoolean("per_app_enabled", false)
        set(v) = edit { putBoolean("per_app_enabled", v) }
    var perAppProxyMode: Int // 1 = listed apps bypass the VPN, 2 = only listed apps use it
        get() = prefs.getInt("per_app_mode", 1)
        set(v) = edit { putInt("per_app_mode", v) }
    var perAppProxyList: Set<String>
        get() = prefs.getStringSet("per_app_list", null)?.toSet() ?: emptySet()
        set(v) = edit { putStringSet("per_app_list", v.toSet()) }
    var serviceMode: String
        get() = prefs.getString("service_mode", null) ?: "vpn"
        set(v) = edit { putString("service_mode", v) }
    var selectedProfile: Long
        get() = prefs.getLong("selected_profile", -1L)
        set(v) = edit { putLong("selected_profile", v) }

    /** Only the VPN mode exists here. */
    fun rebuildServiceMode() {
        if (serviceMode != "vpn") serviceMode = "vpn"
    }

    fun setStartedByUser(started: Boolean) = edit { putBoolean("started_by_user", started) }

    /**
     * This stub always returns VPNService, whatever serviceMode holds; the base app returns
     * ProxyService for modes other than VPN.
     */
    fun serviceClass(): Class<*> = VPNService::class.java
}
