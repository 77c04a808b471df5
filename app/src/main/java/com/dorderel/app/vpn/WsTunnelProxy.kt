package com.dorderel.app.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import javax.net.SocketFactory
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * UDP-to-WebSocket proxy.
 *
 * Architecture:
 * 1. Local UDP socket listens on a random port
 * 2. Each UDP packet received → sent as WebSocket binary frame
 * 3. WebSocket binary frames → written to local UDP → back to the last UDP sender
 *
 * The OkHttpClient is bound to the physical network (Wi-Fi/cellular/Ethernet),
 * not the VPN.
 *
 * Protections:
 * - DNS pre-resolution on the physical network
 * - Bounded reconnect with max attempts
 * - ConnectivityManager callback for network changes
 */
class WsTunnelProxy(
    private val context: Context,
    private val onTunnelDown: (() -> Unit)? = null,
    private val wsUrl: String = "wss://vpn-relay.example/wg-tunnel",
) {
    companion object {
        private const val TAG = "WsTunnelProxy"
        private const val MAX_RECONNECT_ATTEMPTS = 15
        private const val INITIAL_RECONNECT_DELAY_MS = 2000L
        private const val MAX_RECONNECT_DELAY_MS = 30000L
        private const val WS_CONNECT_TIMEOUT_MS = 15000L
    }

    private var udpSocket: DatagramSocket? = null
    private var webSocket: WebSocket? = null
    private var okHttpClient: OkHttpClient? = null
    private var clientAddress: InetSocketAddress? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var physicalNetwork: Network? = null
    private var connectivityManager: ConnectivityManager? = null
    private var resolvedServerIp: String? = null

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var udpListenJob: Job? = null
    private val isStopping = AtomicBoolean(false)
    private val reconnectAttempts = AtomicInteger(0)
    private var connectionReady: CompletableDeferred<Unit>? = null
    private val initialConnection = AtomicBoolean(true)

    /**
     * The local port that WireGuard should connect to.
     * Only valid after [start] completes.
     */
    val localPort: Int get() = udpSocket?.localPort ?: 0

    /**
     * Whether the proxy is running.
     */
    val isRunning: Boolean get() = udpSocket != null && !isStopping.get()

    /**
     * Start the UDP-to-WebSocket proxy.
     * Suspends until the WebSocket is connected.
     *
     * @return The local UDP port to use in the WireGuard config.
     * @throws Exception if WebSocket connection fails within timeout.
     */
    suspend fun start(): Int {
        // Calling stop() first releases any socket, callback and client left from an earlier
        // start, so start can be called again; stop sets isStopping, so it is cleared right after.
        stop()
        isStopping.set(false)
        // While this is true, a WebSocket failure fails the pending start instead of scheduling a
        // reconnect.
        initialConnection.set(true)
        reconnectAttempts.set(0)

        // Create local UDP socket on random port
        val socket = DatagramSocket(0)
        udpSocket = socket
        Log.i(TAG, "Local UDP listening on port ${socket.localPort}")

        // Find the physical network (Wi-Fi or cellular) for WebSocket
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager = cm
        physicalNetwork = findPhysicalNetwork(cm)
        Log.i(TAG, "Physical network for WebSocket: $physicalNetwork")

        // Pre-resolve DNS before building the client
        resolvedServerIp = preResolveDns()
        Log.i(TAG, "Pre-resolved server IP: $resolvedServerIp")

        // Build OkHttp client bound to physical network
        buildHttpClient()

        // Register for physical network changes only (not VPN)
        registerPhysicalNetworkCallback(cm)

        // Start UDP listener
        startUdpListener(socket)

        // Connect via WebSocket and wait for it to be ready
        connectionReady = CompletableDeferred()
        connectWebSocket()

        // Wait up to 15 seconds for WebSocket connection
        try {
            // A timeout throws TimeoutCancellationException, which the catch below also handles,
            // so start never returns with a half-built proxy.
            withTimeout(WS_CONNECT_TIMEOUT_MS) {
                connectionReady!!.await()
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebSocket connection failed: ${e.message}")
            stop()
            throw e
        }

        // From here on, failures and closes go through scheduleReconnect.
        initialConnection.set(false)
        Log.i(TAG, "Proxy fully started on port ${socket.localPort}")
        return socket.localPort
    }

    /**
     * Find the current physical network (Wi-Fi, cellular or Ethernet).
     */
    private fun findPhysicalNetwork(cm: ConnectivityManager): Network? {
        for (net in cm.allNetworks) {
            val caps = cm.getNetworkCapabilities(net) ?: continue
            // Skip VPN; accept the first Wi-Fi, cellular or Ethernet network
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            // Networks are taken in the order allNetworks returns them; the first non-VPN Wi-Fi,
            // cellular or Ethernet network wins.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return net
            }
        }
        // Fallback: return the active network even if it's VPN
        return cm.activeNetwork
    }

    /**
     * Pre-resolve the WebSocket server's DNS using the physical network.
     */
    private fun preResolveDns(): String? {
        return try {
            val host = wsUrl
                .removePrefix("wss://")
                .removePrefix("ws://")
                .split("/")[0]

            val network = physicalNetwork
            val address = if (network != null) {
                // Resolving through the physical network keeps the lookup off the VPN.
                network.getAllByName(host).firstOrNull()
            } else {
                InetAddress.getAllByName(host).firstOrNull()
            }
            // Only the first address is kept; null here makes the Dns lookup fall back to a live
            // lookup.
            address?.hostAddress
        } catch (e: Exception) {
            Log.w(TAG, "DNS pre-resolve failed: ${e.message}")
            null
        }
    }

    /**
     * Build the OkHttp client with socket factory bound to the physical network.
     */
    private fun buildHttpClient() {
        val socketFactory = physicalNetwork?.socketFactory ?: SocketFactory.getDefault()

        val dns = object : Dns {
            override fun lookup(hostname: String): List<InetAddress> {
                // First try the pre-resolved IP
                val ip = resolvedServerIp
                if (ip != null) {
                    try {
                        // getByName on a literal IP address parses it without a DNS query.
                        return listOf(InetAddress.getByName(ip))
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to use pre-resolved IP: ${e.message}")
                    }
                }
                // Then try physical network DNS
                try {
                    // With no physical network this goes straight to the system resolver.
                    return physicalNetwork?.getAllByName(hostname)?.toList()
                        ?: Dns.SYSTEM.lookup(hostname)
                } catch (e: Exception) {
                    Log.e(TAG, "DNS lookup failed for $hostname: ${e.message}")
                    return Dns.SYSTEM.lookup(hostname)
                }
            }
        }

        okHttpClient = OkHttpClient.Builder()
            .socketFactory(socketFactory)
            .dns(dns)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS) // No read timeout for WebSocket
            .pingInterval(25, TimeUnit.SECONDS)    // Keep-alive pings
            .build()
    }

    /**
     * Connect to the WebSocket endpoint.
     * After the initial connection, failures schedule a bounded reconnection attempt.
     */
    private fun connectWebSocket() {
        if (isStopping.get()) return

        val client = okHttpClient ?: return

        // The dns lookup in buildHttpClient() uses the pre-resolved IP when available.
        val request = Request.Builder()
            .url(wsUrl)
            .build()

        try {
            // The old socket is cancelled before the replacement is created, so two sockets never
            // forward at once.
            webSocket?.cancel()
        } catch (_: Exception) {}
        webSocket = null

        val attempt = reconnectAttempts.get() + 1
        Log.i(TAG, "Connecting WebSocket to $wsUrl (attempt $attempt, network=$physicalNetwork)")
        webSocket = client.newWebSocket(request, object : WebSocketListener() {

            override fun onOpen(ws: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket connected to $wsUrl")
                // A successful open restarts the backoff from 2 s.
                reconnectAttempts.set(0)
                connectionReady?.complete(Unit)
            }

            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                // WebSocket → local UDP socket → WireGuard
                val addr = clientAddress ?: return
                try {
                    val raw = bytes.toByteArray()
                    val packet = DatagramPacket(raw, raw.size, addr)
                    udpSocket?.send(packet)
                } catch (e: Exception) {
                    Log.e(TAG, "UDP send error: ${e.message}")
                }
            }

            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket error: ${t.message}")
                // A socket that is no longer the current one, such as one cancelled for a new
                // network or closed by stop(), must not clear, fail or reconnect its successor.
                if (ws !== webSocket) return
                webSocket = null

                if (initialConnection.get()) {
                    connectionReady?.completeExceptionally(t)
                } else {
                    scheduleReconnect()
                }
            }

            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closing: $code $reason")
                // Replying with 1000 completes the close handshake; onClosed follows.
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                Log.i(TAG, "WebSocket closed: $code $reason")
                // The same holds for the close of a socket that is no longer the current one.
                if (ws !== webSocket) return
                webSocket = null

                // A close that stop() did not cause is treated like a failure and retried.
                if (!isStopping.get()) {
                    scheduleReconnect()
                }
            }
        })
    }

    /**
     * Bounded reconnection with max attempts and backoff.
     */
    private fun scheduleReconnect() {
        if (isStopping.get()) return

        // The delay is 2 s times the attempt number, capped at 30 s: attempt 1 waits 2 s, attempt
        // 5 waits 10 s, attempt 15 waits 30 s, about 240 s in total before giving up.
        val attempts = reconnectAttempts.incrementAndGet()
        if (attempts > MAX_RECONNECT_ATTEMPTS) {
            Log.e(TAG, "Max reconnect attempts reached, tunnel is permanently down")
            // No further reconnect is scheduled from here.
            onTunnelDown?.invoke()
            return
        }

        // Check if physical network changed
        val cm = connectivityManager
        if (cm != null) {
            val newNetwork = findPhysicalNetwork(cm)
            if (newNetwork != null && newNetwork != physicalNetwork) {
                Log.i(TAG, "Physical network changed: $physicalNetwork → $newNetwork")
                physicalNetwork = newNetwork
                // The client is rebuilt so the new network's socket factory and DNS apply to the
                // next connect.
                buildHttpClient()
            }
        }

        val delay = min(
            INITIAL_RECONNECT_DELAY_MS * attempts,
            MAX_RECONNECT_DELAY_MS
        )

        Log.i(TAG, "Reconnecting WebSocket in ${delay}ms (attempt $attempts/$MAX_RECONNECT_ATTEMPTS)")

        scope.launch {
            delay(delay)
            if (!isStopping.get()) {
                connectWebSocket()
            }
        }
    }

    /**
     * Listen for UDP packets from WireGuard and forward them via WebSocket.
     */
    private fun startUdpListener(socket: DatagramSocket) {
        udpListenJob = scope.launch {
            // 1500 bytes per datagram; a longer datagram is truncated by receive.
            val buffer = ByteArray(1500)

            while (isActive) {
                try {
                    // A fresh packet each time, because receive shrinks the packet's length to the
                    // last datagram's size.
                    val packet = DatagramPacket(buffer, buffer.size)
                    // Cancelling the job does not unblock this call; stop() closes the socket,
                    // which makes it throw, and isActive is then false, so nothing is logged.
                    socket.receive(packet) // Blocking

                    // Remember WireGuard's address for responses
                    clientAddress = InetSocketAddress(packet.address, packet.port)

                    // Forward via WebSocket
                    val ws = webSocket
                    if (ws != null) {
                        // The buffer is reused on the next receive, so only the received bytes are
                        // copied out before sending.
                        val data = buffer.copyOf(packet.length).toByteString()
                        // While no WebSocket exists, during a reconnect, outgoing datagrams are
                        // dropped.
                        ws.send(data)
                    }
                } catch (e: Exception) {
                    if (isActive) {
                        Log.e(TAG, "UDP receive error: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Only watch for physical network changes (Wi-Fi ↔ cellular).
     * Never fires for VPN interface changes.
     */
    private fun registerPhysicalNetworkCallback(cm: ConnectivityManager) {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                if (isStopping.get()) return
                val caps = cm.getNetworkCapabilities(network)
                if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return

                // As the callback is a request, onAvailable fires only for the best network that
                // meets it, at registration too; the current network is skipped, and a new best one
                // becomes the physical network.
                if (network != physicalNetwork) {
                    Log.i(TAG, "Physical network changed: $physicalNetwork → $network")
                    physicalNetwork = network
                    // A new network gets the full reconnect budget.
                    reconnectAttempts.set(0)
                    buildHttpClient()
                    // During start only the client is rebuilt, and the pending connect keeps its
                    // own outcome.
                    if (!initialConnection.get()) {
                        connectWebSocket()
                    }
                }
            }

            override fun onLost(network: Network) {
                if (isStopping.get()) return
                // Losing a network other than the one in use changes nothing.
                if (network == physicalNetwork) {
                    Log.w(TAG, "Physical network $network lost, looking for alternative")
                    val alt = findPhysicalNetwork(cm)
                    if (alt != null) {
                        physicalNetwork = alt
                        buildHttpClient()
                        if (!initialConnection.get()) {
                            connectWebSocket()
                        }
                    }
                }
            }
        }

        try {
            cm.requestNetwork(request, callback)
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "Failed to register network callback: ${e.message}")
        }
    }

    /**
     * Stop the proxy and clean up all resources.
     */
    fun stop() {
        // This is set first so listener calls caused by the teardown below do not schedule
        // reconnects.
        isStopping.set(true)

        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to unregister network callback: ${e.message}")
            }
        }
        networkCallback = null

        udpListenJob?.cancel()
        udpListenJob = null
        // A reconnect still waiting out its delay is cancelled too, so it cannot run into a later
        // start.
        scope.coroutineContext.cancelChildren()

        try {
            webSocket?.close(1000, "Disconnecting")
        } catch (_: Exception) {}
        webSocket = null

        // Shutting down the dispatcher's executor lets OkHttp's threads exit.
        okHttpClient?.dispatcher?.executorService?.shutdown()
        okHttpClient = null

        // Closing the socket is what ends the blocking receive in the listener loop.
        udpSocket?.close()
        udpSocket = null

        clientAddress = null
        physicalNetwork = null
        connectivityManager = null
        resolvedServerIp = null
        // With connectionReady cleared, late listener calls complete nothing.
        connectionReady = null

        Log.i(TAG, "Proxy stopped")
    }
}
