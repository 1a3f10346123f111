/*
 * Converts AlertDataActionJSON to and from a JSON object with a single "url" key through Moshi.
 * fromJson reads "url" with a String adapter and skips any other name. It then builds the result
 * through the primary constructor, or, when "url" never appeared, through the Kotlin defaults
 * constructor, which it finds by reflection and caches in constructorRef.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class AlertDataActionJSONJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AlertDataActionJSON>() {
  private val options: JsonReader.Options = JsonReader.Options.of("url")

  private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "url")

  /**
   * Volatile so a constructor found on one thread is seen by other threads; a race only repeats
   * the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<AlertDataActionJSON>? = null

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AlertDataActionJSON").append(')') }

  override fun fromJson(reader: JsonReader): AlertDataActionJSON {
    var url: String? = null
    // Bit 0 is cleared once "url" has been read; a set bit selects the default value
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          url = stringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The mask equals -2 only when bit 0 was cleared, meaning "url" was present, even if its value
    // was JSON null.
    if (mask0 == 0xfffffffe.toInt()) {
      return AlertDataActionJSON(
        url = url
      )
    }
    var constructorRef = this.constructorRef
    if (constructorRef == null) {
      constructorRef =
          AlertDataActionJSON::class.java.getDeclaredConstructor(String::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      this.constructorRef = constructorRef
    }
    // A mask of -1 leaves bit 0 set, so this constructor uses url's default value.
    return constructorRef.newInstance(
        url,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: AlertDataActionJSON?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("url")
    stringAdapter.toJson(writer, value_.url)
    writer.endObject()
  }
}
