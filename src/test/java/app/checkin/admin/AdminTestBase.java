/*
 * Shared fixture for the check-in admin tests. Each test starts a local directory server on a free
 * port, puts its address in a system property, records two check-ins to check-in 501, and signs
 * the admin contact in with a token issued by that server. It then fills the cleared local
 * database through the calls the app itself makes (favorites, groups, home-page tiles, check-in
 * sync), and only afterwards launches the navigation activity, so its first screen reads
 * already-synced data. Subclasses drive the UI with idle and await and read list rows through row
 * and rows.
 */
package app.checkin.admin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import api.TestDeviceId;
import api.DirectoryService;
import app.checkin.SelfCheckInAdminFragment;
import app.core.TileNavigator;
import app.permission.core.PreferencesManager;
import app.sync.CheckInSyncer;
import app.sync.store.GroupDataWriter;
import app.task.HomePageRefreshTask;
import stubserver.DirectoryServer;

/** The main screen signed in as Ann (admin of two check-ins) after a sync with the stand-in server; Ben and Emma are at Saturday training. */
abstract class AdminTestBase {
    /**
     * Contact id of the signed-in admin. It is passed twice to saveTokenForContact and sent as
     * myContactId in both the sync extras and the activity intent.
     */
    static final long ANN = 1001;
    DirectoryServer server;
    NavigationActivity nav;

    @Before
    public void setUp() throws Exception {
        TestDeviceId.set("test-installation-id");
        // Started on port 0, with the real address read back through getBaseUrl, so the property
        // below can only be set after start.
        server = DirectoryServer.start(0);
        // The server address goes into this system property, and tearDown clears it again after
        // each test.
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        // Ben and Emma are at Saturday training already
        server.checkIn(501, 1002);
        server.checkIn(501, 1005);
        // The token must come from the running server, so it is issued after start and before any
        // app call that sends it.
        String token = server.issueToken(ANN);
        // Empties the shared database first, so only what the syncs below write is present when
        // the screens load.
        AppDatabase.shared().removeAllData();
        new PreferencesManager().saveTokenForContact(ANN, token, ANN);
        // the contacts, the groups and their apps, the home page's tiles, then the check-in sync
        DirectoryService.getFavoriteCount(1L, ANN, token);
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        HomePageRefreshTask home = new HomePageRefreshTask("");
        home.setAuthToken(token);
        home.sync(ANN);
        Bundle extras = new Bundle();
        extras.putLong("myContactId", ANN);
        extras.putString("token", token);
        // Runs the check-in sync directly with the same extras keys the activity receives, so the
        // two check-ins made on the server are already stored locally when the list first loads.
        new CheckInSyncer(RuntimeEnvironment.getApplication(), extras).syncCheckIn();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        // setup() takes the activity through create, start and resume. idle() then runs what it
        // posted to the main looper.
        nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /**
     * Runs the tasks queued on the paused main looper that are due at the current clock time.
     * Tasks delayed into the future stay queued.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls done for up to 5 seconds of wall-clock time. Each pass advances the main looper clock
     * by 50 ms to release delayed tasks, then sleeps 10 ms so background work such as network
     * calls can progress. The final check fails with "timed out" only if done is still false after
     * the deadline.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The fragment currently in the content frame, which each navigation step replaces.
     */
    Fragment current() {
        return nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the check-in list as its home-page tile does, then the admin list from its menu, and waits for its rows. */
    RecyclerView openAdminList() throws Exception {
        // Navigates with the same call a home-page tile uses, with no extra data.
        TileNavigator.Companion.navigate(10L, "checkin", nav, null);
        idle();
        Menu menu = ((Toolbar) nav.findViewById(R.id.my_toolbar)).getMenu();
        // Waits until the toolbar menu holds the admin item before invoking it, because
        // performIdentifierAction on an absent id does nothing.
        await(() -> menu.findItem(R.id.checkin_admin) != null);
        menu.performIdentifierAction(R.id.checkin_admin, 0);
        idle();
        assertTrue(current() instanceof SelfCheckInAdminFragment);
        RecyclerView list = current().requireView().findViewById(R.id.recyclerview);
        // Three conditions must hold: an adapter is set, it reports items, and at least one row is
        // laid out as a child. All three are needed because row and rows only look at laid-out
        // children.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /** The row of the check-in named name. */
    static android.view.View row(RecyclerView list, String name) {
        // Only laid-out children are searched, so a row scrolled off screen is reported as
        // missing. The first matching title wins.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && name.equals(title.getText().toString())) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }

    /** "name count/max" for each check-in row of the list. */
    static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView count = list.getChildAt(i).findViewById(R.id.people_count);
            // Rows without a people_count view are skipped. For example, the title Saturday
            // training with count text 2/30 yields "Saturday training 2/30".
            if (count == null) continue;
            TextView title = list.getChildAt(i).findViewById(R.id.item_title);
            rows.add(title.getText() + " " + count.getText());
        }
        return rows;
    }
}
