/*
 * Downloads and stores list data for a set of applications; subclasses choose the applications and
 * can override how one entry is synced. runSync builds an AppListManager from the extras'
 * application ids through loadApplications. It syncs every collected entry once, waits two
 * seconds, then retries the failures with error reporting turned on. syncEntry fetches an entry's
 * AppSubItem list, sorts it, resolves posting info into cachedEntries and saves it, and runSync
 * finally passes any cached recruits to AppUtils.refreshRecruits.
 */
package app.sync

import android.content.Context
import android.os.Bundle
import android.util.Log
import app.core.AnalyticsTracker
import app.core.AppUtils
import app.core.CrashReporter
import app.core.DebugLog
import app.directory2.AppEntry
import app.directory2.AppListManager
import app.directory2.NameComparator
import app.helpers.DirectoryFacade
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Recruit
import com.seltetor.cheetahdirectoryandroidlib.feed.HashRequestException
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.BaseOutsideParserManager
import com.seltetor.cheetahdirectoryandroidlib.sync.parsers.managers.ListParserManager
import com.google.gson.Gson
import com.orhanobut.logger.Logger
import java.util.Collections
import app.hash.HashParamsBuilder
import app.parser.ParserConfig

abstract class AppSubItemSyncer(private val context: Context, private val extras: Bundle) {
    /**
     * Filled through AppListManager.resolvePostingInfo in syncEntry and read by runSync at the
     * end; nothing here clears it, so it carries over between runSync calls on one instance.
     */
    private val cachedEntries: MutableMap<Long, Map<String, Recruit>> = HashMap()
    protected var finished: Boolean = false
    /**
     * Created lazily on the first retry, so it stays null when every entry succeeds on the first
     * pass.
     */
    private var failedIds: ArrayList<String>? = null
    private var sortComparator: Comparator<AppSubItem>? = null
    private var dataChanged: Boolean = false
    private var noEntries: Boolean = false
    private var retryFailed: Boolean = false
    protected val myContactId: Long?
    protected val token: String?

    protected abstract fun loadApplications(applicationIds: LongArray?): List<RApplication>
    abstract val syncType: AppListManager.ListMode

    init {
        // Bundle.getLong returns a primitive, so an absent extra gives -1 here rather than null.
        myContactId = extras.getLong("myContactId", -1)
        token = extras.getString("token", null)
    }

    fun getExtras(): Bundle {
        return extras
    }

    /**
     * When the "appIds" extra is absent, Gson yields null ids, and the shown subclasses then load
     * every application of their kind.
     */
    private fun createConsumer(extras: Bundle): AppListManager {
        val applicationIdsJson = extras.getString("appIds")
        val ids = Gson().fromJson(applicationIdsJson, LongArray::class.java)
        val applications = loadApplications(ids)
        val consumer = AppListManager()
        consumer.setApplications(applications, syncType, buildRequestParams(extras))
        consumer.setGroupId(myContactId)
        consumer.markAllVisible()
        return consumer
    }

    @Suppress("UNUSED_PARAMETER")
    protected open fun buildRequestParams(extras: Bundle?): Map<String, String>? {
        return null
    }

    /**
     * Always logs locally, using the exception class name when there is no message; only when
     * reportError is set is the error sent to AnalyticsTracker, tagged with the entry's label,
     * group id and application id.
     */
    protected fun logError(exception: Exception, entry: AppEntry, reportError: Boolean) {
        var em = exception.message
        Logger.e(exception, "logError")
        if (em == null) em = "Unknown exception [${exception.javaClass.name}]"
        Log.e(logTag, em)
        if (reportError) {
            val label = entry.label
            val groupId = entry.application.groupID
            val appId = entry.applicationId
            AnalyticsTracker.logError(logTag, "$em [uid:$label : gid:$groupId : apid$appId]", exception)
        }
    }

    /**
     * Blocks the calling thread, including a two-second sleep before retries; the status flags are
     * reset here so they describe only this run.
     */
    protected fun runSync(extras: Bundle) {
        val consumer = createConsumer(extras)
        Log.v(logTag, "started consume task")
        finished = false
        retryFailed = false
        dataChanged = false
        val models = consumer.collectItems(false)
        // An empty collection counts as finished, and cachedEntries is not refreshed on this path.
        noEntries = models.isEmpty()
        if (models.isEmpty()) {
            finished = true
            Logger.d("models.size() == 0 for AppSubItemSyncer")
            return
        }
        var failed: ArrayList<AppEntry>? = null
        // The first pass uses secondLoad false, so connection and parsing errors are logged but
        // not reported; the failure list is created only when the first failure occurs.
        models.forEach {
            val success = syncEntry(it, false)
            if (!success) {
                failed ?: run { failed = ArrayList(models.size);  }
                failed!!.add(it)
            }
        }
        if (failed != null) {
            // If the sleep is interrupted, the interrupt flag is restored and the retries start at
            // once.
            try {
                Thread.sleep(2000)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
            }
            // retryFailed becomes true if any retry fails, while every retried entry's URL goes
            // into failedIds whatever its retry result.
            failed!!.forEach {
                val result = syncEntry(it, true)
                if (!result) {
                    retryFailed = true
                }

                failedIds ?: run { failedIds = ArrayList(failed!!.size);  }
                failedIds!!.add(it.viewerXmlUrl)
            }
        }

        if (cachedEntries.isNotEmpty()) {
            AppUtils.refreshRecruits(myContactId, token, cachedEntries)
        }
    }

    /**
     * Entries without a viewer URL or without a top-level group member are hidden and return
     * false; a completed fetch returns true even when fetchList gives null and nothing is stored.
     */
    protected open fun syncEntry(appEntry: AppEntry, secondLoad: Boolean): Boolean {
        if (myContactId == null) return false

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

        val configuration = ParserConfig(groupMember.getExtUserId(), groupMember.getExtGroupId(), appEntry.options)
        configuration.hashParams = HashParamsBuilder(appEntry.application, groupMember.getExtUserId(), groupMember.getExtGroupId(), myContactId, token)
        val parserManager = ListParserManager(configuration, appEntry.application)
        try {
            // Connection and parsing errors are reported only on the second load, but
            // HashRequestException is always reported.
            val result = try {
                parserManager.fetchList(url, AppSubItem::class.java)
            } catch (e: BaseOutsideParserManager.OutsideConnectionException) {
                logError(e, appEntry, secondLoad)
                return false
            }

            result?.let {
                Logger.d("Downloaded count: %d items on first try with fetchList", it.size)
                Collections.sort(it, sortComparator?:NameComparator())
                AppListManager.resolvePostingInfo(myContactId, token, it, appEntry.application, cachedEntries)
                AppListManager.attachData(it, appEntry)
                appEntry.subItems = it
                dataChanged = true
                serializeAppItems(it, appEntry.applicationId, appEntry.viewerXmlUrl)
            }
            // Set by any successful entry, so finished means at least one entry synced or there
            // were none.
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
     * Cancels reminders for the stored sub items before saving the new list; exceptions are logged
     * and sent to CrashReporter but not thrown, so syncEntry still returns true.
     */
    private fun serializeAppItems(subItems: List<AppSubItem>, applicationId: Long?, viewerXMLUrl: String?) {
        applicationId ?: return
        try {
            ReminderUtils.cancelAppSubItemReminders(AppDatabase.shared().appSubItemModel().loadAppSubItems(applicationId))
            DirectoryFacade.saveItems(subItems, applicationId, viewerXMLUrl)
        } catch (e: Exception) {
            Logger.e(e, "in serializeAppitems ")
            CrashReporter.logError("serializeAppitems ", e)
        }
    }

    companion object {
        private val logTag: String? = DebugLog.tagFor(AppSubItemSyncer::class.java)
    }
}
