/*
 * Registration body for Moshi; ModelsJsonTest checks that both fields are required.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class RegisterRequest(
    @Json(name = "email")    val email: String,
    @Json(name = "password") val password: String,
)
