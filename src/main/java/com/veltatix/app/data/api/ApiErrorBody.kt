/*
 * Serializable error body; a missing message or statusCode decodes as null.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorBody(
    val message: String? = null,
    val statusCode: Int? = null,
)
