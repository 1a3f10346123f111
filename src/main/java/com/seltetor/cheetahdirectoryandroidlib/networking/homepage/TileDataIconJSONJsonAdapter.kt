/*
 * Converts a TileDataIconJSON to and from a JSON object whose keys differ from the Kotlin property
 * names; for example, "fa_name" maps to iconFAName. One string adapter reads and writes all four
 * optional fields. fromJson keeps the last value seen for each key, skips unknown keys and never
 * fails on a missing one. toJson writes all four keys in the same order as the options table.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```kotlin
 * TileDataIconJSON::iconFAName -> "fa_name"
 * ```
 */
internal class TileDataIconJSONJsonAdapter(
        moshi: Moshi
) : JsonAdapter<TileDataIconJSON>() {
    /**
     * Index 0 "fa_name" sets iconFAName, 1 "name" sets iconName, 2 "url" sets iconUrl and 3
     * "color_on_hover" sets iconColorOnHover.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("fa_name", "name", "url",
            "color_on_hover")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "iconFAName")

    override fun toString(): String = "GeneratedJsonAdapter(TileDataIconJSON)"

    override fun fromJson(reader: JsonReader): TileDataIconJSON {
        var iconFAName: String? = null
        var iconName: String? = null
        var iconUrl: String? = null
        var iconColorOnHover: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> iconFAName = stringAdapter.fromJson(reader)
                1 -> iconName = stringAdapter.fromJson(reader)
                2 -> iconUrl = stringAdapter.fromJson(reader)
                3 -> iconColorOnHover = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TileDataIconJSON(
                iconFAName = iconFAName,
                iconName = iconName,
                iconUrl = iconUrl,
                iconColorOnHover = iconColorOnHover
        )
    }

    /**
     * Every key is written even when its value is null, so the output object always has four keys.
     */
    override fun toJson(writer: JsonWriter, value_: TileDataIconJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("fa_name")
        stringAdapter.toJson(writer, value_.iconFAName)
        writer.name("name")
        stringAdapter.toJson(writer, value_.iconName)
        writer.name("url")
        stringAdapter.toJson(writer, value_.iconUrl)
        writer.name("color_on_hover")
        stringAdapter.toJson(writer, value_.iconColorOnHover)
        writer.endObject()
    }
}
