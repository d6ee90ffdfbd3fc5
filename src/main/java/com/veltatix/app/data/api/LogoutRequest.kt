/*
 * Carries only the refresh token, serialized for a logout request.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class LogoutRequest(val refreshToken: String)
