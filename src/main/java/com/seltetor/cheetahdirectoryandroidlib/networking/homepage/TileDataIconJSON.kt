/*
 * Holds an icon's description decoded from JSON as optional strings for the fa_name, name, url and
 * color_on_hover keys, each renamed to an icon-prefixed Kotlin property.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class TileDataIconJSON(
        @Json(name = "fa_name")
        val iconFAName: String?,
        @Json(name = "name")
        val iconName: String?,
        @Json(name = "url")
        val iconUrl: String?,
        @Json(name = "color_on_hover")
        val iconColorOnHover: String?
)
