package com.seltetor.cheetahdirectoryandroidlib.realmdata

import io.realm.RealmObject

/**
 * When a popup alert may show again: not before [lastSnoozedTime] + the alert's interval, and
 * never once [agreed].
 */
open class AlertScheduleRM(
    var alert: AlertRM? = null,
    var agreed: Boolean = false,
    var showed: Boolean = false,
    var lastSnoozedTime: Long = 0L
) : RealmObject()
