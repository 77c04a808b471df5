/*
 * Holds the app-wide VPN state as a StateFlow starting at DISCONNECTED; writers call updateState,
 * and collectors see only the latest value.
 */
package com.dorderel.app.vpn

import com.dorderel.app.domain.model.VpnState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStateManager {
    private val _state = MutableStateFlow(VpnState.DISCONNECTED)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    fun updateState(newState: VpnState) {
        _state.value = newState
    }
}
