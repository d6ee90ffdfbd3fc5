/*
 * Describes one VPN server as kotlinx serialization reads and writes it.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class VpnServerDto(
    val id: String,
    val name: String,
    val countryCode: String,
    val isActive: Boolean,
)
