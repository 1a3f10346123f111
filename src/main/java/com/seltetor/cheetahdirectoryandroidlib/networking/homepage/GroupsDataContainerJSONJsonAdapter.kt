/*
 * Converts between a GroupsDataContainerJSON and a JSON object with the keys "api_ver" and
 * "groupData", and both keys must be present and non-null. The options table fixes the key order
 * that selectName's indexes refer to. Each key is handed to its own delegate adapter, obtained
 * from the Moshi instance at construction. fromJson collects values into local nullables while it
 * scans the object and builds the result only after endObject, so the keys may come in any order.
 * toJson always writes both keys in a fixed order.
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
 * GroupsDataContainerJSON::apiVer -> "api_ver"
 * GroupsDataContainerJSON::groups -> "groupData"
 * ```
 */
internal class GroupsDataContainerJSONJsonAdapter(
        moshi: Moshi
) : JsonAdapter<GroupsDataContainerJSON>() {
    /**
     * Index 0 is "api_ver" and index 1 is "groupData", and the when branches in fromJson depend on
     * this order, so reordering here must be mirrored there.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("api_ver", "groupData")

    private val apiVerAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "apiVer")

    private val groupsAdapter: JsonAdapter<List<GroupDataJSON>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, GroupDataJSON::class.java),
            emptySet(), "groups")

    override fun toString(): String = "GeneratedJsonAdapter(GroupsDataContainerJSON)"

    override fun fromJson(reader: JsonReader): GroupsDataContainerJSON {
        var apiVer: Int? = null
        var groups: List<GroupDataJSON>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A JSON null for this key fails at once with unexpectedNull, whereas an absent
                // key only fails after the loop, with missingProperty.
                0 -> apiVer = apiVerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("apiVer",
                        "api_ver", reader)
                1 -> groups = groupsAdapter.fromJson(reader)
                        ?: throw Util.unexpectedNull("groups", "groupData", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // Both the name and its whole value, including any nested object or array, are
                    // consumed so that the next hasNext sees the following key.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If a key appears twice, the last value read wins, because each match overwrites the
        // local.
        return GroupsDataContainerJSON(
                apiVer = apiVer ?: throw Util.missingProperty("apiVer", "api_ver", reader),
                groups = groups ?: throw Util.missingProperty("groups", "groupData", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: GroupsDataContainerJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_ver")
        apiVerAdapter.toJson(writer, value_.apiVer)
        writer.name("groupData")
        groupsAdapter.toJson(writer, value_.groups)
        writer.endObject()
    }
}
