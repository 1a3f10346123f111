/*
 * Syncs calendar applications by supplying the application selection and ListMode.Calendar to
 * AppSubItemSyncer, and records the last check-in and calendar sync time whenever any are found.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import app.directory2.AppListManager
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.orhanobut.logger.Logger
import java.util.Date

class CalendarSyncer(context: Context, extras: Bundle) : AppSubItemSyncer(context, extras) {
    private val syncState = PreferencesManager()
    override val syncType: AppListManager.ListMode = AppListManager.ListMode.Calendar

    /**
     * Null ids load every calendar application, otherwise only those ids; the sync time is stamped
     * only for a non-empty list.
     */
    override fun loadApplications(applicationIds: LongArray?): List<RApplication> {
        val applications = if (applicationIds == null) {
            AppDatabase.shared().applicationModel().loadCalendarApplications()
        } else {
            AppDatabase.shared().applicationModel().loadCalendarApplicationsByIds(applicationIds)
        }
        if (applications.isNotEmpty()) {
            syncState.lastCheckinAndCalendarSyncTime = Date()
        }
        Logger.d("Found %d Calendar applications", applications.size)
        return applications
    }

    /**
     * Exceptions from runSync are logged and swallowed, so this always returns true.
     */
    fun syncCalendar(): Boolean {
        try {
            Logger.d("doCalendarSync()")
            runSync(getExtras())
        } catch (ex: Exception) {
            Logger.e(ex, "in doCalendarSync()")
        }
        return true
    }
}
