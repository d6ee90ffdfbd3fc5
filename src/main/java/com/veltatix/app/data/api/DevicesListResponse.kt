/*
 * Serializable model holding two counts and a device list, each defaulting to zero or empty when
 * missing from JSON.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DevicesListResponse(
    val used: Int = 0,
    val max: Int = 0,
    val devices: List<DeviceInfoDto> = emptyList(),
)
