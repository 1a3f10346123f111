/*
 * Converts alert JSON objects to and from AlertDataJSON with Moshi, using delegate adapters
 * obtained from the Moshi instance at construction; the key body maps to description. fromJson
 * collects fields into locals and uses a bit mask to record whether config and action appeared. It
 * then builds the object with the plain constructor, or with a cached reflective constructor that
 * supplies defaults for whichever of the two is absent.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

class AlertDataJSONJsonAdapter(moshi: Moshi) : JsonAdapter<AlertDataJSON>() {
  /**
   * Each key's index in this list is the value selectName returns, so the when branches in
   * fromJson depend on this order; unknown keys yield -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "title", "body",
      "start_date", "end_date", "config", "action", "icon")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  /**
   * Shared by body, start_date and end_date; the last argument only names the property in error
   * messages.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "description")

  private val configAdapter: JsonAdapter<AlertDataConfigJSON> =
      moshi.adapter(AlertDataConfigJSON::class.java, emptySet(), "config")

  private val actionAdapter: JsonAdapter<AlertDataActionJSON> =
      moshi.adapter(AlertDataActionJSON::class.java, emptySet(), "action")

  private val iconAdapter: JsonAdapter<AlertDataIconJSON?> =
      moshi.adapter(AlertDataIconJSON::class.java, emptySet(), "icon")

  // Cached synthetic constructor that fills in default values for absent properties.
  @Volatile
  private var constructorRef: Constructor<AlertDataJSON>? = null

  /**
   * Capacity 35 is the exact length: 21 characters of GeneratedJsonAdapter( plus 13 of
   * AlertDataJSON plus the closing parenthesis.
   */
  override fun toString(): String = buildString(35) {
      append("GeneratedJsonAdapter(").append("AlertDataJSON").append(')') }

  override fun fromJson(reader: JsonReader): AlertDataJSON {
    // Starts with all bits set; reading config clears bit 5 and reading action clears bit 6, and a
    // bit left set asks the synthetic constructor to use that parameter's default.
    var mask0 = -1
    var id: String? = null
    var title: String? = null
    var description: String? = null
    var startDateStr: String? = null
    var endDateStr: String? = null
    var config: AlertDataConfigJSON? = null
    var action: AlertDataActionJSON? = null
    var icon: AlertDataIconJSON? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A key present with JSON null fails here via unexpectedNull, while a key never seen fails
        // later via missingProperty; a repeated key overwrites the earlier value.
        0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
            reader)
        1 -> title = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("title",
            "title", reader)
        2 -> description = nullableStringAdapter.fromJson(reader)
        3 -> startDateStr = nullableStringAdapter.fromJson(reader)
        4 -> endDateStr = nullableStringAdapter.fromJson(reader)
        5 -> {
          config = configAdapter.fromJson(reader)
          // The bit is cleared even when the value read is JSON null, so null is passed instead of
          // the default.
          mask0 = mask0 and (1 shl 5).inv()
        }
        6 -> {
          action = actionAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 6).inv()
        }
        7 -> icon = iconAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both config and action were present, so no default values are needed.
    if (mask0 == -97) {
      // Both bits cleared gives -1 - 32 - 64 = -97, so every argument is known and the ordinary
      // constructor is called directly.
      return AlertDataJSON(
          id = id ?: throw Util.missingProperty("id", "id", reader),
          title = title ?: throw Util.missingProperty("title", "title", reader),
          description = description,
          startDateStr = startDateStr,
          endDateStr = endDateStr,
          config = config,
          action = action,
          icon = icon
      )
    } else {
      // The synthetic constructor takes the eight properties plus the int mask and a marker; with
      // config missing, for example, the mask is -1 - 64 = -65, bit 5 stays set and config gets
      // its default.
      val localConstructor: Constructor<AlertDataJSON> = this.constructorRef
          ?: AlertDataJSON::class.java.getDeclaredConstructor(String::class.java,
              String::class.java, String::class.java, String::class.java, String::class.java,
              AlertDataConfigJSON::class.java, AlertDataActionJSON::class.java,
              AlertDataIconJSON::class.java, Int::class.javaPrimitiveType,
              Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          description,
          startDateStr,
          endDateStr,
          config,
          action,
          icon,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: AlertDataJSON?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("title")
    stringAdapter.toJson(writer, value.title)
    writer.name("body")
    nullableStringAdapter.toJson(writer, value.description)
    writer.name("start_date")
    nullableStringAdapter.toJson(writer, value.startDateStr)
    writer.name("end_date")
    nullableStringAdapter.toJson(writer, value.endDateStr)
    writer.name("config")
    configAdapter.toJson(writer, value.config)
    writer.name("action")
    actionAdapter.toJson(writer, value.action)
    writer.name("icon")
    iconAdapter.toJson(writer, value.icon)
    writer.endObject()
  }
}
