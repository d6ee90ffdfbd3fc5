/*
 * Serializable subscription record nesting a PlanDto; dates stay raw strings, and the sharing
 * fields have defaults, so payloads without them still decode as unshared.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionDto(
    val id: String,
    val status: String,
    val startsAt: String,
    val endsAt: String,
    val autoRenew: Boolean,
    val daysLeft: Int,
    val plan: PlanDto,
    val isShared: Boolean = false,
    val sharedRole: String? = null,
    val ownerEmail: String? = null
)
