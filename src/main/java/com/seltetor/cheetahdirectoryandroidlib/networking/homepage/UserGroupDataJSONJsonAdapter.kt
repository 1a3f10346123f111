/*
 * Reads and writes UserGroupDataJSON field by field, using adapters that Moshi supplies at
 * construction; the List types are built through Types.newParameterizedType. fromJson collects
 * values into local nullables while it scans the object and builds the group after endObject. One
 * String adapter handles both id and name, so four adapters serve five fields. id, name and alerts
 * must be present and non-null, while homeItemIds and homeItemIdsStr pass through as found, null
 * included.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class UserGroupDataJSONJsonAdapter(moshi: Moshi) : JsonAdapter<UserGroupDataJSON>() {
    /**
     * The indices 0 to 4 that selectName returns follow this order, so the when branches in
     * fromJson depend on it.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "homeItemIds",
            "homeItemIdsStr", "alerts")
    private val extGroupIdAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
            emptySet(), "extGroupId")
    private val homeItemIdsAdapter: JsonAdapter<List<HomeItemJSON>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java, HomeItemJSON::class.java),
            emptySet(), "homeItemIds")
    private val homeItemIdsStrAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "homeItemIdsStr")
    private val alertsAdapter: JsonAdapter<List<AlertDataJSON>> =
            moshi.adapter(Types.newParameterizedType(List::class.java, AlertDataJSON::class.java),
            emptySet(), "alerts")

    override fun fromJson(reader: JsonReader): UserGroupDataJSON {
        var extGroupId: String? = null
        var name: String? = null
        var homeItemIds: List<HomeItemJSON>? = null
        var homeItemIdsStr: String? = null
        var alerts: List<AlertDataJSON>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // The JSON key id fills extGroupId, and unexpectedNull reports both names,
                // extGroupId and id.
                0 -> extGroupId = extGroupIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("extGroupId",
                        "id", reader)
                // name reuses extGroupIdAdapter, which works because both fields are plain
                // Strings.
                1 -> name = extGroupIdAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                // There is no null check here: an explicit null and a missing key both leave
                // homeItemIds null.
                2 -> homeItemIds = homeItemIdsAdapter.fromJson(reader)
                3 -> homeItemIdsStr = homeItemIdsStrAdapter.fromJson(reader)
                4 -> alerts = alertsAdapter.fromJson(reader) ?: throw Util.unexpectedNull("alerts",
                        "alerts", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required key that never appeared throws missingProperty. The checks run in argument
        // order (extGroupId, name, alerts), so if both name and alerts are missing, only name is
        // reported.
        return UserGroupDataJSON(
                extGroupId = extGroupId ?: throw Util.missingProperty("extGroupId", "id", reader),
                name = name ?: throw Util.missingProperty("name", "name", reader),
                homeItemIds = homeItemIds,
                homeItemIdsStr = homeItemIdsStr,
                alerts = alerts ?: throw Util.missingProperty("alerts", "alerts", reader))
    }

    override fun toJson(writer: JsonWriter, value_: UserGroupDataJSON?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        extGroupIdAdapter.toJson(writer, value_.extGroupId)
        writer.name("name")
        extGroupIdAdapter.toJson(writer, value_.name)
        writer.name("homeItemIds")
        homeItemIdsAdapter.toJson(writer, value_.homeItemIds)
        writer.name("homeItemIdsStr")
        homeItemIdsStrAdapter.toJson(writer, value_.homeItemIdsStr)
        writer.name("alerts")
        alertsAdapter.toJson(writer, value_.alerts)
        writer.endObject()
    }

    /**
     * Capacity 39 matches the length of GeneratedJsonAdapter(UserGroupDataJSON): 21 + 17 + 1.
     */
    override fun toString(): String = buildString(39) {
        append("GeneratedJsonAdapter(").append("UserGroupDataJSON").append(')') }
}
