package com.seltetor.cheetahdirectoryandroidlib

import android.view.Gravity
import androidx.drawerlayout.widget.DrawerLayout

/**
 * Returns true when the right-hand drawer has no lock applied.
 */
fun DrawerLayout.isDrawerUnlockedOrClosed(): Boolean {
    val lockMode = getDrawerLockMode(Gravity.RIGHT)
    // LOCK_MODE_UNDEFINED means no explicit lock was set, so it counts as unlocked.
    return lockMode == DrawerLayout.LOCK_MODE_UNLOCKED || lockMode == DrawerLayout.LOCK_MODE_UNDEFINED
}
