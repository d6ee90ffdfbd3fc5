/*
 * Serializable token pair plus expiresIn; decoding requires all three fields.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class AuthTokensResponse(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Int,
)
