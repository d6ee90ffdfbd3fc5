/*
 * Holds a user's referral data decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys to properties.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without referral_code or referral_link; other absent keys take their defaults, so
 * bonusDependsOnPlan becomes true.
 */
@Serializable
data class ReferralInfoDto(
    @SerialName("referral_code") val referralCode: String,
    @SerialName("referral_link") val referralLink: String,
    @SerialName("invited_count") val invitedCount: Int = 0,
    @SerialName("bonus_days_earned") val bonusDaysEarned: Int = 0,
    @SerialName("bonus_days_per_referral") val bonusDaysPerReferral: Int = 0,
    @SerialName("bonus_depends_on_plan") val bonusDependsOnPlan: Boolean = true,
    @SerialName("bonus_by_plan") val bonusByPlan: List<ReferralBonusByPlanDto> = emptyList(),
    @SerialName("max_bonus_days") val maxBonusDays: Int = 0,
)
