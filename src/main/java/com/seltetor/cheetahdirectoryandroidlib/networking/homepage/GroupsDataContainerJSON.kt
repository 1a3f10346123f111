/*
 * Holds an api_ver number and the group list read from the groupData key.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupsDataContainerJSON(
    @field:Json(name = "api_ver") val apiVer: Int,
    @field:Json(name = "groupData") val groups: List<GroupDataJSON>)
