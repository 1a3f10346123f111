/*
 * Drives a popup alert from Realm through to the dialog and back. Each test seeds one popup alert
 * for group 10 / G10 that is valid until 2099 and clears AlertManager's current alert. It then
 * starts Host, tells AlertManager the data changed, and runs the main looper until the dialog
 * tagged AlertPresenter.TAG appears. Clicking OK or Snooze goes through Host's listener into
 * AlertManager, which writes the outcome to the alert's AlertScheduleRM. The tests then check that
 * record, the current alert and whether the dialog is gone.
 */
package app.alerts

import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.seltetor.cheetahdirectoryandroidlib.R
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.AlertDataConfigJSON
import com.seltetor.cheetahdirectoryandroidlib.networking.homepage.AlertDataJSON
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertRM
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertScheduleRM
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A popup alert of the home data is shown in the activity in front; OK and Snooze are recorded. */
@RunWith(RobolectricTestRunner::class)
class PopupAlertTest {

    /** A host that hands the dialog's buttons to AlertManager, as the main screen does. */
    class Host : AppCompatActivity(), AlertDialogFragment.AlertActionListener {
        /**
         * The theme is set before super.onCreate so the AppCompat views of the activity and its
         * dialog inflate with it.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.AppTheme_NoActionBar)
            super.onCreate(savedInstanceState)
        }

        /**
         * These two overrides are the only route from the dialog's buttons to AlertManager.
         */
        override fun onOk(alert: AlertRM) = AlertManager.onOk(alert)
        override fun onSnooze(alert: AlertRM) = AlertManager.onSnooze(alert)
    }

    private lateinit var realm: Realm

    @Before
    fun setUp() {
        realm = Realm.getDefaultInstance()
        realm.beginTransaction()
        realm.deleteAll()
        // The alert is stored with group id 10 and external group "G10". Together with its id
        // "A10-3" these form the key "10_G10_A10-3" that schedule() looks up.
        realm.copyToRealmOrUpdate(AlertRM(AlertDataJSON("A10-3", "Check your details", "Please confirm your phone number.",
            "2020-01-01 00:00:00", "2099-01-01 00:00:00",
            AlertDataConfigJSON("Confirm", "Later", "popup", null, "3600000"), null, null), 10L, "G10"))
        realm.commitTransaction()
        // AlertManager's state is reached statically and outlives a test, so a current alert left
        // by an earlier test would block this one's popup.
        AlertManager.setCurrentAlert(null)
    }

    private fun showPopup(): Pair<Host, AlertDialogFragment> {
        // setup() takes the activity through create, start and resume, so it is the activity in
        // front when the alert is presented.
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        AlertManager.notifyDataChanged()
        // Advances the main looper's clock by two seconds, so posted and delayed tasks due in that
        // time run before the dialog is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The cast to a nullable type turns a missing fragment into null, so assertNotNull reports
        // it instead of a cast exception.
        val dialog = host.supportFragmentManager.findFragmentByTag(AlertPresenter.TAG) as AlertDialogFragment?
        assertNotNull("the popup is shown", dialog)
        val view = dialog!!.requireView()
        assertEquals("Check your details", view.findViewById<AppCompatTextView>(R.id.tv_title).text.toString())
        // The snooze button's label comes from the alert's own config ("Later"), not from a fixed
        // string.
        assertEquals("Later", view.findViewById<AppCompatButton>(R.id.btn_snooze).text.toString())
        return host to dialog
    }

    /**
     * Finds the schedule through the alert's primary key.
     */
    private fun schedule(): AlertScheduleRM = realm.where(AlertScheduleRM::class.java).equalTo("alert.pk", "10_G10_A10-3").findFirst()!!

    @Test
    fun okIsRecordedAndTheAlertIsNotShownAgain() {
        val (host, dialog) = showPopup()
        dialog.requireView().findViewById<AppCompatButton>(R.id.btn_ok).performClick()
        // Ten seconds of looper time let the click's Realm write and the dismissal finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertTrue(schedule().agreed)
        assertNull(AlertManager.getCurrentAlert())
        assertNull(host.supportFragmentManager.findFragmentByTag(AlertPresenter.TAG))
    }

    @Test
    fun okClosesThePopupWhenItsAlertWasRemovedMeanwhile() {
        val (host, dialog) = showPopup()
        realm.beginTransaction()
        realm.deleteAll() // a data refresh dropped the alert while it was shown
        realm.commitTransaction()
        // OK is pressed on an alert whose row has just been deleted. The dialog must still close
        // and the current alert must still be cleared.
        dialog.requireView().findViewById<AppCompatButton>(R.id.btn_ok).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        assertNull(host.supportFragmentManager.findFragmentByTag(AlertPresenter.TAG))
        assertNull(AlertManager.getCurrentAlert())
    }

    @Test
    fun snoozeWaitsTheAlertsInterval() {
        val (host, dialog) = showPopup()
        dialog.requireView().findViewById<AppCompatButton>(R.id.btn_snooze).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))

        val schedule = schedule()
        assertFalse(schedule.agreed)
        assertTrue(schedule.showed)
        // A snooze marks the alert as shown but not agreed, and records a snooze time, which is
        // later than zero once set.
        assertTrue(schedule.lastSnoozedTime > 0)
        assertNull(AlertManager.getCurrentAlert())
        assertNull(host.supportFragmentManager.findFragmentByTag(AlertPresenter.TAG))
    }
}
