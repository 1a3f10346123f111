/*
 * Converts a TileDataActionSubmenuJSON to and from a JSON object whose only known key is "idList".
 * fromJson reads that key through a list-of-Integer adapter and skips any other key. When the key
 * is absent, the returned object's list is null. toJson always writes "idList", even when the list
 * is null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * ```kotlin
 * TileDataActionSubmenuJSON::idList -> "idList"
 * ```
 */
internal class TileDataActionSubmenuJSONJsonAdapter(
        moshi: Moshi
) : JsonAdapter<TileDataActionSubmenuJSON>() {
    private val options: JsonReader.Options = JsonReader.Options.of("idList")

    private val idListAdapter: JsonAdapter<List<Int>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType),
            emptySet(), "idList")

    override fun toString(): String = "GeneratedJsonAdapter(TileDataActionSubmenuJSON)"

    override fun fromJson(reader: JsonReader): TileDataActionSubmenuJSON {
        var idList: List<Int>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // With a single option, index 0 is always "idList". There is no null check, so an
                // absent key and a JSON null give the same result.
                0 -> idList = idListAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TileDataActionSubmenuJSON(idList = idList)
    }

    override fun toJson(writer: JsonWriter, value_: TileDataActionSubmenuJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("idList")
        idListAdapter.toJson(writer, value_.idList)
        writer.endObject()
    }
}
