/*
 * Keeps app and user settings (onboarding flag, chosen server, kill switch, and split tunnel
 * on/off, mode and package set) in a Preferences DataStore reached through
 * context.userPreferencesDataStore, plus a per-install device ID in a separate SharedPreferences
 * file. For most settings there is a Flow that re-maps every DataStore emission for observers, a
 * suspend getter that reads one snapshot with first(), and a suspend setter that writes through
 * edit. The Flow and getter of a setting use the same default, so an unset key reads as false,
 * null or an empty set.
 */
package com.veltatix.app.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import java.util.UUID

/**
 * DataStore khusus preferensi user/app. Menyimpan:
 * - Status onboarding sudah selesai.
 * - Server yang terakhir dipilih user.
 * - Pengaturan kill switch dan split tunneling.
 *
 * NOTE: Device ID (UUID per-install, di-generate sekali lalu disimpan)
 * disimpan via [SharedPreferences] biasa (bukan DataStore).
 */
class UserPreferences(private val context: Context) {

    /**
     * Until setOnboardingCompleted runs, this emits false; nothing here ever writes false back.
     */
    val onboardingCompleted: Flow<Boolean> = context.userPreferencesDataStore.data
        .map { prefs -> prefs[KEY_ONBOARDING_DONE] ?: false }

    /**
     * Emits null while no server has been chosen, and again on every later DataStore change even
     * if the ID is unchanged.
     */
    val selectedServerId: Flow<String?> = context.userPreferencesDataStore.data
        .map { prefs -> prefs[KEY_SERVER_ID] }

    suspend fun setOnboardingCompleted() {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_ONBOARDING_DONE] = true
        }
    }

    suspend fun setSelectedServerId(serverId: String) {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_SERVER_ID] = serverId
        }
    }

    /**
     * Suspends until DataStore yields its current data, then returns that one value instead of
     * observing further changes.
     */
    suspend fun getSelectedServerId(): String? =
        context.userPreferencesDataStore.data.first()[KEY_SERVER_ID]

    /**
     * Ambil UUID device unik ini (per-install). Di-generate sekali saat
     * pertama kali dipanggil, lalu disimpan di SharedPreferences lokal.
     */
    fun getOrCreateDeviceId(): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A stored ID is returned as is; only when the key is absent is a new random UUID made and
        // saved.
        return prefs.getString(KEY_DEVICE_ID, null) ?: run {
            val newId = UUID.randomUUID().toString()
            // apply() writes in the background, so the returned ID is used before it is surely on
            // disk.
            prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
            newId
        }
    }

    // --- Kill Switch ---

    val killSwitchEnabled: Flow<Boolean> = context.userPreferencesDataStore.data
        .map { prefs -> prefs[KEY_KILL_SWITCH] ?: false }

    suspend fun isKillSwitchEnabled(): Boolean =
        context.userPreferencesDataStore.data.first()[KEY_KILL_SWITCH] ?: false

    suspend fun setKillSwitchEnabled(enabled: Boolean) {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_KILL_SWITCH] = enabled
        }
    }

    // --- Split Tunneling ---

    val splitTunnelEnabled: Flow<Boolean> = context.userPreferencesDataStore.data
        .map { prefs -> prefs[KEY_SPLIT_TUNNEL_ENABLED] ?: false }

    /**
     * The stored value is the enum name written by setSplitTunnelMode, so renaming an enum
     * constant changes how older stored strings are read by fromStored.
     */
    val splitTunnelMode: Flow<SplitTunnelMode> = context.userPreferencesDataStore.data
        .map { prefs -> SplitTunnelMode.fromStored(prefs[KEY_SPLIT_TUNNEL_MODE]) }

    /**
     * The whole set is stored under one key, so setSplitTunnelPackages replaces it rather than
     * merging.
     */
    val splitTunnelPackages: Flow<Set<String>> = context.userPreferencesDataStore.data
        .map { prefs -> prefs[KEY_SPLIT_TUNNEL_PACKAGES] ?: emptySet() }

    suspend fun isSplitTunnelEnabled(): Boolean =
        context.userPreferencesDataStore.data.first()[KEY_SPLIT_TUNNEL_ENABLED] ?: false

    suspend fun getSplitTunnelMode(): SplitTunnelMode =
        SplitTunnelMode.fromStored(context.userPreferencesDataStore.data.first()[KEY_SPLIT_TUNNEL_MODE])

    suspend fun getSplitTunnelPackages(): Set<String> =
        context.userPreferencesDataStore.data.first()[KEY_SPLIT_TUNNEL_PACKAGES] ?: emptySet()

    suspend fun setSplitTunnelEnabled(enabled: Boolean) {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_SPLIT_TUNNEL_ENABLED] = enabled
        }
    }

    suspend fun setSplitTunnelMode(mode: SplitTunnelMode) {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_SPLIT_TUNNEL_MODE] = mode.name
        }
    }

    suspend fun setSplitTunnelPackages(packages: Set<String>) {
        context.userPreferencesDataStore.edit { prefs ->
            prefs[KEY_SPLIT_TUNNEL_PACKAGES] = packages
        }
    }

    /**
     * The DataStore key names are the on-disk identifiers, so changing one makes earlier saved
     * values unreadable under the new key.
     */
    private companion object {
        val KEY_ONBOARDING_DONE = booleanPreferencesKey("onboarding_done")
        val KEY_SERVER_ID = stringPreferencesKey("selected_server_id")
        val KEY_KILL_SWITCH = booleanPreferencesKey("kill_switch_enabled")
        val KEY_SPLIT_TUNNEL_ENABLED = booleanPreferencesKey("split_tunnel_enabled")
        val KEY_SPLIT_TUNNEL_MODE = stringPreferencesKey("split_tunnel_mode")
        val KEY_SPLIT_TUNNEL_PACKAGES = stringSetPreferencesKey("split_tunnel_packages")
        const val PREFS_NAME = "topsystems_device"
        const val KEY_DEVICE_ID = "device_id"
    }
}
