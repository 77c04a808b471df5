/*
 * Converts PeerConfigResponse to and from a JSON object with eight string keys. fromJson reads
 * keys in any order into nullable locals, matching them through the shared options table. It
 * builds the object only after the JSON object has closed, so a missing or explicitly null key
 * fails the whole read. toJson writes all eight keys back in a fixed order through the same string
 * adapter.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PeerConfigResponseJsonAdapter(
    moshi: Moshi
) : JsonAdapter<PeerConfigResponse>() {

    /**
     * Index order here fixes the numbers matched in fromJson below: peerId is 0 and dns is 7, so
     * reordering one without the other swaps fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("peerId",
        "privateKey", "publicKey", "preSharedKey", "assignedIp", "serverPublicKey",
        "serverEndpoint", "dns")

    /**
     * One String adapter serves every field, since all eight are strings.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "peerId")

    override fun toString(): String = "GeneratedJsonAdapter(PeerConfigResponse)"

    override fun fromJson(reader: JsonReader): PeerConfigResponse {
        // Locals start null so that a key never seen can be told apart from one that was read; a
        // repeated key overwrites the earlier value.
        var peerId: String? = null
        var privateKey: String? = null
        var publicKey: String? = null
        var preSharedKey: String? = null
        var assignedIp: String? = null
        var serverPublicKey: String? = null
        var serverEndpoint: String? = null
        var dns: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName yields the key's index in options, or -1 for a name not in the table.
            when (reader.selectName(options)) {
                // A JSON null here throws at once, naming the field and the reader path; an empty
                // string is accepted.
                0 -> peerId = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("peerId", "peerId", reader)

                1 -> privateKey = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("privateKey", "privateKey", reader)

                2 -> publicKey = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("publicKey", "publicKey", reader)

                3 -> preSharedKey = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("preSharedKey", "preSharedKey", reader)

                4 -> assignedIp = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("assignedIp", "assignedIp", reader)

                5 -> serverPublicKey = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("serverPublicKey", "serverPublicKey", reader)

                6 -> serverEndpoint = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("serverEndpoint", "serverEndpoint", reader)

                7 -> dns = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("dns", "dns", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The value must be skipped too, or its tokens would be read as the next name.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Any key still null here was absent from the object; for example, JSON lacking dns throws
        // even if the other seven are present.
        return PeerConfigResponse(
            peerId = peerId ?: throw Util.missingProperty("peerId", "peerId", reader),
            privateKey = privateKey ?: throw Util.missingProperty("privateKey", "privateKey",
                reader),
            publicKey = publicKey ?: throw Util.missingProperty("publicKey", "publicKey", reader),
            preSharedKey = preSharedKey ?: throw Util.missingProperty("preSharedKey",
                "preSharedKey", reader),
            assignedIp = assignedIp ?: throw Util.missingProperty("assignedIp", "assignedIp",
                reader),
            serverPublicKey = serverPublicKey ?: throw Util.missingProperty("serverPublicKey",
                "serverPublicKey", reader),
            serverEndpoint = serverEndpoint ?: throw Util.missingProperty("serverEndpoint",
                "serverEndpoint", reader),
            dns = dns ?: throw Util.missingProperty("dns", "dns", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: PeerConfigResponse?) {
        // Null is refused rather than written as JSON null; callers who want that wrap the adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("peerId")
        stringAdapter.toJson(writer, value_.peerId)
        writer.name("privateKey")
        stringAdapter.toJson(writer, value_.privateKey)
        writer.name("publicKey")
        stringAdapter.toJson(writer, value_.publicKey)
        writer.name("preSharedKey")
        stringAdapter.toJson(writer, value_.preSharedKey)
        writer.name("assignedIp")
        stringAdapter.toJson(writer, value_.assignedIp)
        writer.name("serverPublicKey")
        stringAdapter.toJson(writer, value_.serverPublicKey)
        writer.name("serverEndpoint")
        stringAdapter.toJson(writer, value_.serverEndpoint)
        writer.name("dns")
        stringAdapter.toJson(writer, value_.dns)
        writer.endObject()
    }
}
