/*
 * Exercises WsTunnelProxy against the stub relay, which echoes every binary frame, and
 * DordeRelManager against the WireGuard backend shadow. start() returns a local UDP port, and a
 * datagram sent there must come back after a round trip over the relay's WebSocket. The proxy
 * tests cover relay drops, restarts, a new physical network and stopping; the last test checks the
 * config the manager gives the backend.
 */
package com.dorderel.app.vpn

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.dorderel.app.data.api.models.PeerConfigResponse
import com.dorderel.app.di.AppModule
import com.dorderel.app.domain.model.VpnState
import com.dorderel.app.waitUntil
import com.dorderel.stubs.StubServers
import com.wireguard.android.backend.ShadowGoBackend
import com.wireguard.config.InetNetwork
import com.wireguard.crypto.KeyPair
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Optional
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** WsTunnelProxy and DordeRelManager against the relay and WireGuard device stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    /**
     * A fresh rule instance per test, so the stub server is up before each test and its counters
     * start from zero.
     */
    @get:Rule
    val stubs = StubServers()

    private val context = RuntimeEnvironment.getApplication()
    private val proxy = WsTunnelProxy(context)

    @After
    fun stopProxy() = proxy.stop()

    /** The relay's side of the proxy's WebSocket, once the relay has seen it open. */
    private fun relaySocket() = stubs.relaySockets.also { sockets -> waitUntil { sockets.size == 1 } }.single()

    /** Sends [text] to the proxy's port and returns what comes back. */
    private fun echo(port: Int, text: String) = DatagramSocket().use { udp ->
        udp.soTimeout = 5000
        udp.send(DatagramPacket(text.toByteArray(), text.length, InetAddress.getLoopbackAddress(), port))
        val back = DatagramPacket(ByteArray(1500), 1500)
        // Blocks for at most the 5 s timeout and then throws, which fails the test if no reply
        // came.
        udp.receive(back)
        String(back.data, 0, back.length)
    }

    @Test
    fun datagramsTravelBothWays() = runBlocking {
        val port = proxy.start()
        assertEquals("hello", echo(port, "hello"))
        assertEquals(1, stubs.relayFrames.get())
    }

    @Test
    fun afterTheRelayDropsItTheProxyReconnectsOnItsOwn() = runBlocking {
        val port = proxy.start()
        val first = relaySocket()
        val dropped = System.currentTimeMillis()
        // 1001 is the WebSocket going-away code; here the relay side closes, not the proxy.
        first.close(1001, "restart")
        waitUntil { stubs.relaySockets.singleOrNull().let { it != null && it !== first } }
        // The reconnect must fall within a window around the proxy's first reconnect delay, with
        // slack for connecting.
        assertTrue(System.currentTimeMillis() - dropped in 1_800..6_000)
        assertEquals("again", echo(port, "again"))
    }

    @Test
    fun startingAgainKeepsTheNewSocketWhenTheOldOneCloses() = runBlocking {
        proxy.start()
        val first = relaySocket()
        val port = proxy.start()
        // A second start opens a new relay socket, and the first one disappears.
        waitUntil { stubs.relaySockets.singleOrNull().let { it != null && it !== first } }
        val second = stubs.relaySockets.single()
        Thread.sleep(3_000) // past the first reconnect delay
        // After the first reconnect delay there is still only the second socket, so the old
        // socket's close did not set off a reconnect.
        assertEquals(listOf(second), stubs.relaySockets)
        assertEquals("kept", echo(port, "kept"))
    }

    @Test
    fun aReconnectPendingAtStopLeavesTheNextStartAlone() = runBlocking {
        proxy.start()
        relaySocket().close(1001, "restart")
        waitUntil { stubs.relayCloses.get() == 1 }
        Thread.sleep(500) // the proxy has scheduled its reconnect, 2 s away
        proxy.stop()
        val port = proxy.start()
        val socket = relaySocket()
        Thread.sleep(3_000)
        // The reconnect scheduled before stop must not add a socket beside the one from the new
        // start.
        assertEquals(listOf(socket), stubs.relaySockets)
        assertEquals("kept", echo(port, "kept"))
    }

    @Test
    fun aNewPhysicalNetworkCarriesTheNextConnection() = runBlocking {
        val port = proxy.start()
        val first = relaySocket()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetwork.newInstance(42)
        // Registers a connected Wi-Fi network with Robolectric's ConnectivityManager, then reports
        // it as available to every callback registered with it.
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        shadowOf(cm).setNetworkCapabilities(wifi, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        })
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(wifi) }
        waitUntil { stubs.relaySockets.singleOrNull().let { it != null && it !== first } }
        // The new relay connection's socket was bound to that network.
        assertTrue(shadowOf(wifi).boundSocketCount() > 0)
        assertEquals("moved", echo(port, "moved"))
    }

    @Test
    fun stopClosesTheRelayAndReleasesThePortForGood() = runBlocking {
        val port = proxy.start()
        proxy.stop()
        waitUntil { stubs.relayCloses.get() == 1 }
        Thread.sleep(3_000) // past the first reconnect delay
        assertTrue(stubs.relaySockets.isEmpty())
        // Polls until the UDP port can be bound again, then releases it.
        waitUntil { runCatching { DatagramSocket(port).close() }.isSuccess }
    }

    @Test
    fun connectGivesTheBackendTheWholeConfig() = runBlocking {
        // provideBackend builds a GoBackend, which Robolectric replaces with ShadowGoBackend, so
        // bringing the tunnel UP opens a UDP socket to the peer endpoint and the applied config
        // can be read back.
        val backend = AppModule.provideBackend(context)
        val manager = DordeRelManager(context, backend)
        val keys = KeyPair()
        manager.connect(PeerConfigResponse("p1", keys.privateKey.toBase64(), keys.publicKey.toBase64(),
            KeyPair().privateKey.toBase64(), "10.66.0.9", KeyPair().publicKey.toBase64(),
            "vpn-relay.example:51820", "10.66.0.1, 9.9.9.9")).getOrThrow()
        assertTrue(manager.isConnected())
        assertEquals(VpnState.CONNECTED, VpnStateManager.state.value)
        assertNotNull(manager.getStatistics())

        val config = Shadow.extract<ShadowGoBackend>(backend).config!!
        // The assigned address becomes a single-host /32.
        assertEquals(setOf(InetNetwork.parse("10.66.0.9/32")), config.`interface`.addresses)
        // The comma-separated dns field is split and trimmed into two servers, kept in order.
        assertEquals(listOf("10.66.0.1", "9.9.9.9"), config.`interface`.dnsServers.map { it.hostAddress })
        assertEquals(Optional.of(1280), config.`interface`.mtu)
        val peer = config.peers.single()
        assertEquals(Optional.of(25), peer.persistentKeepalive)
        // The endpoint is rewritten to loopback, where the proxy listens, in place of the server
        // endpoint from the response.
        assertEquals("127.0.0.1", peer.endpoint.get().host)
        // The device's datagrams to that endpoint reach the relay: it is the proxy's port.
        waitUntil { stubs.relayFrames.get() > 0 }
        // All of IPv4 but the relay host's address (edge-gateway.example is 127.0.0.1 here), all IPv6.
        val v4 = peer.allowedIps.filter { it.address is Inet4Address }.map { it.toString() }
        // Both sides are sorted because only the set of blocks is compared.
        assertEquals(CidrExcluder.computeAllowedIps(listOf("127.0.0.1")).sorted(), v4.sorted())
        assertTrue(peer.allowedIps.containsAll(listOf(InetNetwork.parse("::/1"), InetNetwork.parse("8000::/1"))))

        manager.disconnect()
        assertFalse(manager.isConnected())
        // Disconnecting returns the shared state to DISCONNECTED.
        assertEquals(VpnState.DISCONNECTED, VpnStateManager.state.value)
    }
}
