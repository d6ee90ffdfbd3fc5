/*
 * Serializable body with a single refreshToken string, encoded via kotlinx.serialization.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshTokenRequest(
    val refreshToken: String
)
