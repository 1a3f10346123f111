/*
 * Runs the directory sync against a local DirectoryServer: SyncHelper requests a periodic sync,
 * the extras Robolectric recorded for that request are read back, and SyncAdapter.onPerformSync
 * runs with them on the test thread. Each test starts from an empty database with a fresh token
 * for contact 1001 and the current app version stored, then checks Room through its DAOs or raw
 * COUNT queries. The tests cover a full sync, an incremental sync after server changes, the feed,
 * calendar and check-in item syncs, an offline sync, and the fifteen-minute guard on unforced
 * requests.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.Contact;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.SyncStats;
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM;
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM;
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountUtils;
import app.core.AppUtils;
import app.network.SyncAdapter;
import app.permission.core.PreferencesManager;
import io.realm.Realm;
import stubserver.DirectoryServer;

/** The directory sync, started the way the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class DirectorySyncTest {
    private static final long ANN = 1001;
    private static DirectoryServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private AppDatabase db;
    private Account account;
    private String token;

    @BeforeClass
    public static void startServer() throws Exception {
        // Firebase's background threads fail to open their HTTPS connections on this host; with no default handler
        // (Android's runtime has one) Crashlytics' handler would end the JVM on that failure
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println("Uncaught in " + thread.getName() + ": " + e));
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    @Before
    public void setUp() {
        db = AppDatabase.shared();
        // Clearing all data before each test keeps one test's sync results from satisfying
        // another's assertions.
        db.removeAllData();
        token = server.issueToken(ANN);
        account = AccountUtils.getSyncAccount(context);
        // this version of the app has run before, so a finished full sync is followed by incremental ones
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
    }

    /**
     * No force-sync flag here, so the fifteen-minute rule applies unless a test adds it.
     */
    private Bundle user() {
        Bundle extras = new Bundle();
        extras.putLong("myContactId", ANN);
        extras.putString("token", token);
        return extras;
    }

    /** A periodic sync request, run by the sync adapter with the extras the request carried. */
    private void periodicSync() {
        SyncHelper.requestPeriodicSync(context, user());
        // Only the extras recorded for this account and authority are passed on, so the adapter
        // sees what requestPeriodicSync put into the request.
        Bundle sent = ShadowContentResolver.getStatus(account, BaseSyncHelper.getSyncAccountType()).syncExtras;
        new SyncAdapter(context, false).onPerformSync(account, sent, BaseSyncHelper.getSyncAccountType(), null, new SyncResult());
    }

    private int count(String sql) {
        // COUNT(*) always returns exactly one row, so column 0 of the first row is the count;
        // try-with-resources closes the cursor.
        try (Cursor c = db.runQuery(sql)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void fullSyncFillsTheDatabase() {
        periodicSync();

        assertEquals("Riverside Sports Club", db.groupModel().getGroup(10L).getName());
        assertNotNull(db.groupModel().getGroup(21L));
        assertNull(db.groupModel().getGroup(30L));               // Ann is no member there
        assertEquals("Ben", db.contactModel().getContactByContactId(1002L).getFirstName());
        assertNull(db.contactModel().getContactByContactId(1012L));
        assertTrue(count("SELECT COUNT(*) FROM attribute WHERE contactId = 1002") > 0);
        assertNotNull(db.favoriteDao().getFavorite(ANN, 1002L));
        assertTrue(count("SELECT COUNT(*) FROM feature WHERE name = 'activityfeedallowposts'") > 0);
        // The posting feature has one my_features row under top-level group 10, while the file
        // feature has none at all.
        assertEquals(1, count("SELECT COUNT(*) FROM my_features WHERE feature_name = 'activityfeedallowposts' AND topLevelGroupId = 10"));
        assertEquals(0, count("SELECT COUNT(*) FROM my_features WHERE feature_name = 'activityfeedallowfiles'"));
        // The sync records its run in sync_stats; the incremental test shifts this row's start
        // back to let a later unforced sync run.
        SyncStats stats = db.syncStatsModel().getLastSyncStats();
        assertTrue(stats.isSuccess());
    }

    @Test
    public void incrementalSyncBringsTheServersChanges() {
        periodicSync();
        Contact ben = db.contactModel().getContactByContactId(1002L);
        // A local edit that the next sync must overwrite, since the server will report contact
        // 1002 as changed.
        ben.setFirstName("Stale");
        db.contactModel().insert(ben);
        // Checked first, so the later zero count shows the deletion removed rows that existed.
        assertTrue(count("SELECT COUNT(*) FROM groupmember WHERE contactId = 1003") > 0);

        server.touchContact(1002);
        server.deleteContact(1003);
        long rowing = server.addGroup(10, "Rowing");
        // the next periodic sync comes over 15 minutes after the last one
        db.getOpenHelper().getWritableDatabase().execSQL("UPDATE sync_stats SET startStamp = startStamp - 1200000");
        periodicSync();

        // Each server change must arrive: the touched contact's name is restored, the deleted
        // contact's memberships are gone, and the new group is stored under the id the server gave
        // it.
        assertEquals("Ben", db.contactModel().getContactByContactId(1002L).getFirstName());
        assertEquals(0, count("SELECT COUNT(*) FROM groupmember WHERE contactId = 1003"));
        assertEquals("Rowing", db.groupModel().getGroup(rowing).getName());
    }

    @Test
    public void itemSyncsStoreTheAppsItems() {
        periodicSync();
        // The check-in tile is put in Realm before the item syncs, the same way signInAndSync does
        // in CheckInRemindersTest.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserDataRM home = new UserDataRM();
        TileDataRM tile = new TileDataRM();
        tile.setView("checkin");
        home.getHomeItems().add(tile);
        realm.copyToRealmOrUpdate(home);
        realm.commitTransaction();

        assertTrue(new FeedSyncer(context, user()).doFeedSync());
        assertTrue(new CalendarSyncer(context, user()).syncCalendar());
        new CheckInSyncer(context, user()).syncCheckIn();

        // Items are loaded per application id: 101 and 102 must hold the listed item ids, and
        // application 105's check-in items must include registration 501.
        assertTrue(ids(db.appSubItemModel().loadAppSubItems(101)).contains("F101-1"));
        assertTrue(ids(db.appSubItemModel().loadAppSubItems(102)).contains("E102-2"));
        List<Long> registrations = new ArrayList<>();
        for (CheckInItem item : db.checkInItemModel().loadCheckInItems(105)) registrations.add(item.getRegistrationId());
        assertTrue(registrations.toString(), registrations.contains(501L));
    }

    private static List<String> ids(List<AppSubItem> items) {
        List<String> ids = new ArrayList<>();
        for (AppSubItem item : items) ids.add(item.getId());
        return ids;
    }

    @Test
    public void offlineSyncReportsMinus116AndChangesNothing() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the sync must report -116 through the sync-error broadcast, store
        // no groups and write no sync_stats row.
        shadowOf(cm).setActiveNetworkInfo(null);

        periodicSync();

        Intent error = null;
        // The loop keeps the last matching broadcast, so with several errors the final one is
        // checked.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (DCApplication.getInstance().getSyncErrorAction().equals(i.getAction())) error = i;
        assertNotNull(error);
        assertEquals(-116, error.getIntExtra("error_code", 0));
        assertEquals(0, count("SELECT COUNT(*) FROM groups"));
        assertNull(db.syncStatsModel().getLastSyncStats());
    }

    @Test
    public void aRequestIsIgnoredWithinFifteenMinutesOfTheLastSyncUnlessForced() {
        SyncStats last = new SyncStats();
        // A successful sync that began five minutes (300,000 ms) ago and ran for one second,
        // inside the fifteen-minute window.
        last.setStartStamp(System.currentTimeMillis() - 5 * 60 * 1000L);
        last.setEndStamp(last.getStartStamp() + 1000);
        last.setSuccess(true);
        db.syncStatsModel().insert(last);

        // Unforced, the request is ignored and no groups are stored; the same request with
        // force-sync true runs and stores group 10.
        new SyncRunner(context, user(), new SyncHelper(context)).start();
        assertEquals(0, count("SELECT COUNT(*) FROM groups"));

        Bundle forced = user();
        forced.putBoolean("force-sync", true);
        new SyncRunner(context, forced, new SyncHelper(context)).start();
        assertNotNull(db.groupModel().getGroup(10L));
    }
}
