/*
 * Holds one group: the JSON key id mapped to extGroupId, a name, an optional greeting and
 * background URL, its alerts and its home layout.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupDataJSON(
    @field:Json(name = "id") val extGroupId: String,
    @field:Json(name = "name") val name: String,
    @field:Json(name = "greeting") val greeting: String?,
    @field:Json(name = "bgHomeUrl") val bgHomeUrl: String?,
    @field:Json(name = "alerts") val alerts: List<AlertDataJSON>,
    @field:Json(name = "home") val home: GroupDataHomeJSON
)
