/*
 * Backs a VPN screen with one UI state flow that three coroutines, started in init, write to: a
 * server load, a mirror of VpnStateManager.state and a one-second bandwidth poll. connect takes
 * the selected server, asks the repository to create a peer for it and hands that response to
 * DordeRelManager. A failure at either step sets ERROR with the exception message. The poll reads
 * vpnState from this flow, so it depends on the mirror copying the manager's state in.
 */
package com.dorderel.app.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorderel.app.data.repository.VpnRepository
import com.dorderel.app.domain.model.Server
import com.dorderel.app.domain.model.VpnState
import com.dorderel.app.domain.model.VpnUiState
import com.dorderel.app.vpn.DordeRelManager
import com.dorderel.app.vpn.VpnStateManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class VpnViewModel @Inject constructor(
    private val vpnRepo: VpnRepository,
    private val vpnManager: DordeRelManager
) : ViewModel() {

    /**
     * All writes go through update, which applies each change atomically, so the concurrent
     * coroutines do not overwrite one another's fields.
     */
    private val _uiState = MutableStateFlow(VpnUiState())
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    init {
        loadServers()
        observeVpnState()
        startBandwidthPolling()
    }

    private fun observeVpnState() {
        viewModelScope.launch {
            VpnStateManager.state.collect { state ->
                _uiState.update { it.copy(vpnState = state) }
            }
        }
    }

    private fun loadServers() {
        viewModelScope.launch {
            // The first server is preselected; an empty list leaves selectedServer null. On
            // failure only errorMessage is set and the server list is left unchanged.
            vpnRepo.getServers().onSuccess { servers ->
                _uiState.update { it.copy(servers = servers, selectedServer = servers.firstOrNull()) }
            }.onFailure { e ->
                _uiState.update { it.copy(errorMessage = e.message) }
            }
        }
    }

    fun selectServer(server: Server) {
        _uiState.update { it.copy(selectedServer = server) }
    }

    fun connect() {
        // Without a selected server this returns and changes no state.
        val server = _uiState.value.selectedServer ?: return
        viewModelScope.launch {
            // CONNECTING is set here and any old error is cleared; any later emission from
            // VpnStateManager replaces this value.
            _uiState.update { it.copy(vpnState = VpnState.CONNECTING, errorMessage = null) }
            // A successful connect sets no state here, so CONNECTED can only arrive through the
            // observed state flow.
            vpnRepo.createPeer(server.id).onSuccess { response ->
                vpnManager.connect(response).onFailure { e ->
                    _uiState.update { it.copy(vpnState = VpnState.ERROR, errorMessage = e.message) }
                }
            }.onFailure { e ->
                _uiState.update { it.copy(vpnState = VpnState.ERROR, errorMessage = e.message) }
            }
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            vpnManager.disconnect()
        }
    }

    // Samples tunnel statistics once per second; speed is the byte delta since the last sample.
    private fun startBandwidthPolling() {
        viewModelScope.launch {
            var prevRx = 0L
            var prevTx = 0L
            while (true) {
                delay(1000)
                // Statistics are read only while connected, and the previous totals move only when
                // a sample arrives, so a missed sample makes the next delta cover two seconds. While
                // not connected they are cleared, as the next tunnel's counters start from zero.
                if (_uiState.value.vpnState == VpnState.CONNECTED) {
                    vpnManager.getStatistics()?.let { stats ->
                        val curRx = stats.totalRx()
                        val curTx = stats.totalTx()
                        _uiState.update {
                            // For example, totals of 5000 and then 7000 bytes give an rxSpeed of
                            // 2000; on the first sample after connecting, prevRx is 0, so the
                            // speed equals the total.
                            it.copy(rxSpeed = curRx - prevRx, txSpeed = curTx - prevTx, totalRx = curRx, totalTx = curTx)
                        }
                        prevRx = curRx
                        prevTx = curTx
                    }
                } else {
                    prevRx = 0L
                    prevTx = 0L
                }
            }
        }
    }
}
