/*
 * Brings a WireGuard tunnel up and down, carries its traffic through a local WebSocket proxy, and
 * publishes each step to VpnStateManager. connect resolves the gateway host's IPv4 addresses and
 * starts the proxy to get a local port. It then builds an interface and a peer whose endpoint is
 * that loopback port, with routes from CidrExcluder plus all of IPv6, and asks the backend to
 * raise the tunnel. currentTunnel is the shared state that disconnect, getStatistics and
 * isConnected read. If the proxy reports it is permanently down, the manager disconnects on its
 * own IO scope and then publishes ERROR.
 */
package com.dorderel.app.vpn

import android.content.Context
import android.util.Log
import com.dorderel.app.data.api.models.PeerConfigResponse
import com.dorderel.app.domain.model.VpnState
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.config.InetNetwork
import com.wireguard.config.Interface
import com.wireguard.config.Peer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Singleton
class DordeRelManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val backend: Backend
) {
    /**
     * Assigned in connect just before the backend call and cleared by disconnect; while null,
     * getStatistics returns null and isConnected returns false.
     */
    private var currentTunnel: TerranoTunnel? = null
    /**
     * SupervisorJob keeps one failed launch, such as the onTunnelDown cleanup, from cancelling the
     * scope for later launches.
     */
    private val managerScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val wsTunnelProxy = WsTunnelProxy(context, onTunnelDown = {
        Log.e(TAG, "WebSocket tunnel permanently down, disconnecting VPN")
        // Se WS falha definitivamente, chamar disconnect para limpar tudo
        managerScope.launch {
            // disconnect ends by publishing DISCONNECTED, so ERROR is set after it to become the
            // final state.
            disconnect()
            // Depois marca o estado como erro
            VpnStateManager.updateState(VpnState.ERROR)
        }
    })

    /**
     * Errors are returned as a failed Result instead of thrown; on failure the proxy is stopped
     * and ERROR is published.
     */
    suspend fun connect(config: PeerConfigResponse): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            VpnStateManager.updateState(VpnState.CONNECTING)

            // 0. Resolver IPs do servidor para excluir do AllowedIPs
            val serverIps = resolveServerIps()
            Log.i(TAG, "Resolved $WS_TUNNEL_HOST to: ${serverIps.joinToString()}")

            // 0b. Aguardar WS tunnel proxy
            val wsLocalPort = wsTunnelProxy.start()
            Log.i(TAG, "WS tunnel proxy started on port $wsLocalPort")

            // 1. Construir Interface WireGuard
            val interface_ = Interface.Builder()
                .parsePrivateKey(config.privateKey)
                .addAddress(InetNetwork.parse("${config.assignedIp}/32"))
                .apply {
                    config.dns.split(",").map { it.trim() }.filter { it.isNotEmpty() }.forEach { dns ->
                        addDnsServer(java.net.InetAddress.getByName(dns))
                    }
                }
                .setMtu(1280)
                .build()

            // 2. Calcular AllowedIPs excluindo IPs do servidor
            val allowedIps = if (serverIps.isNotEmpty()) {
                // Only reached when resolution found addresses, so the gateway's own traffic can
                // stay outside the tunnel.
                CidrExcluder.computeAllowedIps(serverIps)
            } else {
                // Two /1 halves cover all of IPv4; here no server address is left out of the
                // tunnel.
                listOf("0.0.0.0/1", "128.0.0.0/1")
            }
            Log.i(TAG, "AllowedIPs: ${allowedIps.size} IPv4 routes (excluded ${serverIps.size} server IPs)")

            // 3. Construir Peer apontando para o WS tunnel proxy local
            val peer = Peer.Builder()
                .parsePublicKey(config.serverPublicKey)
                .parsePreSharedKey(config.preSharedKey)
                .parseEndpoint("127.0.0.1:$wsLocalPort")
                .apply {
                    allowedIps.forEach { cidr -> addAllowedIp(InetNetwork.parse(cidr)) }
                    // IPv6: ::/1 e 8000::/1 juntos cobrem todo o IPv6
                    addAllowedIp(InetNetwork.parse("::/1"))
                    addAllowedIp(InetNetwork.parse("8000::/1"))
                }
                .setPersistentKeepalive(25)
                .build()

            // 4. Construir Config
            val tunnelConfig = Config.Builder()
                .setInterface(interface_)
                .addPeer(peer)
                .build()

            // 5. Criar e configurar túnel
            val tunnel = TerranoTunnel(TUNNEL_NAME)
            currentTunnel = tunnel

            // Raises the tunnel with the built config; any exception goes to onFailure below.
            backend.setState(tunnel, Tunnel.State.UP, tunnelConfig)

            VpnStateManager.updateState(VpnState.CONNECTED)
            Log.i(TAG, "VPN connected successfully")

            Unit
        }.onFailure { error ->
            Log.e(TAG, "Connect failed: ${error.message}", error)
            wsTunnelProxy.stop()
            VpnStateManager.updateState(VpnState.ERROR)
        }
    }

    suspend fun disconnect(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            VpnStateManager.updateState(VpnState.DISCONNECTING)

            // With no tunnel, the backend call is skipped, but the proxy is still stopped and
            // DISCONNECTED is still published.
            currentTunnel?.let { tunnel ->
                backend.setState(tunnel, Tunnel.State.DOWN, null)
            }

            currentTunnel = null
            wsTunnelProxy.stop()
            VpnStateManager.updateState(VpnState.DISCONNECTED)
        }
    }

    fun getStatistics(): Statistics? = currentTunnel?.let { backend.getStatistics(it) }

    fun isConnected() = currentTunnel?.let {
        backend.getState(it) == Tunnel.State.UP
    } ?: false

    /**
     * Resolve o host do servidor e retorna lista de IPs v4.
     * Usado para excluir esses IPs do AllowedIPs.
     */
    private fun resolveServerIps(): List<String> {
        return try {
            val addresses = java.net.InetAddress.getAllByName(WS_TUNNEL_HOST)
            // A 4-byte address is IPv4, so IPv6 results are dropped and IPv6 stays fully routed by
            // ::/1 and 8000::/1.
            addresses.filter { it.address.size == 4 }.map { it.hostAddress ?: "" }.filter { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "DNS resolution failed for $WS_TUNNEL_HOST: ${e.message}")
            // An empty list makes connect fall back to the two IPv4 halves.
            emptyList()
        }
    }

    companion object {
        private const val TAG = "DordeRelManager"
        private const val WS_TUNNEL_HOST = "edge-gateway.example"
        private const val TUNNEL_NAME = "wg-main"
    }
}
