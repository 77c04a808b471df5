/*
 * Wraps each API call in runCatching, so network or HTTP failures come back as Result values.
 * Server responses are mapped to the domain Server, leaving out the hostname.
 */
package com.dorderel.app.data.repository

import com.dorderel.app.data.api.VpnApi
import com.dorderel.app.data.api.models.PeerConfigResponse
import com.dorderel.app.domain.model.Server
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class VpnRepository @Inject constructor(private val api: VpnApi) {

    suspend fun getServers(): Result<List<Server>> = runCatching {
        api.getServers().map {
            Server(it.id, it.name, it.region, it.isActive, it.loadPercent, it.exitCountry)
        }
    }

    suspend fun createPeer(serverId: String): Result<PeerConfigResponse> = runCatching {
        api.createPeer(serverId)
    }
}
