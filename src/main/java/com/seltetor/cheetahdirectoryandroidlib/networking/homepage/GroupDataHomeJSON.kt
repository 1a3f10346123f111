/*
 * Holds the home layout's tile list and the ids of the tiles shown at top level.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GroupDataHomeJSON(
    @field:Json(name = "items") val tileItems: List<TileDataJSON>,
    @field:Json(name = "topLevelIds") val topLevelTileIds: List<Int>
)
