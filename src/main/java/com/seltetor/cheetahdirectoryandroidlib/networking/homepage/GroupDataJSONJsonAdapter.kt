/*
 * Converts a group JSON object to and from GroupDataJSON with Moshi, decoding the alert list and
 * the home object through their own adapters; the key id maps to extGroupId. fromJson fills locals
 * from whichever keys appear and skips unknown ones. It requires id, name, alerts and home, while
 * greeting and bgHomeUrl may be null or absent. No property is tracked for defaults, so it always
 * calls the constructor directly.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GroupDataJSONJsonAdapter(moshi: Moshi) : JsonAdapter<GroupDataJSON>() {
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "greeting",
      "bgHomeUrl", "alerts", "home")

  /**
   * Shared by id and name, which must be non-null strings; the last argument only names the
   * property in error messages.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "extGroupId")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
          emptySet(), "greeting")

  /**
   * Each list element is decoded by the adapter Moshi returns for AlertDataJSON.
   */
  private val alertsAdapter: JsonAdapter<List<AlertDataJSON>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, AlertDataJSON::class.java),
          emptySet(), "alerts")

  private val homeAdapter: JsonAdapter<GroupDataHomeJSON> = moshi.adapter(
      GroupDataHomeJSON::class.java, emptySet(), "home")

  /**
   * Capacity 35 = 21 + 13 + 1, the exact length of the result.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("GroupDataJSON").append(')') }

  override fun fromJson(reader: JsonReader): GroupDataJSON {
    var extGroupId: String? = null
    var name: String? = null
    var greeting: String? = null
    var bgHomeUrl: String? = null
    var alerts: List<AlertDataJSON>? = null
    var home: GroupDataHomeJSON? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for a required key throws unexpectedNull naming both the property and the
        // JSON key, for example extGroupId and id.
        0 -> extGroupId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extGroupId",
            "id", reader)
        1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name", "name",
            reader)
        // Optional keys stay null when they are absent or null in the JSON.
        2 -> greeting = nullableStringAdapter.fromJson(reader)
        3 -> bgHomeUrl = nullableStringAdapter.fromJson(reader)
        4 -> alerts = alertsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alerts",
            "alerts", reader)
        5 -> home = homeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("home", "home",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Runs after endObject, so a required key that never appeared is reported only once the whole
    // object has been read.
    return GroupDataJSON(
        extGroupId = extGroupId ?: throw Util.missingProperty("extGroupId", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        greeting = greeting,
        bgHomeUrl = bgHomeUrl,
        alerts = alerts ?: throw Util.missingProperty("alerts", "alerts", reader),
        home = home ?: throw Util.missingProperty("home", "home", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: GroupDataJSON?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.extGroupId)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("greeting")
    nullableStringAdapter.toJson(writer, value.greeting)
    writer.name("bgHomeUrl")
    nullableStringAdapter.toJson(writer, value.bgHomeUrl)
    writer.name("alerts")
    alertsAdapter.toJson(writer, value.alerts)
    writer.name("home")
    homeAdapter.toJson(writer, value.home)
    writer.endObject()
  }
}
