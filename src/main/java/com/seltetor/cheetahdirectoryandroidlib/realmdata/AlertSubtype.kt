package com.seltetor.cheetahdirectoryandroidlib.realmdata

/**
 * The popup kinds the home-page JSON names in an alert's config "subtype": `nondis` cannot be
 * snoozed, `dis` (or no subtype) can.
 */
enum class AlertSubtype {
    dis, nondis
}
