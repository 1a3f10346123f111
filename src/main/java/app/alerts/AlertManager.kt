/*
 * Decides when the next popup alert is due and asks the application's alert presenter to show it,
 * one at a time. Each popup alert has a stored schedule row holding whether it was agreed to and
 * when it was last snoozed. syncPopupSchedules creates missing rows, and markAgreed or markSnoozed
 * update them. scheduleNext picks the most urgent unagreed schedule and posts a delayed check on
 * the main-thread handler. That check presents the alert when no other alert is current, or
 * retries 5 seconds later.
 */
package app.alerts

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.seltetor.cheetahdirectoryandroidlib.DCApplication
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertScheduleRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertSubtype
import io.realm.Realm
import java.util.Date
import kotlin.math.max
import kotlin.math.sign

class AlertManager {
    companion object {
        private val handler: Handler = Handler(Looper.getMainLooper())
        private var currentAlert: AlertRM? = null

        /**
         * Returns the schedule to show next and its remaining wait in milliseconds, or two nulls
         * when no unagreed popup alert has an end date from now on. For example, at now = 100000,
         * a schedule snoozed at 40000 with interval 30000 is overdue by 30000 and comes back with
         * wait 0. One snoozed at 90000 with interval 60000 would wait 50000 and sorts after it.
         */
        private fun findNextSchedule(): Pair<AlertScheduleRM?, Long?> {
            val realm: Realm = Realm.getDefaultInstance()
            val requestResult =
                realm.where(AlertScheduleRM::class.java).equalTo("agreed", false)
                    .equalTo("alert.alertTypeStr", "popup")
                    .greaterThanOrEqualTo("alert.endDate", Date())
                    .findAll()
            if (requestResult.size == 0) {
                return Pair(null, null)
            }
            val now = Date().time
            // Never snoozed schedules first, then by the time left until they are due.
            val sortedResult = requestResult.sortedWith { obj, other ->
                val obj: AlertScheduleRM = obj
                val other: AlertScheduleRM = other
                val obj1 = obj
                val obj2 = other
                val interval1 = obj1.alert?.interval
                val interval2 = obj2.alert?.interval
                // Schedules whose alert has no interval compare as equal to every other schedule.
                if (interval1 != null && interval2 != null) {
                    if (obj1.lastSnoozedTime == 0L) return@sortedWith if (obj2.lastSnoozedTime == 0L) 0 else -1
                    if (obj2.lastSnoozedTime == 0L) return@sortedWith 1
                    val delta1 = obj1.lastSnoozedTime + interval1 - now
                    val delta2 = obj2.lastSnoozedTime + interval2 - now
                    return@sortedWith (delta1 - delta2).sign
                }
                0
            }
            val alertSchedule: AlertScheduleRM? = sortedResult[0]
            if (alertSchedule != null) {
                val delta = alertSchedule.lastSnoozedTime + (alertSchedule.alert?.interval ?: 0L) - now
                // A negative remaining time means the alert is already due, so it is clamped to 0.
                // A schedule never snoozed has lastSnoozedTime 0, which yields the interval minus
                // now.
                return Pair(alertSchedule, if (delta < 0) 0L else delta)
            }
            return Pair(null, null)
        }

        fun getCurrentAlert(): AlertRM? {
            return currentAlert
        }

        fun setCurrentAlert(alert: AlertRM?) {
            currentAlert = alert
        }

        fun scheduleNext() {
            val findResult = findNextSchedule()
            val alertSchedule = findResult.first
            val delta = findResult.second
            if (alertSchedule == null || delta == null) {
                Log.d("HPAlertsManager", "Not showing POPUP Alert: alertSchedule = $alertSchedule delta = $delta")
                return
            }
            // Waits under 5 seconds, including 0, become a fixed 1-second delay; longer waits are
            // used as they are.
            if (delta < 5000) {
                scheduleDisplay(alertSchedule, 1000)
            } else {
                scheduleDisplay(alertSchedule, delta)
            }
        }

        // Retries every 5 seconds while the alert cannot be shown yet.
        private fun scheduleDisplay(schedule: AlertScheduleRM, delay: Long) {
            // The delay is raised to at least 1 second. When a retry is needed, scheduleNext runs
            // again 5 seconds later and re-queries, so a schedule agreed or snoozed meanwhile
            // gives way to the then most urgent one.
            handler.postDelayed({
                val canShow = canShow(schedule)
                if (!canShow) {
                    Log.d("HPAlertsManager", "Scheduling POPUP Alert: schedule = $schedule")
                    handler.postDelayed({ scheduleNext() }, 5000)
                }
            }, max(delay, 1000L))
        }

        // Returns true when no retry is needed.
        private fun canShow(schedule: AlertScheduleRM): Boolean {
            // A schedule no longer valid in Realm ends this chain without a retry.
            if (!schedule.isValid) {
                Log.d("HPAlertsManager", "Not showing POPUP Alert schedule is not valid")
                return true
            }
            if (schedule.agreed) {
                Log.d("HPAlertsManager", "Not showing POPUP Alert: schedule = $schedule")
                return false
            }
            val alert = schedule.alert
            if (alert != null) {
                val now = Date()
                val delta = (schedule.lastSnoozedTime + alert.interval - now.time)
                if (delta > 0) {
                    Log.d("HPAlertsManager", """Not showing POPUP Alert 
                    schedule.lastSnoozedTime + alert.getInterval() - now.time = $delta
                    """.trimMargin())
                    return false
                }
                // Only one popup at a time: a different current alert leads to the retry path,
                // while the same alert counts as already shown.
                if (currentAlert == null) {
                    if(alert.alertSubtype == AlertSubtype.nondis){
                        DCApplication.alertPresenter().showNonDismissibleAlert(alert)
                    } else {
                        DCApplication.alertPresenter().showDismissibleAlert(alert)
                    }
                    return true
                } else if (currentAlert == alert) {
                    return true
                }
            }
            Log.d("HPAlertsManager", "Not showing POPUP Alert: schedule = $schedule")
            return false
        }

        fun markAgreed(alert: AlertRM) {
            val realm: Realm = Realm.getDefaultInstance()
            // Only the first schedule matching the alert's pk is updated; if none matches, the
            // store is left unchanged.
            val requestResult = realm.where(AlertScheduleRM::class.java)
                .equalTo("alert.pk", alert.pk)
                .findFirst()
            if (requestResult != null) {
                realm.beginTransaction()
                requestResult.agreed = true
                requestResult.showed = true
                realm.commitTransaction()
            }
            realm.close()
        }

        fun markSnoozed(alert: AlertRM) {
            val realm: Realm = Realm.getDefaultInstance()
            val requestResult = realm.where(AlertScheduleRM::class.java)
                .equalTo("alert.pk", alert.pk)
                .findFirst()
            if (requestResult != null) {
                realm.beginTransaction()
                // Storing the snooze time in milliseconds makes the alert due again one interval
                // later, as computed in findNextSchedule and canShow.
                requestResult.lastSnoozedTime = Date().time
                requestResult.showed = true
                realm.commitTransaction()
            }
            realm.close()
        }

        /** New home data has been stored: schedules its popup alerts and shows the one due. */
        fun notifyDataChanged() {
            syncPopupSchedules()
            // Posted rather than called, so scheduleNext runs on the main looper in a later
            // message.
            handler.post { scheduleNext() }
        }

        /** OK on the popup: the alert is not shown again, and the next one may show. */
        fun onOk(alert: AlertRM) {
            markAgreed(alert)
            // Clearing the current alert before scheduling lets canShow present the next due
            // alert.
            setCurrentAlert(null)
            scheduleNext()
        }

        /** Snooze on the popup: the alert waits its interval, and the next one may show. */
        fun onSnooze(alert: AlertRM) {
            markSnoozed(alert)
            setCurrentAlert(null)
            scheduleNext()
        }

        // Creates a schedule for every popup alert that does not have one yet.
        fun syncPopupSchedules() {
            val realm: Realm = Realm.getDefaultInstance()
            val existing = realm.where(AlertScheduleRM::class.java).findAll()
            val popupAlerts = realm.where(AlertRM::class.java)
                .equalTo("alertTypeStr", "popup")
                .findAll()
            val scheduledAlertsPKs = existing.map { item: AlertScheduleRM -> item.alert?.pk ?: "" }
            // Matching is by pk, so repeated calls add no second schedule for an alert that is
            // already scheduled.
            val new = popupAlerts.filter { alert: AlertRM -> !scheduledAlertsPKs.contains(alert.pk) }
            realm.beginTransaction()
            for (alert in new) {
                realm.copyToRealm(AlertScheduleRM(alert))
            }
            realm.commitTransaction()
            realm.close()
        }
    }
}
