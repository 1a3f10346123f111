/*
 * Holds one tile as read from JSON: a required integer id plus a title, icon and action that may
 * each be absent or null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TileDataJSON(
    @field:Json(name="id") val  id: Int,
    @field:Json(name="title") val title: String?,
    @field:Json(name="icon") val icon: TileDataIconJSON?,
    @field:Json(name="action") val action: TileDataActionJSON?
){

}
