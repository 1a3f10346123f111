/*
 * Drives NavigationActivity under Robolectric with the main looper paused, against a
 * DirectoryServer started once for the whole class. Before each test, signedIn wipes preferences,
 * Room and Realm, issues a fresh token for ANN, runs one directory sync and the logon on the test
 * thread, and picks group 10, so every test starts from the same signed-in data. Tests then open
 * the activity with open or openHome and use waitFor to step the paused looper until background
 * results reach the views. RecyclerView and wheel rows are read only after the test measures and
 * lays the view out by hand at a fixed size, so that child rows exist to search.
 */
package com.seltetor.cheetahdirectoryandroidlib

import android.Manifest
import android.accounts.Account
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import accounts.AccountUtils
import adapters.FeedAdapter
import antistatic.spinnerwheel.WheelVerticalView
import app.alerts.AlertDialogFragment
import app.alerts.AlertManager
import app.alerts.AlertPresenter
import app.alerts.HomePageFragment
import app.checkin.ActivityFeedFragment
import app.checkin.CalendarListingFragment
import app.checkin.QrCodeMembershipFragment
import app.core.AppUtils
import app.network.SyncAdapter
import app.permission.core.PreferencesManager
import app.request.TaskResult
import app.sync.FeedSyncer
import app.task.LogUserInAsyncCallable
import callbacks.FilterListener
import com.google.firebase.messaging.RemoteMessage
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData
import com.seltetor.cheetahdirectoryandroidlib.fragment.BarrelFilterFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.NavigationListFragment
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment
import com.seltetor.cheetahdirectoryandroidlib.realmdata.AlertScheduleRM
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper
import groups.ContactListState
import io.realm.Realm
import model.FilterType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.pridavio.members.gcmservice.DCGCMService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowContentResolver
import state.FragmentState2
import stubserver.DirectoryServer
import java.time.Duration
import java.util.Date

/** The main screen after sign-in, against the stand-in server: home page, menu, alerts, deep links, permissions, wheel. */
@RunWith(RobolectricTestRunner::class)
@Config(application = DCApplication::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MainScreenTest {

    companion object {
        /**
         * Contact id of the signed-in user. It is passed to saveTokenForContact and to the feed
         * sync, and put into every main-screen intent.
         */
        private const val ANN = 1001L
        /**
         * Shared by all tests through the companion object; set in startServer and stopped in
         * stopServer.
         */
        private lateinit var server: DirectoryServer

        @BeforeClass @JvmStatic
        fun startServer() {
            // Firebase's background threads fail to open their HTTPS connections on this host; with no default handler
            // (Android's runtime has one) Crashlytics' handler would end the JVM on that failure
            Thread.setDefaultUncaughtExceptionHandler { thread, e -> System.err.println("Uncaught in " + thread.name + ": " + e) }
            // Started before any activity is built. Its base URL is published under the system
            // property directory.serverUrl for the whole class.
            server = DirectoryServer.start(0)
            System.setProperty("directory.serverUrl", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            // Clearing the property before stopping means a later class in the same JVM never
            // finds the URL of a stopped server.
            System.clearProperty("directory.serverUrl")
            server.stop()
        }
    }

    /**
     * Issued per test in signedIn. mainIntent and the feed sync in the push-link test both send it
     * as the token extra.
     */
    private lateinit var token: String

    /** Ann signed in: the directory synced, her token stored, the automatic logon done and her first group chosen, as sign-in leaves it. */
    @Before
    fun signedIn() {
        val context = RuntimeEnvironment.getApplication()
        // Wipes every store a test can write, including recorded OK and snooze answers and the
        // current alert, so nothing from one test leaks into the next.
        PreferencesManager().logoutClear()
        AppDatabase.shared().removeAllData()
        Realm.getDefaultInstance().apply { beginTransaction(); deleteAll(); commitTransaction() }
        AlertManager.setCurrentAlert(null)
        PreferencesManager().setApplicationVersion(AppUtils.getVersionCode())
        // Each test gets its own token from the server, and it is saved for ANN before any sync
        // runs.
        token = server.issueToken(ANN)
        PreferencesManager().saveTokenForContact(ANN, token, ANN)
        val extras = Bundle().apply { putLong("myContactId", ANN); putString("token", token) }
        val account: Account = AccountUtils.getSyncAccount(context)
        // The periodic sync is requested only to capture the extras it registers.
        // ShadowContentResolver returns them for the sync account and type, and onPerformSync is
        // then called directly on this thread, so the directory is in the database before any
        // activity opens.
        SyncHelper.requestPeriodicSync(context, extras)
        val sent = ShadowContentResolver.getStatus(account, BaseSyncHelper.getSyncAccountType()).syncExtras
        SyncAdapter(context, false).onPerformSync(account, sent, BaseSyncHelper.getSyncAccountType(), null, SyncResult())
        // the server's groups answer to the logon: the groups' statuses and menu names, as sign-in stores them
        LogUserInAsyncCallable.logUserIn(null)
        // Group 10 is also the groupId that the deep-link payloads in the push tests name.
        UserAccountData.updateUserDataWithUIChosenGroup(10L)
        // The home data is due for a refresh, as after a fresh sign-in.
        PreferencesManager().setLastJsonsDownload(Date(0))
    }

    /**
     * Polls the condition for at most 8 s of wall time. Each round advances the paused main looper
     * by 200 ms of virtual time, which runs any posted tasks that have come due, and then sleeps
     * 20 ms so background threads can progress. Once the deadline passes, the assertion fails with
     * the given description, so a condition that is never met fails the test instead of hanging
     * it.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 8000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    /**
     * Carries the contact id and token extras the main screen is opened with. A given bundle, such
     * as a notification's extras, is merged last, so any key it shares overwrites these.
     */
    private fun mainIntent(extra: Bundle? = null) = Intent(RuntimeEnvironment.getApplication(), NavigationActivity::class.java).apply {
        putExtra("myContactId", ANN)
        putExtra("token", token)
        extra?.let { putExtras(it) }
    }

    /**
     * setup() takes the activity through create, start and resume, so it is on screen when
     * returned. Content that loads in the background still needs waitFor.
     */
    private fun open(extra: Bundle? = null): NavigationActivity =
        Robolectric.buildActivity(NavigationActivity::class.java, mainIntent(extra)).setup().get()

    /**
     * The fragment in R.id.content_frame, or null when none has been added yet.
     */
    private fun shown(a: NavigationActivity): Fragment? = a.supportFragmentManager.findFragmentById(R.id.content_frame)

    /**
     * Lays the grid out at 1080 x 4000 px so that the RecyclerView binds and places its rows. Only
     * rows that fit in that area are read, and titles come back in child order from the top.
     */
    private fun tileTitles(home: HomePageFragment): List<String> {
        val grid = home.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 4000)
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
    }

    private fun openHome(extra: Bundle? = null): Pair<NavigationActivity, HomePageFragment> {
        val a = open(extra)
        // Check-in marks that the group's tiles have loaded. Because the condition already checks
        // the type, the cast on the next line cannot fail.
        waitFor("the home page's tiles") { (shown(a) as? HomePageFragment)?.let { tileTitles(it).contains("Check-in") } == true }
        return a to shown(a) as HomePageFragment
    }

    private fun clickTile(home: HomePageFragment, title: String) {
        val grid = home.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // Called for its layout only, so that the children searched below match the adapter's
        // current content.
        tileTitles(home)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text.toString() == title }.performClick()
        // Runs the work the click posted, such as a submenu swap or a fragment transaction.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun homePageShowsTheGroupsTilesAndSliderAlerts() {
        val (_, home) = openHome()
        // The tiles of group 10 in their listed order. The first tile, Contacts, is expected to
        // carry the FontAwesome users glyph.
        assertEquals(listOf("Contacts", "Favourites", "Groups", "Activity", "Calendar", "Check-in", "My profile", "More"), tileTitles(home))
        val icon = home.requireView().findViewById<RecyclerView>(R.id.recyclerview).getChildAt(0).findViewById<TextView>(R.id.itv_icon)
        assertEquals(FontAwesome.Icon.faw_users.character.toString(), icon.text.toString())
        val alerts = home.requireView().findViewById<ViewPager2>(R.id.static_alerts)
        // Slider alerts arrive after the tiles, so they get their own wait; two are expected for
        // this user.
        waitFor("the slider alerts") { alerts.adapter?.itemCount == 2 }
        assertEquals(View.VISIBLE, alerts.visibility)
    }

    @Test
    fun aTileOpensItsScreenAndASubmenuTileShowsItsSubmenu() {
        val (a, home) = openHome()
        clickTile(home, "More")
        // More replaces the tiles in the same grid, with a Back tile first, instead of opening a
        // new screen. That is why the same home reference is read again.
        assertEquals(listOf("Back", "Club website", "Club rules", "Membership card"), tileTitles(home))
        clickTile(home, "Membership card")
        waitFor("the membership card") { shown(a) is QrCodeMembershipFragment }
    }

    @Test
    fun switchingGroupChangesTheTiles() {
        val (a, home) = openHome()
        // Opens the group picker from the toolbar menu. The picker is a ContactListState fragment
        // whose dialog is an AlertDialog list.
        shadowOf(a).clickMenuItem(R.id.group_changer)
        shadowOf(Looper.getMainLooper()).idle()
        val picker = a.supportFragmentManager.fragments.filterIsInstance<ContactListState>().single()
        val list = (picker.dialog as AlertDialog).listView
        // The row is found by its label, not its position, so the order of groups in the list does
        // not matter. performItemClick with a null view fires the list's item listener.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Riverside Parents Association" }
        list.performItemClick(null, row, row.toLong())
        shadowOf(Looper.getMainLooper()).idle()
        // The same home fragment stays on screen, and its tiles change to the four of the other
        // group.
        waitFor("the other group's tiles") { tileTitles(home) == listOf("Contacts", "News", "Calendar", "Club website") }
    }

    @Test
    fun theMenuListsTheGroupsAppsAndOpensThem() {
        val a = open()
        val menu = a.navMenu as NavigationListFragment
        // The menu fills in the background, so isReady is polled.
        waitFor("the menu") { menu.isReady }
        // One group: its feed, contacts and calendar stand behind the top entries; its other apps are listed below them.
        val state = menu.packState() as x0.SavedState
        assertEquals(listOf("Activity feed", "Directory", "Calendar"), state.groupItems!!.map { it.name })
        val names = state.bottomItems!!.map { it.name }
        // containsAll rather than equality, so further apps in the list do not fail the test. The
        // message prints the actual names.
        assertTrue(names.toString(), names.containsAll(listOf("Club Rules", "Access Website", "Facebook", "More Apps", "Self Check-In")))
        // Skips the click and shows the fragment the menu builds for Club Rules through
        // replaceFragment. A web app's page is a WebFragment.
        a.replaceFragment(menu.findFragment("Club Rules"), "Club Rules")
        waitFor("the app's page") { shown(a) is WebFragment }
    }

    @Test
    fun aPopupAlertShowsAndOkAndSnoozeAreRecorded() {
        val (a, _) = openHome()
        // Two popups are due (one per group): each shows once the one before it is answered.
        val answered = mutableListOf<String>()
        // Both popups are found under the one tag AlertPresenter.TAG. The answered list of titles
        // lets the wait skip a dialog that still shows the alert just answered.
        repeat(2) {
            var dialog: AlertDialogFragment? = null
            waitFor("a popup alert") {
                dialog = (a.supportFragmentManager.findFragmentByTag(AlertPresenter.TAG) as AlertDialogFragment?)
                    ?.takeIf { it.view != null && it.requireView().findViewById<TextView>(R.id.tv_title).text.toString() !in answered }
                dialog != null
            }
            val view = dialog!!.requireView()
            answered += view.findViewById<TextView>(R.id.tv_title).text.toString()
            val snooze = view.findViewById<AppCompatButton>(R.id.btn_snooze)
            (if (snooze.visibility == View.VISIBLE) snooze else view.findViewById(R.id.btn_ok)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(setOf("Check your details", "Parents' evening"), answered.toSet())
        // Schedules are keyed by their alert's title. agreed records OK, and a positive
        // lastSnoozedTime records Snooze.
        val schedules = Realm.getDefaultInstance().where(AlertScheduleRM::class.java).findAll().associateBy { it.alert!!.title }
        assertTrue("OK recorded", schedules.getValue("Check your details").agreed)
        val snoozed = schedules.getValue("Parents' evening")
        assertTrue("Snooze recorded", !snoozed.agreed && snoozed.lastSnoozedTime > 0)
        // Once both popups are answered, no alert is left current.
        assertEquals(null, AlertManager.getCurrentAlert())
    }

    /**
     * Every notification posted so far, read through the shadow of the app's NotificationManager.
     */
    private fun notifications() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)).allNotifications

    /** A push message with the link arrives; the intent its notification's tap sends. */
    private fun pushTap(deepLink: String): Intent {
        // Builds an FCM RemoteMessage carrying a title, a body and the deep_link JSON, and hands
        // it to a freshly created DCGCMService. It returns the intent saved in the content intent
        // of the one notification posted; single() fails if none or more than one exists.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1")
            .addData("title", "News").addData("body", "Open the app").addData("deep_link", deepLink).build()
        Robolectric.buildService(DCGCMService::class.java).create().get().onMessageReceived(message)
        return shadowOf(notifications().single().contentIntent).savedIntent
    }

    @Test
    fun aDeepLinkMessageOpensItsScreen() {
        // The link names the calendar feature in group 10. Opening the main screen with the tap's
        // extras shows CalendarListingFragment instead of the home page.
        val tap = pushTap("""{"feature":"calendar","groupId":10,"title":"Calendar","tag":"m1"}""")
        val a = open(tap.extras)
        waitFor("the linked screen") { shown(a) is CalendarListingFragment }
    }

    @Test
    fun aPushLinkTappedWhileTheMainScreenShowsOpensTheFeedAtItsPost() {
        // The controller is kept so that newIntent can deliver a second intent to this same
        // running activity.
        val main = Robolectric.buildActivity(NavigationActivity::class.java, mainIntent()).setup()
        waitFor("the home page") { shown(main.get()) is HomePageFragment }
        // Syncs the feed for ANN first, so the post F101-3 named in the link's params is already
        // stored locally.
        FeedSyncer(RuntimeEnvironment.getApplication(), Bundle().apply { putLong("myContactId", ANN); putString("token", token) }).doFeedSync()
        val tap = pushTap("""{"feature":"activity","groupId":10,"title":"News","tag":"m1","params":{"itemId":"F101-3"}}""")
        // the sign-in screen the tap opens brings the running main screen to the front with the link
        main.newIntent(mainIntent(tap.extras))
        // The feed must have scrolled past its top to the linked post: the first visible position
        // is above 0, and that row is named Lost and found. The position reads -1 while the list
        // or its layout manager is not there yet.
        waitFor("the feed at the linked post") {
            val feed = shown(main.get()) as? ActivityFeedFragment
            val list = feed?.view?.findViewById<RecyclerView>(R.id.recyclerview)
            val first = (list?.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
            first > 0 && (list!!.adapter as FeedAdapter).currentList!![first]!!.name == "Lost and found"
        }
        // Opening the link also removes the notification that pushTap posted.
        assertTrue("the notification is gone", notifications().isEmpty())
    }

    @Test
    fun thePermissionsDialogListsAndRequestsTheUndecidedPermissions() {
        val a = open()
        // The dialog tagged permissionsDialog appears some time after the activity opens, so the
        // wait is on its view.
        waitFor("the permissions dialog") { a.supportFragmentManager.findFragmentByTag("permissionsDialog")?.view != null }
        val list = a.supportFragmentManager.findFragmentByTag("permissionsDialog")!!.requireView().findViewById<RecyclerView>(R.id.recyclerview)
        // Laid out by hand, as in tileTitles, so that the permission rows exist to be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tv_title).text.toString() }
        assertTrue(titles.toString(), titles.contains("Access fine location"))
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tv_title).text.toString() == "Access fine location" }
        // The row's bt_continue asks for that one permission, and the activity's shadow records
        // the last request made.
        row.findViewById<View>(R.id.bt_continue).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /** The entry the wheel picker applied, as its screen's listener hears it. */
    private var chosen: Pair<Int, FilterType?>? = null

    /** Opens the wheel picker over the main screen, centred on the first of three entries. */
    private fun showWheel(): BarrelFilterFragment {
        val a = open()
        // Of the listener's members, only applyOptions records anything; the others return fixed
        // values or do nothing.
        a.setState(object : FilterListener {
            override fun getName() = "test filter"
            override fun packState() = FragmentState2()
            override fun onTaskCompleted(result: TaskResult?) {}
            override fun setSwitchState(position: Int, apply: Boolean) {}
            override fun applyOptions(position: Int, type: FilterType?) { chosen = position to type }
        })
        // Shows three entries for FilterType.Filter1, starting at index 0. The picker is added
        // under the tag bottom, where the next line finds it.
        a.showList(listOf("All groups", "Riverside Sports Club", "Swimming"), FilterType.Filter1, 0)
        shadowOf(Looper.getMainLooper()).idle()
        return a.supportFragmentManager.findFragmentByTag("bottom") as BarrelFilterFragment
    }

    @Test
    fun theWheelPickerReturnsTheChosenEntry() {
        val box = showWheel()
        // Sets the wheel to index 2 directly, then presses Done. The listener should then get
        // position 2 with the type that showList was given.
        box.requireView().findViewById<WheelVerticalView>(R.id.barrel).currentItem = 2
        box.requireView().findViewById<View>(R.id.done).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2 to FilterType.Filter1, chosen)
    }

    @Test
    fun aTappedWheelRowIsTheChosenEntry() {
        val wheel = showWheel().requireView().findViewById<WheelVerticalView>(R.id.barrel)
        // Measured with an unspecified height so the wheel takes its natural height, then laid out
        // at that height so that its row children have positions.
        wheel.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        wheel.layout(0, 0, 1080, wheel.measuredHeight)
        // the centre row shows "All groups"; two rows below it shows "Swimming"
        val row = wheel.getChildAt(4)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point, x 10 and the row's vertical centre, with zero
            // event times, make a tap rather than a drag.
            wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10f, (row.top + row.bottom) / 2f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2 to FilterType.Filter1, chosen)
    }
}
