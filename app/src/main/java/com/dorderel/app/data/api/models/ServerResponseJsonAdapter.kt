/*
 * Converts ServerResponse objects to and from seven-key JSON objects using Moshi. fromJson reads
 * keys in any order into nullable locals and rejects explicit nulls and absent values for the six
 * required fields. It also records in a bit mask whether exitCountry appeared. That mask chooses
 * between the plain constructor and Kotlin's defaults constructor, which is looked up by
 * reflection once and cached in constructorRef.
 */
package com.dorderel.app.data.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class ServerResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ServerResponse>() {
  /**
   * Positions here are the indexes selectName returns, so the numbered when branches in fromJson
   * depend on this order; reordering names without renumbering the branches would fill the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "hostname",
      "region", "isActive", "loadPercent", "exitCountry")

  /**
   * One String adapter serves id, name, hostname and region; the nullable adapter below is
   * separate so exitCountry can carry null.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "isActive")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "loadPercent")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "exitCountry")

  @Volatile
  private var constructorRef: Constructor<ServerResponse>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ServerResponse").append(')') }

  override fun fromJson(reader: JsonReader): ServerResponse {
    var id: String? = null
    var name: String? = null
    var hostname: String? = null
    var region: String? = null
    var isActive: Boolean? = null
    var loadPercent: Int? = null
    var exitCountry: String? = null
     // Bit 6 stands for exitCountry, the seventh parameter; all bits start set, meaning every
     // optional parameter takes its default until read.
     var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
        // A key present with JSON null fails here with unexpectedNull, while a key that never
        // appears is caught after endObject by missingProperty.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        2 -> hostname = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("hostname",
            "hostname", reader)
        3 -> region = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("region",
            "region", reader)
        4 -> isActive = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isActive",
            "isActive", reader)
        5 -> loadPercent = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("loadPercent",
            "loadPercent", reader)
        6 -> {
          exitCountry = nullableStringAdapter.fromJson(reader)
          // Clears bit 6 (-1 without 0x40), marking exitCountry as supplied; an explicit JSON null
          // still clears it, so the value stays null instead of taking the default.
          mask0 = 0xffffffbf.toInt()
        }
      }
    }
    reader.endObject()
    // Example: with exitCountry in the input the mask is 0xffffffbf and the plain constructor
    // runs; without it the mask stays -1 and the defaults branch fills it in.
    if (mask0 == 0xffffffbf.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ServerResponse(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        hostname = hostname ?: throw Util.missingProperty("hostname", "hostname", reader),
        region = region ?: throw Util.missingProperty("region", "region", reader),
        isActive = isActive ?: throw Util.missingProperty("isActive", "isActive", reader),
        loadPercent = loadPercent ?: throw Util.missingProperty("loadPercent", "loadPercent",
            reader),
        exitCountry = exitCountry
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor (lazily looked up)
      @Suppress("UNCHECKED_CAST")
      val localConstructor = this.constructorRef ?:
          ServerResponse::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, String::class.java, Boolean::class.javaPrimitiveType,
          Int::class.javaPrimitiveType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the types given to getDeclaredConstructor, then the mask and a null
      // marker; the exitCountry argument is ignored whenever bit 6 is set.
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          hostname ?: throw Util.missingProperty("hostname", "hostname", reader),
          region ?: throw Util.missingProperty("region", "region", reader),
          isActive ?: throw Util.missingProperty("isActive", "isActive", reader),
          loadPercent ?: throw Util.missingProperty("loadPercent", "loadPercent", reader),
          exitCountry,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: ServerResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("name")
    stringAdapter.toJson(writer, value_.name)
    writer.name("hostname")
    stringAdapter.toJson(writer, value_.hostname)
    writer.name("region")
    stringAdapter.toJson(writer, value_.region)
    writer.name("isActive")
    booleanAdapter.toJson(writer, value_.isActive)
    writer.name("loadPercent")
    intAdapter.toJson(writer, value_.loadPercent)
    writer.name("exitCountry")
    nullableStringAdapter.toJson(writer, value_.exitCountry)
    writer.endObject()
  }
}
