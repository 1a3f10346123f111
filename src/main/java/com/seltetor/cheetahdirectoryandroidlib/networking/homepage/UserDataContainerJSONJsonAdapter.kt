/*
 * Reads and writes UserDataContainerJSON, mapping the JSON key api_ver to apiVersion and passing
 * groupData to a list adapter that Moshi builds for UserGroupDataJSON elements. fromJson gathers
 * both values while it scans the object and builds the container after endObject. Both values are
 * mandatory, so an explicit null or an absent key throws. toJson writes api_ver and then
 * groupData.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class UserDataContainerJSONJsonAdapter(moshi: Moshi) :
        JsonAdapter<UserDataContainerJSON>() {
    private val options: JsonReader.Options = JsonReader.Options.of("api_ver", "groupData")
    private val apiVersionAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
            emptySet(), "apiVersion")
    /**
     * Types.newParameterizedType builds List<UserGroupDataJSON> as a runtime type, because a class
     * literal alone cannot carry the element type.
     */
    private val groupDataAdapter: JsonAdapter<List<UserGroupDataJSON>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, UserGroupDataJSON::class.java),
            emptySet(), "groupData")

    override fun toString(): String {
        // Capacity 43 equals the length of GeneratedJsonAdapter(UserDataContainerJSON): 21 + 21 +
        // 1.
        return buildString(43) {
            append("GeneratedJsonAdapter(").append("UserDataContainerJSON").append(')') }
    }

    override fun fromJson(reader: JsonReader): UserDataContainerJSON {
        var apiVersion: Int? = null
        var groupData: List<UserGroupDataJSON>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Error messages name both sides: apiVersion is the property and api_ver is the
                // JSON key.
                0 -> apiVersion = apiVersionAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("apiVersion", "api_ver", reader)
                1 -> groupData = groupDataAdapter.fromJson(reader) ?: throw
                        Util.unexpectedNull("groupData", "groupData", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Absent keys throw missingProperty here. Keys that were present but null were already
        // rejected inside the loop.
        return UserDataContainerJSON(
                apiVersion = apiVersion ?: throw Util.missingProperty("apiVersion",
                        "api_ver", reader),
                groupData = groupData ?: throw Util.missingProperty("groupData", "groupData",
                        reader)
                )
    }

    override fun toJson(writer: JsonWriter, value_: UserDataContainerJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("api_ver")
        apiVersionAdapter.toJson(writer, value_.apiVersion)
        writer.name("groupData")
        groupDataAdapter.toJson(writer, value_.groupData)
        writer.endObject()
    }
}
