/*
 * Stand-in for two servers that can't be had here: the VPN API server, and the WebSocket relay
 * with the WireGuard server behind it. One TLS server on 127.0.0.1:443 (stubs/hosts points
 * vpn-api.example and vpn-relay.example here; the JVM is made to trust its certificate):
 *   GET  /servers             the servers of stubs/servers.json
 *   POST /servers/{id}/peers  a new WireGuard peer: fresh keys and the next free pool address
 *   GET  /wg-tunnel           a WebSocket that sends every binary frame straight back
 * A JUnit rule around each test; the start (StartApp) uses it too.
 */
package com.dorderel.stubs

import com.dorderel.app.data.api.models.PeerConfigResponse
import com.dorderel.app.data.api.models.ServerResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Protocol
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.junit.rules.ExternalResource

class StubServers : ExternalResource() {
    /** While false the relay refuses the WebSocket upgrade. */
    @Volatile var relayAccepts = true
    val relayFrames = AtomicInteger()
    val relayCloses = AtomicInteger()
    val relaySockets = CopyOnWriteArrayList<WebSocket>()

    private val moshi = Moshi.Builder().build()
    private val serverListAdapter = moshi.adapter<List<ServerResponse>>(
        Types.newParameterizedType(List::class.java, ServerResponse::class.java))
    private val peerAdapter = moshi.adapter(PeerConfigResponse::class.java)
    private val servers = serverListAdapter.fromJson(
        StubServers::class.java.getResource("/servers.json")!!.readText())!!
    private val serverKeys = KeyPair()
    private val nextHost = AtomicInteger(2)
    private val server = MockWebServer()

    public override fun before() {
        server.useHttps(handshake.sslSocketFactory())
        // HTTP/1.1 keeps the reason phrase, which carries the error message to the client.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.url.encodedPath
                val peerOf = Regex("/servers/([^/]+)/peers").matchEntire(path)?.groupValues?.get(1)
                return when {
                    request.method == "GET" && path == "/servers" -> json(serverListAdapter.toJson(servers))
                    request.method == "POST" && peerOf != null -> createPeer(peerOf)
                    path == "/wg-tunnel" && relayAccepts -> MockResponse.Builder().webSocketUpgrade(relay).build()
                    path == "/wg-tunnel" -> error(503, "Relay unavailable")
                    else -> error(404, "Not found: $path")
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    public override fun after() = server.close()

    private fun createPeer(serverId: String): MockResponse {
        val listed = servers.find { it.id == serverId } ?: return error(404, "Unknown server: $serverId")
        val host = nextHost.getAndIncrement()
        if (host > 254) return error(503, "Address pool exhausted")
        val client = KeyPair()
        return json(peerAdapter.toJson(PeerConfigResponse(
            peerId = UUID.randomUUID().toString(),
            privateKey = client.privateKey.toBase64(),
            publicKey = client.publicKey.toBase64(),
            preSharedKey = KeyPair().privateKey.toBase64(), // 32 random bytes
            assignedIp = "10.66.0.$host",
            serverPublicKey = serverKeys.publicKey.toBase64(),
            serverEndpoint = "${listed.hostname}:51820",
            dns = "10.66.0.1, 9.9.9.9",
        )))
    }

    private fun json(body: String) = MockResponse.Builder().addHeader("Content-Type", "application/json").body(body).build()

    private fun error(code: Int, message: String) =
        MockResponse.Builder().status("HTTP/1.1 $code $message").body(message).build()

    private val relay = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            relaySockets += webSocket
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            relayFrames.incrementAndGet()
            webSocket.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            relayCloses.incrementAndGet()
            relaySockets -= webSocket
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            relaySockets -= webSocket
        }
    }

    companion object {
        /** One certificate for the JVM's life, trusted through javax.net.ssl.trustStore. */
        private val handshake: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder()
                .addSubjectAlternativeName("vpn-api.example")
                .addSubjectAlternativeName("vpn-relay.example")
                .build()
            val trustStore = File.createTempFile("stub-trust", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").run {
                load(null, null)
                setCertificateEntry("stub", certificate.certificate)
                trustStore.outputStream().use { store(it, "stubstub".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.path)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", "stubstub")
            HandshakeCertificates.Builder().heldCertificate(certificate).build()
        }
    }
}
