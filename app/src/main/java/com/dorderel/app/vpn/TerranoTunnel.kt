/*
 * Adapts the WireGuard backend's Tunnel callback by reporting a fixed name and forwarding UP and
 * DOWN transitions to VpnStateManager as CONNECTED and DISCONNECTED.
 */
package com.dorderel.app.vpn

import com.dorderel.app.domain.model.VpnState
import com.wireguard.android.backend.Tunnel

/**
 * Simple Tunnel implementation that tracks state changes.
 */
class TerranoTunnel(private val tunnelName: String) : Tunnel {

    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        // Any other Tunnel.State leaves the published VPN state unchanged.
        when (newState) {
            Tunnel.State.UP -> VpnStateManager.updateState(VpnState.CONNECTED)
            Tunnel.State.DOWN -> VpnStateManager.updateState(VpnState.DISCONNECTED)
            else -> {}
        }
    }
}
