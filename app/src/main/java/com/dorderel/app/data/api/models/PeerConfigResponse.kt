/*
 * Holds one peer's tunnel settings read from JSON: keys, assigned address, server endpoint and
 * DNS, all as non-null strings.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PeerConfigResponse(
    @Json(name = "peerId")          val peerId: String,
    @Json(name = "privateKey")      val privateKey: String,
    @Json(name = "publicKey")       val publicKey: String,
    @Json(name = "preSharedKey")    val preSharedKey: String,
    @Json(name = "assignedIp")      val assignedIp: String,
    @Json(name = "serverPublicKey") val serverPublicKey: String,
    @Json(name = "serverEndpoint")  val serverEndpoint: String,
    val dns: String,
)
