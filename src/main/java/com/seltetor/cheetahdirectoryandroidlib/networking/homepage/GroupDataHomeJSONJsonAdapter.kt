/*
 * Reads and writes the home object's items and topLevelIds keys as GroupDataHomeJSON through
 * Moshi. Both lists go through delegate adapters built from parameterized List types at
 * construction. fromJson gathers them into locals and builds the object only after the whole JSON
 * object is consumed, and toJson writes both keys in a fixed order.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class GroupDataHomeJSONJsonAdapter(moshi: Moshi) : JsonAdapter<GroupDataHomeJSON>() {
  private val options: JsonReader.Options = JsonReader.Options.of("items", "topLevelIds")

  /**
   * newParameterizedType keeps the element type, so Moshi supplies a list adapter that decodes
   * each element as TileDataJSON.
   */
  private val tileItemsAdapter: JsonAdapter<List<TileDataJSON>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, TileDataJSON::class.java),
      emptySet(),  "tileItems")

  /**
   * Uses the boxed Integer type because a List's element type cannot be the primitive int.
   */
  private val topLevelTileIdsAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
          emptySet(), "topLevelTileIds")

  /**
   * Capacity 39 = 21 + 17 + 1, the exact length of the result.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("GroupDataHomeJSON").append(')') }

  override fun fromJson(reader: JsonReader): GroupDataHomeJSON {
    var tileItems: List<TileDataJSON>? = null
    var topLevelTileIds: List<Int>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Both keys are required: JSON null fails here and absence fails at construction below,
        // while an empty list is accepted.
        0 -> tileItems = tileItemsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tileItems",
            "items", reader)
        1 -> topLevelTileIds = topLevelTileIdsAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "topLevelTileIds", "topLevelIds", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GroupDataHomeJSON(
        tileItems = tileItems ?: throw Util.missingProperty("tileItems", "items", reader),
        topLevelTileIds = topLevelTileIds ?: throw Util.missingProperty("topLevelTileIds",
            "topLevelIds", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value: GroupDataHomeJSON?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("items")
    tileItemsAdapter.toJson(writer, value.tileItems)
    writer.name("topLevelIds")
    topLevelTileIdsAdapter.toJson(writer, value.topLevelTileIds)
    writer.endObject()
  }
}
