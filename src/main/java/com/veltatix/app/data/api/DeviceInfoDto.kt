package com.veltatix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── Подключённые устройства ──────────────────────────────

@Serializable
data class DeviceInfoDto(
    val id: String,
    val platform: String,
    val name: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("is_current") val isCurrent: Boolean = false,
)
