/*
 * Exercises self check-in on the main screen against a fresh DirectoryServer. signIn loads groups,
 * profile, features and the home page's data. A test may then add a check-in item to the server
 * before syncAndOpenMainScreen runs the check-in sync and opens NavigationActivity. openList and
 * openItem tap through to an item's BaseCheckInFragment, placeDeviceAt feeds a GPS fix, and
 * tapCheckInAndConfirm presses the button, confirms and returns the answer dialog. The tests cover
 * the list's date headers, GPS check-in and check-out, refusal out of range, a beacon-required
 * item and choosing related accounts. Location and beacon scanning run through the shadows named
 * in @Config.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import api.DirectoryService;
import api.TestDeviceId;
import app.feature.FeatureSyncer;
import app.sync.CheckInSyncer;
import app.sync.store.GroupDataWriter;
import app.task.HomePageRefreshTask;
import stubserver.DirectoryServer;

/** Self check-in in the main screen, on the items a check-in sync with the stand-in server leaves. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class, qualifiers = "w360dp-h900dp",
        shadows = {shadows.FusedLocationShadow.class, shadows.BeaconScanShadow.class})
public class SelfCheckInTest {
    private static final long ANN = 1001;
    private final Context context = RuntimeEnvironment.getApplication();
    private DirectoryServer server;
    private String token;
    private NavigationActivity nav;

    @Before
    public void signIn() throws Exception {
        TestDeviceId.set("test-installation-id");
        // Manifest checking is turned off so BeaconManager can run in the test application, and
        // the simulator is cleared so no beacon set by an earlier test is ranged.
        BeaconManager.setManifestCheckingDisabled(true);
        BeaconManager.setBeaconSimulator(null);
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        AppDatabase.shared().removeAllData();
        token = server.issueToken(ANN);
        DirectoryService.getFavoriteCount(1L, ANN, token);
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        DirectoryService.getContactPropsById(ANN, token);
        new FeatureSyncer(ANN).replaceFeatures(DirectoryService.getFeatures(ANN, token).getValue());
        // the home page's data: its tiles name the check-in, which the check-in sync looks for
        HomePageRefreshTask home = new HomePageRefreshTask("");
        home.setAuthToken(token);
        home.sync(ANN);
    }

    @After
    public void stopServer() {
        // The simulator is cleared again, since the beacon test installs one that would otherwise
        // stay in place for later tests.
        BeaconManager.setBeaconSimulator(null);
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /** The check-in sync the list's refresh asks for, then the main screen. */
    private void syncAndOpenMainScreen() {
        Bundle extras = new Bundle();
        extras.putLong("myContactId", ANN);
        extras.putString("token", token);
        // The sync runs before the activity is built, so the list reads items already in the
        // database.
        new CheckInSyncer(context, extras).syncCheckIn();
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        // setup takes the activity through create, start and resume, and the screen is kept in nav
        // for the helpers below.
        nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Unlike FeedTestBase.idleUntil, this fails with the given description after 5 s; each
        // round advances the looper by 100 ms of virtual time and sleeps 20 ms of real time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private SelfCheckinListFragment openList() throws InterruptedException {
        // The fragment replaces the main screen's content, and the call returns only after its
        // list shows at least one row.
        SelfCheckinListFragment list = SelfCheckinListFragment.Factory.newInstance("Check-in", 10L, null);
        nav.replaceFragment(list, "checkin");
        idle();
        waitFor("rows", () -> !rows(list(list)).isEmpty());
        return list;
    }

    private static RecyclerView list(Fragment f) {
        return f.requireView().findViewById(R.id.recyclerview);
    }

    /** What each row of the list shows: "# date" for a header, "name: state" for an item. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // A fresh holder is created and bound for each position instead of reading laid-out
        // children, so rows scrolled off screen are read too.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        if (adapter == null) return rows;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.item_title);
            TextView state = holder.itemView.findViewById(R.id.description);
            // A header has no description view, so it is rendered as "# " plus its title; an item
            // becomes, for example, "Evening swim: " followed by its state text.
            rows.add(state == null ? "# " + title.getText() : title.getText() + ": " + state.getText());
        }
        return rows;
    }

    private Fragment screen() {
        // The fragment in content_frame is whichever screen the main screen shows now, so it
        // changes as the test taps through.
        return nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the item's row in the list: its check-in screen opens. */
    private BaseCheckInFragment<?> openItem(String name) throws Exception {
        RecyclerView list = list(openList());
        List<String> shown = rows(list);
        int row = -1;
        // The prefix includes the colon, so header rows and items whose names merely start with
        // the same words are skipped; if several rows match, the last one is taken.
        for (int i = 0; i < shown.size(); i++) if (shown.get(i).startsWith(name + ":")) row = i;
        assertTrue(shown.toString(), row >= 0);
        // Scrolling and idling first makes sure the row has a holder to click.
        list.scrollToPosition(row);
        idle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle();
        assertTrue(String.valueOf(screen()), screen() instanceof BaseCheckInFragment);
        BaseCheckInFragment<?> screen = (BaseCheckInFragment<?>) screen();
        // The screen binds its item in the background, so the test waits until getCheckInItem is
        // set before the caller uses it.
        waitFor("item bound", () -> screen.getCheckInItem() != null);
        return screen;
    }

    /** Puts the device (the LocationManager's GPS provider) at a place. */
    private void placeDeviceAt(double lat, double lon) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The fix carries 10 m accuracy and the current time, and simulateLocation delivers it to
        // the GPS provider's listeners.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setAccuracy(10f);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        idle();
    }

    /** Taps the screen's check-in/out button and OK in the confirmation; returns the dialog shown next. */
    private Dialog tapCheckInAndConfirm(View root) throws Exception {
        root.findViewById(R.id.check_in_button).performClick();
        idle();
        // With no dialog excluded, the first message dialog shown is the confirmation, and button1
        // is its positive button.
        Dialog sure = answerAfter(null);
        sure.findViewById(android.R.id.button1).performClick();
        // The answer is any other message dialog that appears after the confirmation is accepted,
        // which is what the caller inspects.
        waitFor("answer", () -> answerAfter(sure) != null);
        return answerAfter(sure);
    }

    /** The message dialog showing last, other than the given one. */
    private static Dialog answerAfter(Dialog shown) {
        // Goes through every dialog shown so far and keeps the last one that is still showing with
        // a non-empty message and is not the excluded one; it returns null when none qualifies.
        Dialog answer = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d != shown && hasMessage(d)) answer = d;
        }
        return answer;
    }

    private static boolean hasMessage(Dialog d) {
        return d != null && d.isShowing() && d.findViewById(android.R.id.message) instanceof TextView && !messageOf(d).isEmpty();
    }

    private static String messageOf(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String day(LocalDateTime t) {
        // The pattern and US locale produce the same text as the list's day headers.
        return t.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy", Locale.US));
    }

    @Test
    public void listShowsTheSyncedItemsByDate() throws Exception {
        syncAndOpenMainScreen();
        RecyclerView list = list(openList());
        LocalDateTime now = LocalDateTime.now();
        String open = context.getString(R.string.check_in_is_open);
        // the items in the order they start, each day under its header: open day (an hour ago), training (15 minutes ago), committee (in 2 days)
        List<String> expected = new ArrayList<>();
        // A header is added only when the day changes, so two items on the same day share one; if
        // the hour-old item falls before midnight and the other after it, each gets its own
        // header.
        String lastDay = null;
        Object[][] items = {{now.minusHours(1), "Open day helpers: " + open}, {now.minusMinutes(15), "Saturday training: " + open}};
        for (Object[] it : items) {
            String d = day((LocalDateTime) it[0]);
            if (!d.equals(lastDay)) expected.add("# " + d);
            lastDay = d;
            expected.add((String) it[1]);
        }
        // The committee meeting, two days ahead, opens a new day, and its row is checked by prefix
        // below because its state text continues past the shown string.
        expected.add("# " + day(now.plusDays(2)));
        List<String> shown = rows(list);
        // Only the leading rows are compared, so further rows after the meeting may follow.
        assertEquals(expected, shown.subList(0, expected.size()));
        assertTrue(shown.toString(), shown.get(expected.size()).startsWith("Committee meeting: " + context.getString(R.string.check_in_opens_on)));
    }

    /** A GPS item at the club's pool for Ann alone, open now: checked in and out where it is. */
    private static final String SWIM = "<checkin id=\"511\" app=\"105\" name=\"Evening swim\" type=\"in_out\" start=\"-10m\" end=\"+2h\""
            + " lat=\"38.8895\" lon=\"-77.0353\" radius=\"100\" gps-in=\"yes\" gps-out=\"yes\" registered=\"1001\"/>";

    @Test
    public void checkingInAtTheItemsPlaceIsRecordedAndCheckingOutFollows() throws Exception {
        // The item is added before the sync so that it is among the synced items when the list
        // loads.
        server.addCheckIn(SWIM);
        // The location permission is granted before the screen opens, so the screen can use the
        // device's position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        syncAndOpenMainScreen();
        BaseCheckInFragment<?> screen = openItem("Evening swim");
        assertTrue(screen instanceof CheckInMapFragment);
        // the map shows the item's place and its range
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.requireView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        LatLng pool = new LatLng(38.8895, -77.0353);
        assertEquals(pool, map[0].getMarkers().get(0).getPosition());
        assertEquals(pool, map[0].getCircles().get(0).getCenter());
        // The circle's 100 m radius comes from the item's radius attribute, and the marker and
        // circle share the item's coordinates.
        assertEquals(100.0, map[0].getCircles().get(0).getRadius(), 0);
        placeDeviceAt(38.8895, -77.0353);
        Dialog done = tapCheckInAndConfirm(screen.requireView());
        assertEquals(context.getString(R.string.checkin_success_msg_inout), messageOf(done));
        // The server now records ANN as checked in to item 511.
        assertEquals(Collections.singleton(ANN), server.checkedInTo(511));

        done.dismiss();
        TextView button = screen.requireView().findViewById(R.id.check_in_button);
        // The button's label turns to the check-out text only after the check-in is handled, so
        // the test waits for it before tapping again.
        waitFor("check-out button", () -> button.getText().toString().equals(context.getString(R.string.check_out_button)));
        Dialog out = tapCheckInAndConfirm(screen.requireView());
        assertEquals(context.getString(R.string.checkout_success_msg), messageOf(out));
        // Checking out removes ANN, leaving nobody checked in to item 511.
        assertTrue(server.checkedInTo(511).isEmpty());
    }

    @Test
    public void tooFarAwayIsRefusedWithItsMessage() throws Exception {
        server.addCheckIn(SWIM);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        syncAndOpenMainScreen();
        BaseCheckInFragment<?> screen = openItem("Evening swim");
        placeDeviceAt(38.9000, -77.0353); // about 1.2 km north
        // The fix is 0.0105 degrees of latitude, about 1.17 km, from the item's centre, far beyond
        // its 100 m radius, so the answer is the refusal and the server records nobody.
        Dialog refused = tapCheckInAndConfirm(screen.requireView());
        assertEquals(context.getString(R.string.not_in_range_msg), messageOf(refused));
        assertTrue(server.checkedInTo(511).isEmpty());
    }

    @Test
    public void aBeaconRequiredItemChecksInOnlyWithTheBeaconInRange() throws Exception {
        // This item requires a beacon and gives no place, and no location permission is granted in
        // this test.
        server.addCheckIn("<checkin id=\"512\" app=\"105\" name=\"Club night\" type=\"in_only\" start=\"-10m\" end=\"+2h\""
                + " beacon-in=\"yes\" registered=\"1001\"/>");
        syncAndOpenMainScreen();
        BaseCheckInFragment<?> screen = openItem("Club night");
        // No beacon has been ranged yet, so the check-in is refused with the beacon-required
        // message.
        Dialog refused = tapCheckInAndConfirm(screen.requireView());
        assertEquals(context.getString(R.string.checkin_beacon_required), messageOf(refused));
        assertTrue(server.checkedInTo(512).isEmpty());
        refused.dismiss();

        // the club's beacon (the group's selfCheckIn UUID, major 1, minor 2) comes in range
        Beacon clubBeacon = new Beacon.Builder().setId1("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6").setId2("1").setId3("2")
                .setManufacturer(0x004c).setBluetoothAddress("00:11:22:33:44:55").setRssi(-60).setTxPower(-59).build();
        // From now on each simulated scan returns this one beacon.
        BeaconManager.setBeaconSimulator(() -> Collections.singletonList(clubBeacon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // nothing ranged for 10 s: the screen ranges again
        // The check-in is tried again only once the screen's view model holds a closest beacon.
        waitFor("beacon ranged", () -> screen.getBeaconViewModel().getClosestBeacon().getValue() != null);
        Dialog done = tapCheckInAndConfirm(screen.requireView());
        assertEquals(context.getString(R.string.checkin_success_msg_in_only), messageOf(done));
        assertEquals(Collections.singleton(ANN), server.checkedInTo(512));
    }

    @Test
    public void relatedAccountsAreOfferedAndTheChosenOnesCheckedIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        syncAndOpenMainScreen();
        // Ann's daughter Emma is registered for the training too: the server asks which accounts
        BaseCheckInFragment<?> screen = openItem("Saturday training");
        placeDeviceAt(38.8895, -77.0353);
        screen.requireView().findViewById(R.id.check_in_button).performClick();
        idle();
        // The confirmation is answered by hand because the next step is an accounts screen rather
        // than a message dialog.
        answerAfter(null).findViewById(android.R.id.button1).performClick();
        waitFor("accounts", () -> screen() instanceof CheckInAccountsFragment);
        RecyclerView accounts = list(screen());
        // The accounts list shows two checkboxes, one for the signed-in account and one for the
        // related account.
        waitFor("account rows", () -> accounts.getChildCount() == 2);
        assertEquals(context.getString(R.string.self_checkin_accounts_hint_in),
                ((TextView) screen().requireView().findViewById(R.id.hint)).getText().toString());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 2; i++) names.add(((CheckBox) accounts.getChildAt(i)).getText().toString());
        assertEquals(Arrays.asList("Ann Baker", "Emma Baker"), names);

        ((CheckBox) accounts.getChildAt(1)).setChecked(true);
        screen().requireView().findViewById(R.id.check_in_button).performClick();
        waitFor("checked in", () -> !server.checkedInTo(501).isEmpty());
        assertEquals(Collections.singleton(1005L), server.checkedInTo(501));
        // The success message appears after the chosen accounts are checked in.
        waitFor("success", () -> answerAfter(null) != null);
        assertEquals(context.getString(R.string.checkin_success_msg_inout), messageOf(answerAfter(null)));
    }
}
