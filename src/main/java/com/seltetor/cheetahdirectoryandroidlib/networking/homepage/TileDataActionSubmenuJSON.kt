/*
 * Wraps the optional list of integer ids that a submenu action carries in JSON.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TileDataActionSubmenuJSON(
        @Json(name = "idList")
        val idList: List<Int>?
)
