/*
 * Reads and writes a HomeItemJSON as a JSON object with the keys "id" and "submenuItemIds". The
 * options table maps each key to a branch index, and each field has its own delegate adapter.
 * fromJson requires "id" but accepts a missing or null "submenuItemIds", leaving that field null,
 * and it skips any key it does not know. toJson writes both keys every time, in that order, even
 * when the list is null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * ```kotlin
 * HomeItemJSON::id -> "id"
 * HomeItemJSON::submenuItemIds -> "submenuItemIds"
 * ```
 */
internal class HomeItemJSONJsonAdapter(
        moshi: Moshi
) : JsonAdapter<HomeItemJSON>() {
    private val options: JsonReader.Options = JsonReader.Options.of("id", "submenuItemIds")

    private val idAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "id")

    /**
     * Int::class.javaObjectType gives the boxed Integer, because a list's element type cannot be
     * the primitive int.
     */
    private val submenuItemIdsAdapter: JsonAdapter<List<Int>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "submenuItemIds")

    override fun toString(): String = "GeneratedJsonAdapter(HomeItemJSON)"

    override fun fromJson(reader: JsonReader): HomeItemJSON {
        var id: Int? = null
        var submenuItemIds: List<Int>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = idAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                // Unlike id, this key has no null check, so a JSON null and an absent key both
                // yield a null list.
                1 -> submenuItemIds = submenuItemIdsAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return HomeItemJSON(
                id = id ?: throw Util.missingProperty("id", "id", reader),
                submenuItemIds = submenuItemIds
        )
    }

    override fun toJson(writer: JsonWriter, value_: HomeItemJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("submenuItemIds")
        submenuItemIdsAdapter.toJson(writer, value_.submenuItemIds)
        writer.endObject()
    }
}
