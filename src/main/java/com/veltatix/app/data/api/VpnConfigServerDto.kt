/*
 * Describes the server nested inside a VPN configuration reply.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field lacks a default, so a missing key makes decoding fail.
 */
@Serializable
data class VpnConfigServerDto(
    val id: String,
    val name: String,
    @SerialName("country_code") val countryCode: String,
)
