/*
 * Serializable plan record with an id, a name and a duration in whole days.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class PlanDto(
    val id: String,
    val name: String,
    val durationDays: Int,
)
