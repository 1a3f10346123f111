/*
 * Syncs check-in items for check-in applications, but only when some user's home page tiles
 * include a check-in view. It reuses AppSubItemSyncer.runSync for collecting entries and retrying
 * them. Its own syncEntry fetches CheckInItem lists, replaces the stored rows for the application
 * and reschedules their reminders. Like CalendarSyncer, it stamps the same last check-in and
 * calendar sync time in PreferencesManager when applications are found.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import app.directory2.AppEntry
import app.directory2.AppListManager
import app.permission.core.PreferencesManager
import com.seltetor.cheetahdirectoryandroidlib.dbarch.dao.CheckInItemDao
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.ListParserManager
import com.orhanobut.logger.Logger
import io.realm.Realm
import io.realm.RealmResults
import java.util.Date
import app.hash.HashParamsBuilder
import app.parser.ParserConfig

class CheckInSyncer(context: Context, extras: Bundle) : AppSubItemSyncer(context, extras) {
    /**
     * The default Realm instance is opened on first use.
     */
    val realm: Realm by lazy { Realm.getDefaultInstance() }
    private val syncState = PreferencesManager()
    override val syncType: AppListManager.ListMode = AppListManager.ListMode.CheckIn

    /**
     * Cancels reminders for the check-in items already stored for the application; syncEntry
     * schedules reminders for the new items after inserting them.
     */
    private fun scheduleReminders(dao: CheckInItemDao, applicationId: Long) {
        val items = dao.loadCheckInItems(applicationId)
        ReminderUtils.cancelCheckInReminders(items)
    }

    /**
     * The match on "checkin" or "check-in" is case-sensitive and checks each tile's view, then its
     * submenu items' views; no tiles gives false.
     */
    private fun hasCheckInTile(tiles: RealmResults<TileDataRM>): Boolean {
        for (tile in tiles) {
            val tileView = tile.view
            if (tileView != null && (tileView.contains("checkin") || tileView.contains("check-in"))) {
                return true
            }
            if (tile.submenuItems != null && tile.submenuItems.isNotEmpty()) {
                for (sub in tile.submenuItems) {
                    val subView = sub.view
                    if (subView != null && (subView.contains("checkin") || subView.contains("check-in"))) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Stamps each parsed item with its application's id and type name before insertion; null input
     * does nothing.
     */
    private fun applyApplicationInfo(items: List<CheckInItem>?, application: RApplication) {
        if (items == null) return
        for (item in items) {
            item.applicationId = application.applicationId
            item.application_type = application.applicationType.typeName
        }
    }

    /**
     * Opens its own Realm instance, closed by use, and stops at the first user whose home tiles
     * show a check-in view.
     */
    override fun loadApplications(applicationIds: LongArray?): List<RApplication> {
        var checkInFound = false
        Realm.getDefaultInstance().use { localRealm ->
            val userQuery = localRealm.where(UserDataRM::class.java)
            for (user2 in userQuery.findAll()) {
                val homeTiles = user2.homeItems.where().findAll()
                if (hasCheckInTile(homeTiles)) {
                    checkInFound = true
                    break
                }
            }
        }

        // With no check-in tile the database is never queried and the consumer gets an empty
        // application list.
        if (!checkInFound) {
            Logger.d("No checkin in HomePage tiles.")
            return listOf()
        }

        val list = if (applicationIds == null) {
            AppDatabase.shared().applicationModel().loadCheckInApplications()
        } else {
            AppDatabase.shared().applicationModel().loadCheckInApplicationsByIds(applicationIds)
        }
        Logger.d("Found %d Check-In applications", list.size)
        if (list.isNotEmpty()) {
            syncState.lastCheckinAndCalendarSyncTime = Date()
        }
        return list
    }

    /**
     * Unlike the base version, this also requires a non-null token and builds ParserConfig without
     * the entry's options.
     */
    override fun syncEntry(appEntry: AppEntry, secondLoad: Boolean): Boolean {
        val myContactId = myContactId ?: return false

        val token = token ?: return false

        val url = appEntry.viewerXmlUrl ?: run {
            appEntry.setHidden(true)
            return false
        }

        val groupMember = AppDatabase.shared().groupMemberModel().getExtUserIdFromTopLevelGroupMember(
            myContactId,
            appEntry.application.groupId
        ) ?: run {
            appEntry.setHidden(true)
            return false
        }

        val config = ParserConfig(groupMember.getExtUserId(), groupMember.getExtGroupId())
        val params = HashParamsBuilder(appEntry.application, groupMember.getExtUserId(), groupMember.getExtGroupId(), myContactId, token)
        config.hashParams = params

        val lpm = ListParserManager(config, appEntry.application)
        try {
            var parsedItems: MutableList<CheckInItem>? = null
            // A connection error returns before any stored rows or reminders are touched.
            try {
                parsedItems = lpm.fetchList(url, CheckInItem::class.java)
            } catch (e: BaseOutsideParserManager.OutsideConnectionException) {
                logError(e, appEntry, secondLoad)
                return false
            }

            val dao = AppDatabase.shared().checkInItemModel()
            // Reminders are cancelled on every completed fetch, and a null or empty result still
            // deletes the application's rows, so an empty response clears its check-ins.
            scheduleReminders(dao, appEntry.application.applicationId)
            if (parsedItems != null && parsedItems.isNotEmpty()) {
                applyApplicationInfo(parsedItems, appEntry.application)
                // Delete then insert replaces the application's rows; reminders are scheduled only
                // for the newly inserted items.
                dao.deleteByApplicationId(appEntry.application.applicationId)
                dao.insert(parsedItems)
                ReminderUtils.scheduleCheckInReminders(parsedItems, myContactId, token)
            } else {
                dao.deleteByApplicationId(appEntry.application.applicationId)
            }

            finished = true
            return true
        } catch (e: BaseOutsideParserManager.OutsideParsingException) {
            logError(e, appEntry, secondLoad)
            return false
        } catch (e: HashRequestException) {
            logError(e, appEntry, true)
            return false
        }
    }

    /**
     * Exceptions that escape runSync, including database errors that syncEntry does not catch, are
     * logged here, and true is always returned.
     */
    fun syncCheckIn(): Boolean {
        try {
            Logger.d("doCheckInSync()")
            runSync(getExtras())
        } catch (ex: Exception) {
            Logger.e(ex, "doCheckInSync()")
        }
        return true
    }
}
