/*
 * Holds an alert action's optional "url" value, which defaults to null when absent.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AlertDataActionJSON(@Json(name="url") val url: String? = null
)
