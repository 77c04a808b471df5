/*
 * Holds a user's id, email, role and active flag, mapped to and from JSON by Moshi.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserResponse(
  val id: String,
  val email: String,
  val role: String,
  @Json(name = "isActive") val isActive: Boolean,
)
