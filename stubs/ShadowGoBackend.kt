/*
 * Stand-in for the WireGuard device: GoBackend's native library exists only on Android, so under
 * Robolectric this shadow (robolectric.properties) takes its place. UP opens a UDP socket and
 * sends a datagram once a second to the peer's endpoint (the proxy's local port), counting the
 * bytes it sends and receives; DOWN closes it. Each change is reported to the tunnel.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var tunnel: Tunnel? = null
    private var socket: DatagramSocket? = null
    private var peerKey: Key? = null
    /** The config of the last UP, as the device received it. */
    var config: Config? = null
    private val rx = AtomicLong()
    private val tx = AtomicLong()

    @Implementation
    fun __constructor__(context: Context) {}

    @Implementation
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        socket?.close()
        socket = null
        if (state == Tunnel.State.UP) {
            val peer = config!!.peers.first()
            val endpoint = peer.endpoint.get()
            val udp = DatagramSocket().apply { connect(InetSocketAddress(endpoint.host, endpoint.port)) }
            rx.set(0)
            tx.set(0)
            peerKey = peer.publicKey
            this.config = config
            socket = udp
            thread(isDaemon = true, name = "wg-device-send") {
                val datagram = ByteArray(148) // the size of a WireGuard handshake initiation
                while (!udp.isClosed) {
                    runCatching { udp.send(DatagramPacket(datagram, datagram.size)) }
                        .onSuccess { tx.addAndGet(datagram.size.toLong()) }
                    Thread.sleep(1000)
                }
            }
            thread(isDaemon = true, name = "wg-device-receive") {
                val buffer = ByteArray(1500)
                while (!udp.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    runCatching { udp.receive(packet) }.onSuccess { rx.addAndGet(packet.length.toLong()) }
                }
            }
        }
        this.tunnel = tunnel.takeIf { state == Tunnel.State.UP }
        tunnel.onStateChange(state)
        return state
    }

    @Implementation
    fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel == this.tunnel && socket != null) Tunnel.State.UP else Tunnel.State.DOWN

    @Implementation
    fun getStatistics(tunnel: Tunnel): Statistics = Statistics().apply {
        if (tunnel == this@ShadowGoBackend.tunnel) add(peerKey!!, rx.get(), tx.get(), 0)
    }
}
