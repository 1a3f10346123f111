/*
 * Schedules and cancels WorkManager one-time jobs that fire reminders for app sub items and
 * check-in items, plus automatic check-in and check-out jobs for end users whose application has
 * the beacon feature enabled. For check-ins the flow runs scheduleCheckInReminders → handleCheckIn
 * → scheduleCheckInNotification, then scheduleCheckInAndOut → scheduleCheckIn and
 * scheduleCheckOut; spot apps go straight to setAlarmForSpotApp. Each job's tag, built from the
 * item name plus its reminder_time_utc, doubles as its unique work name and as the key the cancel
 * methods use, so rescheduling with REPLACE overwrites the pending job. Delays are whole seconds
 * from UTC strings parsed by a CTU formatter, and a negative result means "do not schedule". Every
 * public scheduling and cancelling entry point first returns early when the cached Play Services
 * check fails.
 */
package com.seltetor.cheetahdirectoryandroidlib.reminders

import android.util.Log

import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import validation.BarcodeValidator

import app.core.CheckInAction
import app.core.CrashReporter
import app.core.DebugLog

import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.orhanobut.logger.Logger

import java.text.ParseException
import java.util.Date
import java.util.concurrent.TimeUnit

object ReminderUtils {

    private val TAG = DebugLog.tagFor(ReminderUtils::class.java)
    /**
     * Filled lazily on the first isPlayServicesAvailable call and never reset here, so that first
     * answer holds for the life of the process.
     */
    private var playServicesAvailable: Boolean? = null //Cached result of the Google Play Services check

    /**
     * The number of each type is written into every job's input data under "reminder_type".
     */
    enum class ReminderType(private val typeNum: Int) {
        AppSubItem(0),
        CheckIn(1);

        fun getTypeNum(): Int {
            return typeNum
        }

        companion object {
            fun fromTypeNum(typeNum: Int): ReminderType? {
                // Linear search over all constants; a number with no match, such as 2, yields null
                // rather than throwing.
                return ReminderType.values().find { it.getTypeNum() == typeNum }
            }
        }

        /** The name a reminder type number is logged under. */
        object ReminderTypeLabel {
            /**
             * For example 1 gives "CheckIn", while 7 gives "unknown(7)".
             */
            fun labelFor(typeNum: Int): String = fromTypeNum(typeNum)?.name ?: "unknown($typeNum)"
        }

    }

    @JvmStatic
    fun scheduleCheckInReminders(checkInItems: List<CheckInItem>, myContactId: Long, token: String){
        // Without Play Services the whole batch is skipped and nothing is logged.
        if (!isPlayServicesAvailable()) {
            return
        }
        // One CTU is built per batch and handed down, so every helper for every item parses with
        // the same instance.
        val ctu = CTU()
        for (checkInItem in checkInItems) {
            // Items lacking a reminder time or not flagged by is_end_user() are skipped silently;
            // all further gating happens in handleCheckIn.
            if (checkInItem.reminder_time_utc != null && checkInItem.is_end_user()) {
                handleCheckIn(checkInItem, myContactId, token, ctu)
            }
        }
    }

    @JvmStatic
    fun scheduleSpotAppReminders(spotApps: List<AppSubItem>) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val ctu = CTU()
        for (spotApp in spotApps) {
            // Unlike the check-in path, items without a reminder time are logged here rather than
            // skipped silently.
            if (spotApp.reminder_time_utc != null) {
                setAlarmForSpotApp(spotApp, ctu)
            } else {
                Logger.d("$spotApp doesn't have reminder_time_utc")
            }
        }
    }

    @JvmStatic
    fun cancelAllReminders() {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        // cancelAllWork cancels every unfinished WorkManager job of the app, not only those tagged
        // by this object.
        instance.cancelAllWork()
    }

    @JvmStatic
    fun cancelAppSubItemReminders(appSubItems: List<AppSubItem>) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        for (appSubItem in appSubItems) {
            // The tag is rebuilt from the item's current name and reminder_time_utc, so if either
            // changed since scheduling, the old job is not matched.
            instance.cancelAllWorkByTag(appSubItemTag(appSubItem))
        }
    }

    private fun cancelCheckInOrOutReminder(item: CheckInItem, action: CheckInAction) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        // CheckIn cancels the auto check-in job; any other action value cancels the auto check-out
        // job.
        if (action == CheckInAction.CheckIn) {
            instance.cancelAllWorkByTag(checkInTag(item))
        } else {
            instance.cancelAllWorkByTag(checkOutTag(item))
        }
    }

    @JvmStatic
    fun cancelCheckInReminders(checkInItems: List<CheckInItem>) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        for (checkInItem in checkInItems) {
            // Only the reminder-notification job is cancelled; auto check-in and check-out jobs
            // for the same item use other prefixes and stay queued.
            instance.cancelAllWorkByTag(checkInReminderTag(checkInItem))
        }
    }

    private fun cancelAppSubItemReminder(appSubItem: AppSubItem) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        instance.cancelAllWorkByTag(appSubItemTag(appSubItem))
    }

    private fun cancelCheckInEndUserReminder(item: CheckInItem) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        instance.cancelAllWorkByTag(checkInReminderTag(item))
    }

    @JvmStatic
    fun cancelReminderByTag(name: String, time: String) {
        if (!isPlayServicesAvailable()) {
            return
        }
        val instance = WorkManager.getInstance(DCApplication.instance)
        // The caller must pass the name exactly as the tag builders formed it, including any
        // prefix such as "checkIn_reminder ", for the tag to match.
        instance.cancelAllWorkByTag(buildTag(name,time))
    }

    /**
     * The three check-in prefixes ("AutoCheckIn ", "AutoCheckOut ", "checkIn_reminder ") keep one
     * item's three jobs apart. All of them are keyed on reminder_time_utc, not on the check-in or
     * check-out time.
     */
    private fun checkInTag(checkInItem: CheckInItem): String {
        val name = "AutoCheckIn ${checkInItem.name}"
        return buildTag(name, checkInItem.reminder_time_utc)
    }

    private fun checkOutTag(checkInItem: CheckInItem): String {
        val name = "AutoCheckOut ${checkInItem.name}"
        return buildTag(name, checkInItem.reminder_time_utc)
    }

    /**
     * App sub item tags carry no prefix, so they are just the name and the reminder time.
     */
    private fun appSubItemTag(appSubItem: AppSubItem): String {
        val name = appSubItem.name
        return buildTag(name, appSubItem.reminder_time_utc)
    }

    private fun checkInReminderTag(checkInItem: CheckInItem): String {
        val name = "checkIn_reminder ${checkInItem.name}"
        return buildTag(name, checkInItem.reminder_time_utc)
    }

    private fun buildTag(name: String?, startUtc: String?): String {
        // A null name becomes an empty string before BarcodeValidator.truncate(…, 70), while a
        // null time is interpolated as the text "null"; for example, name "Gym" and time T give
        // "Gym T".
        return "${BarcodeValidator.truncate(name ?: "", 70)} $startUtc"
    }

    /**
     * Returns whole seconds from now until dateStr, or -1 when parsing throws (reported to
     * CrashReporter), the time has passed, or the delay does not fit an Int. For example, a target
     * 90,500 ms ahead gives 90, because the integer division truncates.
     */
    private fun secondsUntil(dateStr: String, ctu: CTU): Int {
        val date = try {
            ctu.yyyy_MM_dd__HHmmss__UTC.parse(dateStr)
        } catch (ex: Exception) {
            CrashReporter.recordThrowable(ex)
            return -1
        }
        val currentMs = System.currentTimeMillis()
        date ?: return -1
        val delayLong = date.time - currentMs
        if (delayLong < 0) {
            return -1
        }
        val delaySeconds = delayLong / 1000
        // The Int limit is what makes the following toInt lossless; larger delays are dropped
        // rather than wrapped.
        if (delaySeconds >= Integer.MAX_VALUE) {
            Log.d(TAG, "Difference bigger than 24*1000 days.  Until then reminders are going to be set again anyway so we ignore it for now")
            return -1
        }
        return delaySeconds.toInt()
    }

    private fun buildCheckInData(checkInItem: CheckInItem, myContactId: Long, token: String, tag: String): Data {
        // launch_auto_checkin set to true is what separates these auto check-in/out payloads from
        // the reminder-notification payload, which omits it and carries title and subtitle
        // instead.
        return Data.Builder()
            .putLong("myContactId", myContactId)
            .putString("token", token)
            .putString("tag", tag)
            .putInt("reminder_type", ReminderType.CheckIn.getTypeNum())
            .putLong("registrationId", checkInItem.registrationId)
            .putLong("applicationId", checkInItem.applicationId)
            .putBoolean("launch_auto_checkin", true)
            .build()
    }

    /**
     * Yields null for a null input or a ParseException; any other exception from parse propagates
     * to the caller.
     */
    private fun parseReminderDate(date: String?, ctu: CTU): Date? {
        return try {
            if (date == null) {
                null
            } else {
                ctu.yyyy_MM_dd__HHmmss__UTC.parse(date)
            }
        } catch (e: ParseException) {
            null
        }
    }

    /**
     * Returns the initial delay for the auto check-in job, or -1 to skip it; an unregistered item
     * also has its pending auto check-in job cancelled.
     */
    private fun checkInDelaySeconds(checkInItem: CheckInItem, ctu: CTU): Int {
        if (!isPlayServicesAvailable()) {
            return -1
        }
        if (!checkInItem.is_registered()) {
            cancelCheckInOrOutReminder(checkInItem, CheckInAction.CheckIn)
            return -1
        }
        // The five-day gate measures the item's reminder date, not its check-in time.
        if (!isCheckInCloseEnough(checkInItem, ctu)) {
            return -1
        }
        val checkInTimeUtc = checkInItem.check_in_time_utc ?: return -1
        val delayUntilRespectiveTimeIdeally: Int = secondsUntil(checkInTimeUtc, ctu)
        // check-in time has passed; fire almost immediately if the check-in window is still open for at least a minute
        if (delayUntilRespectiveTimeIdeally < 0) {
            if (secondsUntil(checkInItem.check_in_end_time_utc, ctu) >= 60) {
                return 1
            }
            return -1
        }

        return delayUntilRespectiveTimeIdeally
    }

    /**
     * Same gates as checkInDelaySeconds, but with no grace period: once check_out_time_utc has
     * passed, -1 is returned and no job is queued.
     */
    private fun checkOutDelaySeconds(checkInItem: CheckInItem, ctu: CTU): Int {
        if (!isPlayServicesAvailable()) {
            return -1
        }
        if (!checkInItem.is_registered()) {
            cancelCheckInOrOutReminder(checkInItem, CheckInAction.CheckOut)
            return -1
        }
        if (!isCheckInCloseEnough(checkInItem, ctu)) {
            return -1
        }
        val checkOutStartUTC = checkInItem.check_out_time_utc
        // Only a ParseException is caught here; the formatted string is built solely for the
        // verbose log.
        val checkOutDate =  try {
            val date = (ctu.yyyy_MM_dd__HHmmss__UTC.parse(checkOutStartUTC)) ?: return -1
            val formattedCheckOutStart = ctu.fullMonthFormatter.format(date)
                .replace("AM", "am")
                .replace("PM", "pm")
            Log.v(TAG, "checkOutStartUTC $checkOutStartUTC")
            Log.v(TAG, "formattedCheckOutStart $formattedCheckOutStart")
            date
        } catch (e: ParseException) {
            return -1
        }
        val delayMillis = checkOutDate.time - System.currentTimeMillis()
        if (delayMillis < 0) {
            return -1
        }
        val delaySeconds = delayMillis / 1000
        // Keeps delaySeconds within Int range before toInt, as secondsUntil does.
        if (delaySeconds >= Integer.MAX_VALUE) {
            Log.d(TAG, "Difference bigger than 24*1000 days.  Until then reminders are going to be set again anyway so we ignore it for now")
            return -1
        }
        return delaySeconds.toInt()
    }


    /**
     * Checks if the reminder is close enough (less than five days away) or not.
     *
     * @param spotApp The spot app to check.
     * @return True if the spot app is close enough, false otherwise.
     */
    private fun isSpotAppCloseEnough(spotApp: AppSubItem?, ctu: CTU): Boolean {
        // A null item counts as not close enough.
        if (spotApp == null) {
            return false
        }

        val reminderDate = parseReminderDate(spotApp.reminder_time_utc, ctu) ?: return false
        val currentTime = System.currentTimeMillis()
        val differenceTime = reminderDate.time - currentTime

        // 432000000 ms is 5 × 24 × 3600 × 1000, i.e. five days. A reminder already in the past
        // gives a negative difference and passes this check; the later past-time test rejects it.
        return differenceTime < 432000000L
    }


    /**
     * Checks if the check-in is close enough (less than five days away) or not.
     *
     * @param checkInItem The check in item.
     * @return True if the check in is close enough, false otherwise.
     */
    private fun isCheckInCloseEnough(checkInItem: CheckInItem?, ctu: CTU): Boolean {
        if (checkInItem == null) {
            return false
        }

        // A missing reminder date fails the gate, so such items get no jobs of any kind.
        val checkInDate =
            checkInItem.getReminderDateInstUTC(ctu.yyyy_MM_dd__HHmmss__UTC) ?: return false
        val currentMs = System.currentTimeMillis()
        val deltaMs = checkInDate.time - currentMs
        return deltaMs < 432000000L
    }

    /**
     * Schedules a notification for the check-in.
     *
     * @param checkInItem checkInNotification for which notification will be scheduled
     * @param myContactId Your contact ID
     * @param token Your authorization token
     * @return true if notification was scheduled, false otherwise.
     */
    private fun scheduleCheckIn(
        checkInItem: CheckInItem,
        ctu: CTU,
        myContactId:Long,
        token:String
    ): Boolean {
        // An item already checked in gets no auto check-in job, but scheduleCheckInAndOut still
        // tries the check-out.
        if (checkInItem.is_checked_in()) {
            return false
        }


        // Check In Job
        val delayUntilRespectiveTimeIdeally: Int = checkInDelaySeconds(checkInItem, ctu)
        // -1 from checkInDelaySeconds covers every skip reason; 0 would be a valid delay.
        if (delayUntilRespectiveTimeIdeally < 0) {
            return false
        }
        val tagCheckIn = checkInTag(checkInItem)

        val reminderData = buildCheckInData(checkInItem, myContactId, token, tagCheckIn)
        // If the worker asks for a retry, the linear backoff waits 10 s, then 20 s, and so on.
        val oneTimeWorkRequestCheckIn: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(MyWorker::class.java)
                .setInputData(reminderData)
                .addTag(tagCheckIn)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10,
                    TimeUnit.SECONDS
                )
                .setInitialDelay(
                    delayUntilRespectiveTimeIdeally.toLong(),
                    TimeUnit.SECONDS
                )
                .build()
        // REPLACE under the tag as the unique name means a repeated scheduling pass swaps the
        // pending job for a fresh one instead of adding a duplicate.
        WorkManager
            .getInstance(DCApplication.instance)
            .enqueueUniqueWork(tagCheckIn, ExistingWorkPolicy.REPLACE, oneTimeWorkRequestCheckIn)
        Log.v(TAG, "Scheduled tag: $tagCheckIn")

        return true
    }

    /**
     * Schedules a notification for the check-out.
     *
     * @param checkInItem  checkInNotification for which notification will be scheduled
     * @param myContactId Your contact ID
     * @param token Your authorization token
     * @return true if notification was scheduled, false otherwise.
     */
    private fun scheduleCheckOut(
        checkInItem: CheckInItem,
        ctu: CTU,
        myContactId:Long,
        token:String
    ): Boolean {
        // Checking out is judged independently of the check-in state, so a check-out job may be
        // queued while the auto check-in is skipped.
        if (checkInItem.is_checked_out()) {
            return false
        }


        // Check Out Job
        val checkOutDelay: Int = checkOutDelaySeconds(checkInItem, ctu)
        if (checkOutDelay  < 0) {
            return false
        }
        val tagCheckOut = checkOutTag(checkInItem)
        val reminderDataCheckOut =
            buildCheckInData(checkInItem, myContactId, token, tagCheckOut)
        // Same backoff and REPLACE rules as the check-in job, differing only in tag and delay.
        val oneTimeWorkRequestCheckOut =
            OneTimeWorkRequest.Builder(MyWorker::class.java)
                .setInputData(reminderDataCheckOut)
                .addTag(tagCheckOut)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10,
                    TimeUnit.SECONDS
                )
                .setInitialDelay(checkOutDelay.toLong(), TimeUnit.SECONDS)
                .build()
        WorkManager
            .getInstance(DCApplication.instance)
            .enqueueUniqueWork(
                tagCheckOut,
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequestCheckOut
            )

        Log.v(TAG, "Scheduled tag: $tagCheckOut")

        return true
    }

    /**
     * Schedules an alarm for the spot app.
     *
     * @param spotApp The spot app to schedule the alarm for.
     * @return True if the alarm was set, false otherwise.
     */
    private fun setAlarmForSpotApp(spotApp: AppSubItem, ctu: CTU): Boolean {
        // These checks repeat those of scheduleSpotAppReminders so that each rejection is logged
        // with its reason.
        if (!isPlayServicesAvailable()) {
            Logger.d("[setAlarm] Google Play Services NOT Available while trying to setAlarm for: $spotApp")
            return false
        }
        if (spotApp.reminder_time_utc == null) {
            Logger.d("[setAlarm] $spotApp doesn't have reminder_time_utc")
            return false
        }
        if (!spotApp.is_registered) {
            Logger.d("[setAlarm] $spotApp is not registered")
            // Unregistered spot apps lose any pending reminder before returning.
            cancelAppSubItemReminder(spotApp)
            return false
        }
        if (!isSpotAppCloseEnough(spotApp, ctu)) {
            Logger.d("[setAlarm] reminder is not close enough for $spotApp")
            return false
        }

        val reminderTimeUtc = spotApp.reminder_time_utc ?: return false
        val reminderDate = try {
            // The parsed date drives the delay; the full-month string is built only for logging.
            val date = (ctu.yyyy_MM_dd__HHmmss__UTC.parse(reminderTimeUtc)) ?: return false
            val formattedReminderTime = ctu.fullMonthFormatter.format(date)
                .replace("AM", "am")
                .replace("PM", "pm")
            Log.v(TAG, "reminderTimeUTC $reminderTimeUtc")
            Logger.d("[setAlarm] reminderTimeUTC $reminderTimeUtc")
            Log.v(TAG, "formattedReminderTime $formattedReminderTime")
            Logger.d("formattedReminderTime $formattedReminderTime")
            date
        } catch (e: ParseException) {
            Logger.d("[setAlarm] parser exception for: $spotApp ex: $e")
            return false
        }

        // If formatting dateInstUTC throws, the subtitle falls back to an empty string and the job
        // is still scheduled.
        val startDateStr: String = try {
            ctu.fullMonthFormatter.format(spotApp.dateInstUTC)
        } catch (e: Exception) {
            ""
        }
        val currentTime = System.currentTimeMillis()
        val differenceTime = reminderDate.time - currentTime
        if (differenceTime < 0) {
            return false
        }
        val differenceSeconds = differenceTime / 1000
        // differenceSeconds is passed to setInitialDelay as a Long directly, but it is still
        // capped at Int.MAX_VALUE to match the check-in paths.
        if (differenceSeconds >= Int.MAX_VALUE) {
            Logger.d("[setAlarm] delayLong >= Integer.MAX_VALUE for: $spotApp")
            return false
        }
        val title = spotApp.name
        val tag = appSubItemTag(spotApp)

        // The payload holds title, subtitle, tag and type only; unlike the check-in payload it has
        // no contact id or token.
        val firstNotificationData =
            Data.Builder()
                .putString("title", title)
                .putString("subtitle", startDateStr)
                .putString("tag", tag)
                .putInt("reminder_type", ReminderType.AppSubItem.getTypeNum())
                .build()

        val oneTimeWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(MyWorker::class.java)
                .setInputData(firstNotificationData)
                .addTag(tag)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10,
                    TimeUnit.SECONDS
                )
                .setInitialDelay(
                    differenceSeconds,
                    TimeUnit.SECONDS
                )
                .build()
        Log.v(TAG, "Scheduled tag: $tag")

        Logger.d("[setAlarm] scheduling Job for: $spotApp with tag: $tag delay $differenceSeconds title: $title")
        // Enqueued under the same tag that appSubItemTag rebuilds later, which is how
        // cancelAppSubItemReminders finds it.
        WorkManager
            .getInstance(DCApplication.instance)
            .enqueueUniqueWork(
                tag,
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest
            )
        return true
    }

    private fun handleCheckIn(
        checkInItem: CheckInItem,
        myContactId:Long,
        token:String,
        ctu: CTU
    ): Boolean {
        if (!isPlayServicesAvailable()) {
            return false
        }

        // Admin items never get reminders or auto jobs.
        if (checkInItem.is_admin) {
            return false
        }
        if (checkInItem.is_end_user && !checkInItem.is_registered) {
            // An unregistered end user has only the reminder-notification job cancelled here; its
            // auto jobs are cancelled inside the delay helpers only when they are reached.
            cancelCheckInEndUserReminder(checkInItem)
            return false
        }
        if (!isCheckInCloseEnough(checkInItem, ctu)) {
            return false
        }

        // The notification is attempted whenever the item passes the gates above, and its result
        // is discarded, so the return value of handleCheckIn reflects only the auto check-in/out
        // jobs.
        scheduleCheckInNotification(checkInItem, myContactId, token, ctu)

        val appSubItemId = checkInItem.applicationId

         // The feature row is looked up by the item's applicationId; a missing row is treated like
         // a disabled feature.
         val feature = AppDatabase.shared()
             .featureModel()
             .getSelfCheckinAutomaticBeaconFeatureByApplicationId(appSubItemId)

        // automatic check-in/out jobs are only scheduled when the beacon feature is enabled
        return if (feature != null && feature.isEnabled) {
            scheduleCheckInAndOut(checkInItem, myContactId, token, ctu)
        } else {
            false
        }
    }

    /**
     * Schedules both the check-in and check-out for the given `checkInItem`.
     *
     * This method is a combination of the `scheduleCheckIn` and `scheduleCheckOut` methods.
     * It first tries to schedule the check-in using the `scheduleCheckIn` method.
     * Then, it tries to schedule the check-out using the `scheduleCheckOut` method.
     *
     * @param checkInItem The check-in item to be scheduled.
     * @return True if either the check-in or the check-out was scheduled successfully, false otherwise.
     */
    private fun scheduleCheckInAndOut(checkInItem: CheckInItem, myContactId:Long, token:String, ctu: CTU): Boolean {
        // Both results are computed before the || is applied, so the check-out is scheduled even
        // when the check-in succeeds.
        val checkInResult = scheduleCheckIn(checkInItem, ctu, myContactId, token)
        val checkOutResult = scheduleCheckOut(checkInItem, ctu, myContactId, token)
        return checkInResult || checkOutResult
    }
    /**
     * Schedules a notification for the check-in.
     *
     * @param checkInItem checkInNotification for which notification will be scheduled
     * @return true if notification was scheduled, false otherwise.
     */
    private fun scheduleCheckInNotification(checkInItem: CheckInItem, myContactId:Long, token:String, ctu: CTU): Boolean {
        // The delay comes from reminder_time_utc, while the subtitle shows the event date from
        // getDateInstUTC.
        val reminderTimeUtc = checkInItem.reminder_time_utc ?: return false
        val reminderDate = try {
            val date = (ctu.yyyy_MM_dd__HHmmss__UTC.parse(reminderTimeUtc)) ?: return false
            val formattedReminderTime = ctu.fullMonthFormatter.format(date)
                .replace("AM", "am")
                .replace("PM", "pm")
            Log.v(TAG, "reminderTimeUTC $reminderTimeUtc")
            Log.v(TAG, "formattedReminderTime $formattedReminderTime")
            date
        } catch (e: ParseException) {
            return false
        }

        val startDateStr: String = try {
            // Any exception while formatting the event date leaves the subtitle empty instead of
            // aborting the reminder.
            ctu.fullMonthFormatter.format(checkInItem.getDateInstUTC(ctu.yyyy_MM_dd__HHmmss__UTC))
        } catch (e: Exception) {
            ""
        }
        val currentTime = System.currentTimeMillis()
        val differenceTime = reminderDate.time - currentTime
        if (differenceTime < 0) {
            return false
        }
        val differenceSeconds = differenceTime / 1000

        // A delay of Int.MAX_VALUE seconds or more is rejected so that toInt below cannot wrap
        // around.
        if (differenceSeconds >= Integer.MAX_VALUE) {
            Log.d(TAG,
                "Difference bigger than 24*1000 days.  Until then reminders are going to be set again anyway so we ignore it for now"
            )
            return false
        }
        val differenceSecondsInt = differenceSeconds.toInt()

        val title = checkInItem.name
        val tag = checkInReminderTag(checkInItem)

        // Carries contact id, token and the registration and application ids like the auto jobs,
        // but without launch_auto_checkin.
        val firstNotificationData =
            Data.Builder()
                .putLong("myContactId", myContactId)
                .putString("token", token)
                .putString("title", title)
                .putString("subtitle", startDateStr)
                .putString("tag", tag)
                .putInt("reminder_type", ReminderType.CheckIn.getTypeNum())
                .putLong("registrationId", checkInItem.registrationId)
                .putLong("applicationId", checkInItem.applicationId)
                .build()


        val oneTimeWorkRequest: OneTimeWorkRequest =
            OneTimeWorkRequest.Builder(MyWorker::class.java)
                .setInputData(firstNotificationData)
                .addTag(tag)
                .setBackoffCriteria(
                    BackoffPolicy.LINEAR,
                    10,
                    TimeUnit.SECONDS
                )
                .setInitialDelay(
                    differenceSecondsInt.toLong(),
                    TimeUnit.SECONDS
                )
                .build()
        // REPLACE under the checkIn_reminder tag lets repeated passes refresh the pending
        // notification; cancelCheckInReminders removes it by the same tag.
        WorkManager
            .getInstance(DCApplication.instance)
            .enqueueUniqueWork(
                tag,
                ExistingWorkPolicy.REPLACE,
                oneTimeWorkRequest
            )
        Log.v(TAG, "Scheduled tag: $tag")
        return true
    }

    fun isPlayServicesAvailable(): Boolean {
        if (playServicesAvailable == null) {
            // Only ConnectionResult.SUCCESS counts as available; any other result, such as an
            // update being required, is cached as false.
            playServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(DCApplication.instance) == ConnectionResult.SUCCESS
        }
        // The elvis operator satisfies nullability on the mutable property; after the assignment
        // above, the value is already set.
        return playServicesAvailable ?: false
    }
}
