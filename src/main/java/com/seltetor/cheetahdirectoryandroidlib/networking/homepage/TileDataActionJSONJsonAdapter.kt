/*
 * Maps a TileDataActionJSON to and from a JSON object with the keys "url", "browserType", "view"
 * and "submenu". All four fields are optional, so fromJson never throws for a missing key. It
 * fills locals from whichever keys appear, skips unknown ones and builds the object after
 * endObject. The three string fields share one string adapter, while the nested object goes to the
 * adapter for TileDataActionSubmenuJSON. toJson always writes all four keys in a fixed order.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * ```kotlin
 * TileDataActionJSON::url -> "url"
 * TileDataActionJSON::browserType -> "browserType"
 * TileDataActionJSON::view -> "view"
 * TileDataActionJSON::submenu -> "submenu"
 * ```
 */
internal class TileDataActionJSONJsonAdapter(
        moshi: Moshi
) : JsonAdapter<TileDataActionJSON>() {
    /**
     * Indexes 0 to 3 select url, browserType, view and submenu in fromJson, so adding a key means
     * extending both this list and the when.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("url", "browserType", "view",
            "submenu")

    /**
     * One string adapter serves url, browserType and view alike, since they share the same type
     * and annotations.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "url")

    private val submenuAdapter: JsonAdapter<TileDataActionSubmenuJSON> =
            moshi.adapter(TileDataActionSubmenuJSON::class.java, emptySet(), "submenu")

    override fun toString(): String = "GeneratedJsonAdapter(TileDataActionJSON)"

    override fun fromJson(reader: JsonReader): TileDataActionJSON {
        var url: String? = null
        var browserType: String? = null
        var view: String? = null
        var submenu: TileDataActionSubmenuJSON? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> url = stringAdapter.fromJson(reader)
                1 -> browserType = stringAdapter.fromJson(reader)
                2 -> view = stringAdapter.fromJson(reader)
                // The whole nested object is read here by the submenu adapter, which applies its
                // own key handling to it.
                3 -> submenu = submenuAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return TileDataActionJSON(
                url = url,
                browserType = browserType,
                view = view,
                submenu = submenu
        )
    }

    override fun toJson(writer: JsonWriter, value_: TileDataActionJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, value_.url)
        writer.name("browserType")
        stringAdapter.toJson(writer, value_.browserType)
        writer.name("view")
        stringAdapter.toJson(writer, value_.view)
        writer.name("submenu")
        submenuAdapter.toJson(writer, value_.submenu)
        writer.endObject()
    }
}
