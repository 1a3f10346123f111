/*
 * Wraps a response made of an api_ver integer, exposed as apiVersion, and a required list of user
 * groups.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserDataContainerJSON(
        @field:Json(name="api_ver") val apiVersion: Int,
        @field:Json(name="groupData") val groupData: List<UserGroupDataJSON>) {
}
