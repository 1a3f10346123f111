/*
 * Converts TileDataJSON to and from JSON one key at a time, using per-field adapters that Moshi
 * supplies at construction. fromJson scans the object, sends each known key to its adapter and
 * builds the tile after endObject. toJson writes id, title, icon and action in that order. Only id
 * is enforced, so title, icon and action may be missing or null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class TileDataJSONJsonAdapter(moshi: Moshi) : JsonAdapter<TileDataJSON>() {
    /**
     * The order of these keys fixes the indices that selectName returns, so branches 0 to 3 in
     * fromJson must follow this list.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "title",
            "icon", "action")

    private val idAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.java, emptySet(),
            "id")

    private val titleAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
            emptySet(), "title")

    private val iconAdapter: JsonAdapter<TileDataIconJSON> =
            moshi.adapter<TileDataIconJSON>(TileDataIconJSON::class.java, emptySet(), "icon")

    private val actionAdapter: JsonAdapter<TileDataActionJSON> =
            moshi.adapter<TileDataActionJSON>(TileDataActionJSON::class.java, emptySet(), "action")

    override fun fromJson(reader: JsonReader): TileDataJSON {
        var id: Int? = null
        var title: String? = null
        var icon: TileDataIconJSON? = null
        var action: TileDataActionJSON? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns -1 for a key outside options and leaves that key unread, so the
            // -1 branch skips both its name and its value. A repeated key overwrites the earlier
            // value.
            when (reader.selectName(options)) {
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> title = titleAdapter.fromJson(reader)
                2 -> icon = iconAdapter.fromJson(reader)
                3 -> action = actionAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An id key that never appeared throws missingProperty here. An id that appeared as null
        // was already rejected by unexpectedNull inside the loop.
        return TileDataJSON(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                title = title, icon = icon, action = action)
    }

    override fun toJson(writer: JsonWriter, value_: TileDataJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("title")
        titleAdapter.toJson(writer, value_.title)
        writer.name("icon")
        iconAdapter.toJson(writer, value_.icon)
        writer.name("action")
        actionAdapter.toJson(writer, value_.action)
        writer.endObject()
    }

    /**
     * Capacity 34 is the exact length of GeneratedJsonAdapter(TileDataJSON): 21 + 12 + 1.
     */
    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("TileDataJSON").append(')') }
}
