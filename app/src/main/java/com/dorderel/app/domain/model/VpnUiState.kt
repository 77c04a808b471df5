/*
 * Immutable screen snapshot whose defaults describe the idle screen before servers load:
 * disconnected, no servers, nothing selected and zero traffic.
 */
package com.dorderel.app.domain.model

data class VpnUiState(
    val vpnState: VpnState = VpnState.DISCONNECTED,
    val servers: List<Server> = emptyList(),
    val selectedServer: Server? = null,
    val errorMessage: String? = null,
    val rxSpeed: Long = 0,
    val txSpeed: Long = 0,
    val totalRx: Long = 0,
    val totalTx: Long = 0,
)
