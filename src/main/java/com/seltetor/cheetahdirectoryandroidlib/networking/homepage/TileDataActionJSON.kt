/*
 * Describes a tile action decoded from JSON: optional url, browserType and view strings plus an
 * optional nested submenu object. Every field may be null.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TileDataActionJSON(
        @Json(name = "url")
        val url: String?,
        @Json(name = "browserType")
        val browserType: String?,
        @Json(name = "view")
        val view: String?,
        @Json(name = "submenu")
        val submenu: TileDataActionSubmenuJSON?
)
