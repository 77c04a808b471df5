/*
 * Domain server record; exitCountry stays null when the API omits it.
 */
package com.dorderel.app.domain.model

data class Server(
    val id: String,
    val name: String,
    val region: String,
    val isActive: Boolean,
    val loadPercent: Int,
    val exitCountry: String? = null,
)
