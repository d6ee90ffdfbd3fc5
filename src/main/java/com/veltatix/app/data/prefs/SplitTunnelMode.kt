/*
 * Matching in fromStored is case-sensitive, so a lowercase "include" also falls back to EXCLUDE.
 */
package com.veltatix.app.data.prefs

/** Which apps split tunnelling acts on: EXCLUDE sends the listed apps around the VPN, INCLUDE only them through it. */
enum class SplitTunnelMode {
    EXCLUDE,
    INCLUDE;

    companion object {
        /** Reads the name UserPreferences stores; null or an unknown name gives EXCLUDE. */
        fun fromStored(value: String?): SplitTunnelMode = entries.firstOrNull { it.name == value } ?: EXCLUDE
    }
}
