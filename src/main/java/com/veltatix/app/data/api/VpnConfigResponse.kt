/*
 * Models a VPN configuration reply, whose snake_case keys map to camelCase properties through
 * SerialName.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * expiresAt stays a raw string, with no date parsing here.
 */
@Serializable
data class VpnConfigResponse(
    val server: VpnConfigServerDto,
    @SerialName("connection_uri") val connectionUri: String,
    @SerialName("expires_at") val expiresAt: String,
)
