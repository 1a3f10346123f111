/*
 * Shared setup for the feed tests. Before each test it starts a fresh DirectoryServer, points the
 * app at it through a system property, clears the database and fetches favorites, groups, profile
 * and features for contact ANN with a freshly issued token. After each test it clears the
 * properties and stops the server. Subclasses call syncFeed before opening screens so the feed has
 * rows. openFeed, names, row and find read the UI back, while idle and idleUntil run the paused
 * main looper until background work is done.
 */
package app.checkin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.R;

import java.util.ArrayList;
import java.util.List;

import adapters.FeedAdapter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.HashSet;

import api.TestDeviceId;
import api.DirectoryService;
import app.feature.FeatureSyncer;
import app.sync.FeedSyncer;
import app.sync.store.GroupDataWriter;
import stubserver.DirectoryServer;

/** Ann (1001) signed in against a fresh stand-in server: her contacts, groups, apps and features in the database. */
public abstract class FeedTestBase {
    static final long ANN = 1001;
    DirectoryServer server;
    String token;

    @Before
    public void signIn() throws Exception {
        TestDeviceId.set("test-installation-id");
        // Port 0 lets the server take any free port, and the base URL read back from it is what
        // the property carries.
        server = DirectoryServer.start(0);
        // Set before the DirectoryService calls below so that they, and the screens opened later,
        // reach this test's server.
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        // The database is one shared instance, so clearing it keeps rows from an earlier test out
        // of this one.
        AppDatabase.shared().removeAllData();
        token = server.issueToken(ANN);
        DirectoryService.getFavoriteCount(1L, ANN, token);
        DirectoryService.getGroupList(ANN, token, new GroupDataWriter(new HashSet<Long>(), ANN));
        DirectoryService.getContactPropsById(ANN, token); // the profile, as the sign-in keeps it
        new FeatureSyncer(ANN).replaceFeatures(DirectoryService.getFeatures(ANN, token).getValue());
    }

    @After
    public void stopServer() {
        System.clearProperty("directory.serverUrl");
        // Cleared here because openShownMainScreen sets it, and a later test must start with
        // Robolectric's default window visibility.
        System.clearProperty("robolectric.areWindowsMarkedVisible");
        server.stop();
    }

    /** The feed sync the screen's refresh asks for. */
    void syncFeed() {
        // The extras carry the contact id and token under the keys FeedSyncer reads, the same pair
        // the main screen's intent carries.
        Bundle extras = new Bundle();
        extras.putLong("myContactId", ANN);
        extras.putString("token", token);
        new FeedSyncer(DCApplication.getInstance(), extras).doFeedSync();
    }

    NavigationActivity openMainScreen() {
        Intent intent = new Intent(DCApplication.getInstance(), NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        // setup runs the activity through create, start and resume; the idle that follows runs
        // work those steps posted.
        NavigationActivity activity = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The main screen with its window shown, as on a device: Robolectric leaves it GONE, and Fresco's images load only while shown. */
    NavigationActivity openShownMainScreen() {
        System.setProperty("robolectric.areWindowsMarkedVisible", "true");
        return openMainScreen();
    }

    /** Runs the main looper while background work finishes (at most 3 s). */
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop never fails on timeout; each round advances the looper by 50 ms of virtual time
        // and then sleeps 20 ms of real time so background threads can post their results. Callers
        // assert afterwards.
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The feed screen as the main screen's menu opens it. */
    ActivityFeedFragment openFeed(NavigationActivity activity) throws InterruptedException {
        ActivityFeedFragment feed = ActivityFeedFragment.Companion.newFeed();
        activity.replaceFragment(feed, "feed");
        idle();
        // The feed counts as open once its adapter holds at least one item, which needs a prior
        // syncFeed.
        idleUntil(() -> feedList(feed).getAdapter() != null && feedList(feed).getAdapter().getItemCount() > 0);
        return feed;
    }

    static RecyclerView feedList(ActivityFeedFragment feed) {
        return feed.requireView().findViewById(R.id.recyclerview);
    }

    /** The names of the listed items, top down. */
    static List<String> names(ActivityFeedFragment feed) {
        FeedAdapter adapter = (FeedAdapter) feedList(feed).getAdapter();
        List<String> out = new ArrayList<>();
        // A missing adapter yields an empty list, and the names are read from the adapter's
        // current list, not from laid-out rows.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) out.add(adapter.getCurrentList().get(i).getName());
        return out;
    }

    /** The row of the named item, scrolled into view. */
    static RecyclerView.ViewHolder row(ActivityFeedFragment feed, String name) {
        RecyclerView list = feedList(feed);
        int position = names(feed).indexOf(name);
        // Scrolling and then idling lays out the row, so findViewHolderForAdapterPosition can
        // return its holder; it returns null for a row that is not laid out.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        // Searches depth first through each fragment and its child fragment manager, returning the
        // first instance met in the managers' listing order, or null.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return (T) f;
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    static void idle() {
        // Runs everything due now on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
