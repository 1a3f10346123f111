/*
 * Reads and writes AlertDataConfigJSON as a JSON object whose keys differ from the property names:
 * for example, "ok_button" fills agreeButtonTxt and "dis_button" fills snoozeButtonTxt. fromJson
 * collects each known key into a local and skips unknown ones. It then calls the constructor
 * directly, since no property has a default. A repeated key keeps its last value.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class AlertDataConfigJSONJsonAdapter(
  moshi: Moshi
) : JsonAdapter<AlertDataConfigJSON>() {
  private val options: JsonReader.Options = JsonReader.Options.of("ok_button", "dis_button",
      "type", "subtype", "interval")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "agreeButtonTxt")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "alertType")

  /**
   * Capacity 41 is the exact length: 21 characters for "GeneratedJsonAdapter(", 19 for the class
   * name and 1 for ")".
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("AlertDataConfigJSON").append(')') }

  override fun fromJson(reader: JsonReader): AlertDataConfigJSON {
    var agreeButtonTxt: String? = null
    var snoozeButtonTxt: String? = null
    var alertType: String? = null
    var alertSubType: String? = null
    var alertInterval: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> agreeButtonTxt = nullableStringAdapter.fromJson(reader)
        1 -> snoozeButtonTxt = nullableStringAdapter.fromJson(reader)
        // A JSON null for "type" fails here at once with a JsonDataException, before the
        // missing-property check below is reached.
        2 -> alertType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alertType",
            "type", reader)
        3 -> alertSubType = nullableStringAdapter.fromJson(reader)
        4 -> alertInterval = nullableStringAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return AlertDataConfigJSON(
      agreeButtonTxt = agreeButtonTxt,
      snoozeButtonTxt = snoozeButtonTxt,
      alertType = alertType ?: throw Util.missingProperty("alertType", "type", reader),
      alertSubType = alertSubType,
      alertInterval = alertInterval
    )
  }

  /**
   * Writes all five keys in a fixed order; null values are kept or dropped according to the
   * writer's serializeNulls setting.
   */
  override fun toJson(writer: JsonWriter, value_: AlertDataConfigJSON?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("ok_button")
    nullableStringAdapter.toJson(writer, value_.agreeButtonTxt)
    writer.name("dis_button")
    nullableStringAdapter.toJson(writer, value_.snoozeButtonTxt)
    writer.name("type")
    stringAdapter.toJson(writer, value_.alertType)
    writer.name("subtype")
    nullableStringAdapter.toJson(writer, value_.alertSubType)
    writer.name("interval")
    nullableStringAdapter.toJson(writer, value_.alertInterval)
    writer.endObject()
  }
}
