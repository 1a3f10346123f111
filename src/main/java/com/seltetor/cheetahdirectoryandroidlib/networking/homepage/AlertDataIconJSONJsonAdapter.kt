/*
 * Reads and writes AlertDataIconJSON as a JSON object with the keys "fa_name" and "iconUrl", using
 * one nullable String adapter for both. fromJson ignores unknown keys and leaves any missing key
 * null, so an empty object {} yields both fields null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class AlertDataIconJSONJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AlertDataIconJSON>() {
  private val options: JsonReader.Options = JsonReader.Options.of("fa_name", "iconUrl")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "iconFAName")

  /**
   * Capacity 39 is the exact length: 21 characters for "GeneratedJsonAdapter(", 17 for the class
   * name and 1 for ")".
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("AlertDataIconJSON").append(')') }

  override fun fromJson(reader: JsonReader): AlertDataIconJSON {
    var iconFAName: String? = null
    var iconUrl: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> iconFAName = nullableStringAdapter.fromJson(reader)
        1 -> iconUrl = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AlertDataIconJSON(
      iconFAName = iconFAName,
      iconUrl = iconUrl
    )
  }

  /**
   * A null value throws instead of writing JSON null; wrapping the adapter with nullSafe() allows
   * null.
   */
  override fun toJson(writer: JsonWriter, value_: AlertDataIconJSON?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fa_name")
    nullableStringAdapter.toJson(writer, value_.iconFAName)
    writer.name("iconUrl")
    nullableStringAdapter.toJson(writer, value_.iconUrl)
    writer.endObject()
  }
}
