/*
 * Tests the calendar screen of NavigationActivity against events synced from a local
 * DirectoryServer. setUp points the client at the server through the "directory.serverUrl"
 * property, issues a token for contact 1001 and wipes the local database. It then runs the real
 * group and calendar syncs and starts the activity with the same contact and token. Tests open the
 * calendar as the menu would and read rows by binding each adapter position into a fresh view
 * holder. They drive the CalendarView, drawer and filter wheel with synthetic touches, and fetch
 * event pages straight from the server. Event dates are relative to today, so expected headers
 * come from day(n).
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.fragment.NavigationListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import api.TestDeviceId;
import api.DirectoryService;
import app.menu.MenuEntryType;
import app.sync.CalendarSyncer;
import app.sync.store.GroupDataWriter;
import com.haibin.calendarview.CalendarView;
import com.seltetor.cheetahdirectoryandroidlib.fragment.AppSubItemWebFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.CalendarFiltersFragment;
import stubserver.DirectoryServer;

/** The calendar of events in the main screen, on the events a calendar sync with the stand-in server leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class, qualifiers = "w360dp-h900dp")
public class CalendarListingFragmentTest {
    /**
     * The contact the token is issued for and the activity runs as.
     */
    private static final long ANN = 1001;
    private DirectoryServer server;
    private NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        // Set before the first request, so requests carry an installation id.
        TestDeviceId.set("test-installation-id");
        server = DirectoryServer.start(0);
        // Every DirectoryService call below and in the activity reads its base URL from this
        // JVM-wide property.
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        String token = server.issueToken(ANN);
        // Empties the local database so events or groups from another test cannot appear in the
        // list.
        AppDatabase.shared().removeAllData();
        // the contacts, the groups and their applications, then the calendar sync
        DirectoryService.getFavoriteCount(1L, ANN, token);
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        Bundle extras = new Bundle();
        extras.putLong("myContactId", ANN);
        extras.putString("token", token);
        // The extras use the same keys as the activity's intent, so the sync and the screen act
        // for the same contact and token.
        new CalendarSyncer(RuntimeEnvironment.getApplication(), extras).syncCalendar();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        // Runs the work the activity posted while starting, before any test touches it.
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("directory.serverUrl");
        // The property is cleared before the server stops, so no later request is pointed at the
        // dead port.
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits up to five seconds of wall-clock time. Each round advances the looper's clock by 50 ms
     * and sleeps 10 ms so background threads can progress. The final assertion fails with "timed
     * out" if the condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the calendar from the navigation menu, as the user does. */
    private CalendarListingFragment openCalendar() throws Exception {
        // The menu fragment is found by the tag the activity gives it; the calendar is then built
        // through the menu's own item and fragment factory.
        NavigationListFragment menu = (NavigationListFragment) nav.getSupportFragmentManager().findFragmentByTag("inner_applauncher");
        Fragment f = menu.createFragmentForItem(NavigationListFragment.Companion.createItemForType(MenuEntryType.Calendar));
        nav.replaceFragment(f, MenuEntryType.Calendar.name());
        idle();
        RecyclerView list = list((CalendarListingFragment) f);
        // Waits for laid-out child views as well as adapter items, because position lookups and
        // scrolling need rows on screen.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return (CalendarListingFragment) f;
    }

    private static RecyclerView list(CalendarListingFragment f) {
        return f.requireView().findViewById(R.id.recyclerview);
    }

    /** What each row of the list shows: "# date" for a header, "name: marker" for an event. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        // The unchecked cast lets createViewHolder and bindViewHolder accept a plain ViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is made for every position, so rows scrolled off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            TextView title = v.findViewById(R.id.item_title);
            TextView marker = v.findViewById(R.id.calendar_marker);
            // Only event rows have a calendar_marker view, so a missing marker marks a date
            // header.
            rows.add(marker == null ? "# " + title.getText() : title.getText() + ": " + marker.getText());
        }
        return rows;
    }

    /** When the summer camp's registration opens (seed: in two days at 09:00), as its marker shows it. */
    private static final String OPENING = LocalDate.now().plusDays(2).atTime(9, 0).format(DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.US));

    /**
     * Formats the date in US English with the same pattern as the list's date headers, whatever
     * the default locale.
     */
    private static String day(int plusDays) {
        return LocalDate.now().plusDays(plusDays).format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US));
    }

    @Test
    public void listShowsSyncedEventsUnderDateHeadersWithTheirStatus() throws Exception {
        CalendarListingFragment f = openCalendar();
        // The list starts at the past quiz night three days ago. Each event's marker shows its
        // status, and the summer camp, not yet open, shows when registration opens.
        List<String> expected = java.util.Arrays.asList(
                "# " + day(-3), "Quiz night: Past",
                "# " + day(5), "Swimming gala: Attending",
                "# " + day(7), "Parents' evening: Register",
                "# " + day(8), "Tennis doubles (full): Full",
                "# " + day(12), "Annual general meeting: Register",
                "# " + day(30), "Summer camp: Opens on: " + OPENING);
        assertEquals(expected, rows(list(f)));
    }

    private static LocalDate date(int plusDays) {
        return LocalDate.now().plusDays(plusDays);
    }

    /**
     * LocalDate.of takes a 1-based month, so comparing with date(n) holds only when the calendar's
     * month is 1-based too.
     */
    private static LocalDate selected(CalendarView calendar) {
        com.haibin.calendarview.Calendar c = calendar.getSelectedCalendar();
        return LocalDate.of(c.getYear(), c.getMonth(), c.getDay());
    }

    private static void touch(View v, int action, float x, float y) {
        // The event's times and meta state are 0; recycle returns it to the MotionEvent pool after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void tappingADayScrollsTheListAndScrollingMovesTheCalendar() throws Exception {
        CalendarListingFragment f = openCalendar();
        RecyclerView list = list(f);
        LinearLayoutManager lm = (LinearLayoutManager) list.getLayoutManager();
        CalendarView calendar = f.requireView().findViewById(R.id.calendarView);
        // first shown, the calendar is on the day at the top of the list
        await(() -> selected(calendar).equals(date(-3)));
        // the week of the tennis doubles shown, its day tapped: the list moves to that day's header
        LocalDate tennis = date(8);
        // Shows the week of the tennis doubles first, so the tap lands on that day.
        calendar.scrollToCalendar(tennis.getYear(), tennis.getMonthValue(), tennis.getDayOfMonth());
        idle();
        // DayOfWeek values run from Monday=1 to Sunday=7, and %7 turns Sunday into column 0 of a
        // week that starts on Sunday. For a Wednesday, 3 + 0.5 = 3.5 sevenths of the width, the
        // middle of the fourth column.
        float x = (tennis.getDayOfWeek().getValue() % 7 + 0.5f) * calendar.getWidth() / 7f;
        touch(calendar, MotionEvent.ACTION_DOWN, x, calendar.getHeight() / 2f);
        touch(calendar, MotionEvent.ACTION_UP, x, calendar.getHeight() / 2f);
        // Position 6 is the header of day 8: positions 0 to 5 hold the headers and events of days
        // -3, 5 and 7.
        await(() -> lm.findFirstVisibleItemPosition() == 6);
        assertEquals("# " + day(8), rows(list).get(lm.findFirstVisibleItemPosition()));

        // the list dragged back to the top: the calendar moves to the quiz night's day
        list.scrollBy(0, -100000);
        // Dragging the list back to the top must move the calendar's selection back to the top
        // row's day.
        await(() -> selected(calendar).equals(date(-3)));
    }

    /** Runs the drawer's slide: Robolectric draws no frames, so its settling step is driven here. */
    private static void settle(DrawerLayout drawer) {
        // 100 steps of 16 ms run about 1.6 s of slide, enough for the drawer to settle open or
        // closed.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void theMineTabAndTheFiltersNarrowTheList() throws Exception {
        CalendarListingFragment f = openCalendar();
        RecyclerView list = list(f);
        f.requireView().findViewById(R.id.main_right_switch).performClick();
        // The right switch is the "Mine" tab: only the event marked Attending stays, under its
        // date header.
        await(() -> rows(list(f)).size() == 2);
        assertEquals(java.util.Arrays.asList("# " + day(5), "Swimming gala: Attending"), rows(list(f)));

        f.requireView().findViewById(R.id.main_left_switch).performClick();
        // Back on all events: 12 rows, six headers and six events.
        await(() -> rows(list(f)).size() == 12);

        // the filter panel the screen puts in the right menu: the month of the quiz night, applied
        CalendarFiltersFragment filters = null;
        // The filter panel lives in the activity's fragment manager, not the calendar's, so it is
        // found by type among all fragments there.
        for (Fragment x : nav.getSupportFragmentManager().getFragments()) {
            if (x instanceof CalendarFiltersFragment) filters = (CalendarFiltersFragment) x;
        }
        // The copy is effectively final, so the lambdas below can use it.
        CalendarFiltersFragment panel = filters;
        TextView month = panel.requireView().findViewById(R.id.filter_1);
        String monthName = date(-3).getMonth().getDisplayName(java.time.format.TextStyle.FULL, Locale.US) + " " + date(-3).getYear();
        // The filter shows a value only once the panel has loaded its choices, so picking waits
        // for that.
        await(() -> !month.getText().toString().isEmpty());
        // the filter button opens the right drawer; a month picked, Apply closes the drawer and keeps the calendar
        shadowOf(nav).clickMenuItem(R.id.filter_btn);
        idle();
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // the month wheel the date filter opens, shown above the open drawer: the quiz night's month tapped
        pick(month, monthName::equals);
        assertEquals(monthName, month.getText().toString());
        panel.requireView().findViewById(R.id.applyBtn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        // Applying the filter must keep the calendar in the content frame and must not finish the
        // activity.
        assertSame(f, nav.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        assertFalse(nav.isFinishing());
        List<String> expected = new ArrayList<>();
        // days and names are parallel arrays, in list order.
        int[] days = {-3, 5, 7, 8, 12, 30};
        String[] names = {"Quiz night: Past", "Swimming gala: Attending", "Parents' evening: Register", "Tennis doubles (full): Full",
                "Annual general meeting: Register", "Summer camp: Opens on: " + OPENING};
        for (int i = 0; i < days.length; i++) {
            // Comparing only the Month enum is enough, because days -3 to 30 span under 34 days,
            // so a matching month cannot come from another year. For example, when day -3 is the
            // 28th, only events in that same month stay.
            if (date(days[i]).getMonth() == date(-3).getMonth()) {
                expected.add("# " + day(days[i]));
                expected.add(names[i]);
            }
        }
        await(() -> rows(list(f)).equals(expected));
        // the type wheel offers the events' types
        TextView type = panel.requireView().findViewById(R.id.filter_2);
        // Picks the first visible type other than the catch-all "View All".
        String picked = pick(type, t -> !t.equals("View All"));
        assertTrue(picked, java.util.Arrays.asList("Competition", "Meeting", "Social", "Camp").contains(picked));
        assertEquals(picked, type.getText().toString());
    }

    /** Opens the filter's wheel and taps the first row shown that is wanted, where the user sees it (through the window); its text. */
    private String pick(TextView filter, Predicate<String> wanted) {
        // The click opens the wheel in a fragment tagged "bottom"; idle lets that fragment attach
        // before it is looked up.
        filter.performClick();
        idle();
        ViewGroup wheel = nav.getSupportFragmentManager().findFragmentByTag("bottom").requireView().findViewById(R.id.barrel);
        for (int i = 0; i < wheel.getChildCount(); i++) {
            View row = wheel.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.name)).getText().toString();
            // Rows outside the wheel's window are skipped, because a tap can only reach a visible
            // row.
            if (row.getVisibility() == View.VISIBLE && wanted.test(text)) {
                int[] at = new int[2];
                // The touch is sent to the window's root view at the row's window position. It is
                // therefore dispatched through whatever lies on top, such as the open drawer, as a
                // real tap would be.
                row.getLocationInWindow(at);
                View window = nav.getWindow().getDecorView();
                touch(window, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + row.getHeight() / 2f);
                touch(window, MotionEvent.ACTION_UP, at[0] + 10, at[1] + row.getHeight() / 2f);
                idle();
                return text;
            }
        }
        // Returns null when no visible row matched.
        return null;
    }

    @Test
    public void anEventOpensItsSignedPage() throws Exception {
        CalendarListingFragment f = openCalendar();
        RecyclerView list = list(f);
        // Position 1 is the quiz night, the first event below its header.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppSubItemWebFragment);
        Fragment page = nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        String url = page.requireArguments().getString("url");
        // The page URL is the event's page on the server, carrying a hash parameter that signs it.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "apps/102/event/E102-3") && url.contains("hash="));
        // Robolectric's WebView does not load pages, so the test fetches the page itself to check
        // what the server shows for this signed URL.
        String body = fetch(url, null);
        assertTrue(body, body.contains("Quiz night") && body.contains("Signed in as Ann Baker"));
    }

    /** The page at url, as the web view loads it (GET), or as it posts a form to it. */
    private static String fetch(String url, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        if (form != null) {
            // Enabling output makes HttpURLConnection send a POST with the form as its body.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // The status is checked before the body is read.
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    public void registeringOnAnEventsPageMarksItRegistered() throws Exception {
        CalendarListingFragment f = openCalendar();
        RecyclerView list = list(f);
        // Position 5 is the parents' evening, which may start off screen.
        // findViewHolderForAdapterPosition returns null until the row is laid out, hence the wait.
        list.scrollToPosition(5);
        await(() -> list.findViewHolderForAdapterPosition(5) != null);
        list.findViewHolderForAdapterPosition(5).itemView.performClick(); // Parents' evening: Register
        await(() -> nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AppSubItemWebFragment);
        WebView web = ((AppSubItemWebFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getWebView();
        // The URL the web fragment loaded, as recorded by Robolectric's WebView.
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(fetch(url, null).contains("<input type=\"hidden\" name=\"action\" value=\"register\"/><button>Register</button>"));
        // the Register button posts the page's form; the answer calls the app's JS interface, which runs off the main thread
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("MobileInterface\\.notifyEvent\\('(\\w+)'\\)").matcher(fetch(url, "action=register"));
        assertTrue(call.find());
        // The object the fragment registered under "MobileInterface", called here as the page's
        // script would call it.
        AppSubItemWebFragment.MobileJsInterface js = (AppSubItemWebFragment.MobileJsInterface) shadowOf(web).getJavascriptInterface("MobileInterface");
        // The call runs on its own thread, like a WebView JavaScript bridge call; join waits until
        // it has finished.
        Thread bridge = new Thread(() -> js.notifyEvent(call.group(1)));
        bridge.start();
        bridge.join();
        // Back to the calendar: the event is marked registered
        nav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        CalendarListingFragment back = (CalendarListingFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The event's marker changes from Register to Attending once the list reloads.
        await(() -> rows(list(back)).contains("Parents' evening: Attending"));
    }
}
