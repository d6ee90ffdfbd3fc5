/*
 * Serializable wrapper whose subscription decodes as null when the field is absent.
 */
package com.veltatix.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class CurrentSubscriptionResponse(
    val subscription: SubscriptionDto? = null,
)
