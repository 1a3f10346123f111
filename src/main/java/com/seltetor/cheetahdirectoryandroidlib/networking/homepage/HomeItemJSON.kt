/*
 * Holds one item decoded from JSON: a required integer id and an optional list of integer submenu
 * ids.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class HomeItemJSON(
        @Json(name = "id")
        val id: Int,
        @Json(name = "submenuItemIds")
        val submenuItemIds: List<Int>?
)
