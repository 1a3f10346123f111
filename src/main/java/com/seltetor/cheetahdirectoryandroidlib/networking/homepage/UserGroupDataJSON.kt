/*
 * Describes one user group. The id (exposed as extGroupId), the name and the alerts are required,
 * while homeItemIds and homeItemIdsStr may be absent or null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserGroupDataJSON(
    @field:Json(name="id") val extGroupId: String,
    @field:Json(name="name") val name: String,
    @field:Json(name="homeItemIds") val homeItemIds: List<HomeItemJSON>?,
    @field:Json(name="homeItemIdsStr") val homeItemIdsStr: String?,
    @field:Json(name="alerts") val alerts: List<AlertDataJSON>
){


}
