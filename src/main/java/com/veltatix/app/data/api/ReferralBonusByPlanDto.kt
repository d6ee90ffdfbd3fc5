/*
 * Holds one plan's referral bonus, converted to and from JSON by kotlinx.serialization.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map to these properties; none has a default, so decoding needs all three.
 */
@Serializable
data class ReferralBonusByPlanDto(
    @SerialName("plan_id") val planId: String,
    @SerialName("plan_name") val planName: String,
    @SerialName("bonus_days") val bonusDays: Int,
)
