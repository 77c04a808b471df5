/*
 * Wraps one refresh token string, serialized as JSON under the refreshToken key.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RefreshRequest(
    @Json(name = "refreshToken") val refreshToken: String,
)
