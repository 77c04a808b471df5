/*
 * Round-trips each API model through the app's own Moshi. Decoding the listed JSON must give the
 * expected value, and encoding must give exactly that text. Each required field must be rejected
 * when it is absent or null, unknown keys must be ignored, and ServerResponse's exitCountry alone
 * may be left out.
 */
package com.dorderel.app.data.api.models

import com.dorderel.app.di.AppModule
import com.squareup.moshi.JsonDataException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The five API models through Moshi as the app builds it (their checked-in adapters). */
class ModelsJsonTest {
    private val moshi = AppModule.provideMoshi()

    /**
     * fields holds each JSON key with its raw value text, in the order the encoder writes them,
     * because the output is compared as a string.
     */
    private class Case(val value: Any, vararg val fields: Pair<String, String>)

    private val cases = listOf(
        Case(PeerConfigResponse("p1", "k1", "k2", "k3", "10.66.0.2", "k4", "relay.example:51820", "10.66.0.1"),
            "peerId" to "\"p1\"", "privateKey" to "\"k1\"", "publicKey" to "\"k2\"", "preSharedKey" to "\"k3\"",
            "assignedIp" to "\"10.66.0.2\"", "serverPublicKey" to "\"k4\"",
            "serverEndpoint" to "\"relay.example:51820\"", "dns" to "\"10.66.0.1\""),
        Case(RefreshRequest("r1"), "refreshToken" to "\"r1\""),
        Case(RegisterRequest("a@b.example", "pw"), "email" to "\"a@b.example\"", "password" to "\"pw\""),
        Case(ServerResponse("s1", "Stockholm", "s1.example", "Europe", true, 23, "SE"),
            "id" to "\"s1\"", "name" to "\"Stockholm\"", "hostname" to "\"s1.example\"", "region" to "\"Europe\"",
            "isActive" to "true", "loadPercent" to "23", "exitCountry" to "\"SE\""),
        Case(UserResponse("u1", "a@b.example", "user", false),
            "id" to "\"u1\"", "email" to "\"a@b.example\"", "role" to "\"user\"", "isActive" to "false"),
    )

    /**
     * Joins the pairs into compact JSON; the key id with the quoted value u1 becomes {"id":"u1"},
     * with no whitespace.
     */
    private fun json(fields: List<Pair<String, String>>) =
        fields.joinToString(",", "{", "}") { (key, value) -> "\"$key\":$value" }

    /**
     * The adapter is looked up by the value's runtime class, so each case decodes to its own model
     * type.
     */
    private fun read(case: Case, fields: List<Pair<String, String>>) =
        moshi.adapter(case.value.javaClass).fromJson(json(fields))

    @Test
    fun eachModelReadsAndWritesItsJson() = cases.forEach { case ->
        assertEquals(case.value, read(case, case.fields.toList()))
        assertEquals(json(case.fields.toList()), moshi.adapter(case.value.javaClass).toJson(case.value))
    }

    @Test
    fun aMissingOrNullRequiredFieldIsRejected() = cases.forEach { case ->
        case.fields.map { it.first }.filter { it != "exitCountry" }.forEach { key ->
            assertThrows(key, JsonDataException::class.java) { read(case, case.fields.filter { it.first != key }) }
            assertThrows(key, JsonDataException::class.java) {
                read(case, case.fields.map { if (it.first == key) key to "null" else it })
            }
        }
    }

    @Test
    fun unknownKeysAreSkipped() = cases.forEach { case ->
        assertEquals(case.value, read(case, listOf("extra" to "{\"a\":[1,null]}") + case.fields + ("more" to "2")))
    }

    @Test
    fun exitCountryMayBeAbsentOrNull() {
        // Depends on the ServerResponse case staying fourth in cases.
        val server = cases[3]
        val withoutIt = server.fields.filter { it.first != "exitCountry" }
        assertNull((read(server, withoutIt) as ServerResponse).exitCountry)
        assertNull((read(server, withoutIt + ("exitCountry" to "null")) as ServerResponse).exitCountry)
    }
}
