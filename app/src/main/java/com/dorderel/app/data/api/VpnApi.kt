/*
 * Retrofit HTTP interface that lists servers and creates a WireGuard peer on a chosen server;
 * non-2xx replies throw from these suspend calls.
 */
package com.dorderel.app.data.api

import com.dorderel.app.data.api.models.PeerConfigResponse
import com.dorderel.app.data.api.models.ServerResponse
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** The VPN service's HTTP API. */
interface VpnApi {
    @GET("servers")
    suspend fun getServers(): List<ServerResponse>

    @POST("servers/{id}/peers")
    suspend fun createPeer(@Path("id") serverId: String): PeerConfigResponse

    companion object {
        const val BASE_URL = "https://vpn-api.example/"
    }
}
