/*
 * Holds an alert's button texts, type, subtype and interval as strings; only "type" is required,
 * the rest may be absent or null, and none has a default.
 */
package com.seltetor.cheetahdirectoryandroidlib.networking.homepage

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AlertDataConfigJSON(@Json(name="ok_button") val agreeButtonTxt: String?,
                               @Json(name="dis_button") val snoozeButtonTxt: String?,
                               @Json(name="type") val alertType: String,
                               @Json(name="subtype") val alertSubType: String?,
                               @Json(name="interval") val alertInterval: String?)
