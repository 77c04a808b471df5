/*
 * Describes one server read from JSON, with an activity flag, a load percentage and an optional
 * exit country that defaults to null when absent.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ServerResponse(
    val id: String,
    val name: String,
    val hostname: String,
    val region: String,
    @Json(name = "isActive") val isActive: Boolean,
    @Json(name = "loadPercent") val loadPercent: Int,
    @Json(name = "exitCountry") val exitCountry: String? = null,
)
