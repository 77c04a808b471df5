/*
 * Reads and writes RefreshRequest as a JSON object with a single refreshToken string, skipping any
 * other keys and failing when the token is missing or null.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RefreshRequestJsonAdapter(
    moshi: Moshi
) : JsonAdapter<RefreshRequest>() {

    /**
     * Index 0 of this table is the refreshToken case in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("refreshToken")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "refreshToken")

    override fun toString(): String = "GeneratedJsonAdapter(RefreshRequest)"

    override fun fromJson(reader: JsonReader): RefreshRequest {
        var refreshToken: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A later duplicate refreshToken key replaces the earlier one, while a JSON null
                // throws.
                0 -> refreshToken = stringAdapter.fromJson(reader) ?: throw
                    Util.unexpectedNull("refreshToken", "refreshToken", reader)

                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is checked after endObject, so {} or an object holding only unknown keys throws a
        // missing-property error.
        return RefreshRequest(
            refreshToken = refreshToken ?: throw Util.missingProperty("refreshToken",
                "refreshToken", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RefreshRequest?) {
        // Writing null throws; use nullSafe() for nullable values.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("refreshToken")
        stringAdapter.toJson(writer, value_.refreshToken)
        writer.endObject()
    }
}
