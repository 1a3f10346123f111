/*
 * Stores one home-page alert as a Realm object, built from the alert JSON by the secondary
 * constructor. That constructor fills in defaults for missing JSON parts. parseDate turns the UTC
 * strings into Dates, and alertSubtype exposes the stored subtype string as an enum.
 */
package com.seltetor.cheetahdirectoryandroidlib.realmdata

import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.AlertDataJSON
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A home-page alert of one group: "slider" alerts show in the home page's pager, "popup" alerts
 * are shown one at a time by AlertManager. Dates come as UTC "yyyy-MM-dd HH:mm:ss"; an alert
 * without an end date does not expire.
 */
open class AlertRM(
    @PrimaryKey var pk: String = "",
    var id: String = "",
    var groupId: Long = -1,
    var extGroupId: String = "",
    var title: String = "",
    var desc: String? = null,
    var startDate: Date? = null,
    var endDate: Date? = null,
    var alertTypeStr: String = "",
    private var alertSubtypeStr: String? = null,
    var interval: Long = 0,
    var agreeButtonTxt: String? = null,
    var snoozeButtonTxt: String? = null,
    var url: String? = null,
    var iconFAName: String? = null
) : RealmObject() {

    constructor(json: AlertDataJSON, groupId: Long, extGroupId: String) : this() {
        id = json.id
        this.groupId = groupId
        this.extGroupId = extGroupId
        // The key combines the group and the alert id, so the same alert id in two groups gives
        // two rows: groupId 12, extGroupId "g7" and id "42" give "12_g7_42".
        pk = groupId.toString() + "_" + extGroupId + "_" + id
        title = json.title
        desc = json.description
        // A missing or unreadable start date counts from now. A missing end date becomes the
        // latest possible Date, so that end is never reached.
        startDate = parseDate(json.startDateStr) ?: Date()
        endDate = parseDate(json.endDateStr) ?: Date(Long.MAX_VALUE)
        alertTypeStr = json.config?.alertType ?: ""
        alertSubtypeStr = json.config?.alertSubType
        // A non-numeric or absent interval becomes 0.
        interval = json.config?.alertInterval?.toLongOrNull() ?: 0L
        agreeButtonTxt = json.config?.agreeButtonTxt
        snoozeButtonTxt = json.config?.snoozeButtonTxt
        url = json.action?.url
        iconFAName = json.icon?.iconFAName
    }

    /**
     * Matches the stored string to an enum name exactly. An unknown or null string gives null, and
     * setting null clears the string.
     */
    var alertSubtype: AlertSubtype?
        get() = AlertSubtype.values().find { it.name == alertSubtypeStr }
        set(value) {
            alertSubtypeStr = value?.name
        }

    private fun parseDate(str: String?): Date? {
        if (str.isNullOrEmpty()) return null
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        // Any parse failure yields null, which the constructor replaces with its defaults.
        return try {
            format.parse(str)
        } catch (e: Exception) {
            null
        }
    }
}
