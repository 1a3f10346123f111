/*
 * Tests check-in reminder scheduling end to end against a local DirectoryServer that also holds an
 * open check-in, 504. signInAndSync clears local data, signs a contact in, runs a forced full sync
 * and then the check-in sync, which leaves a WorkManager job enqueued under a unique name. job()
 * waits for that job and loads its stored WorkSpec, and run() executes MyWorker on it directly
 * instead of waiting out the delay. The results are read through Robolectric shadows for
 * notifications, started services and fragments, and waitFor covers work that ends on other
 * threads or on the main looper.
 */
package app.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CTU;
import com.seltetor.cheetahdirectoryandroidlib.realmdata.TileDataRM;
import com.seltetor.cheetahdirectoryandroidlib.realmdata.UserDataRM;
import com.seltetor.cheetahdirectoryandroidlib.reminders.MyWorker;
import com.seltetor.cheetahdirectoryandroidlib.reminders.ReminderUtils;
import com.seltetor.cheetahdirectoryandroidlib.service.AutoCheckInService;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.simulator.StaticBeaconSimulator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import api.TestDeviceId;
import app.checkin.CheckInMapFragment;
import app.core.AppUtils;
import app.permission.core.PreferencesManager;
import app.sync.CheckInSyncer;
import app.sync.SyncRunner;
import io.realm.Realm;
import shadows.BeaconScanShadow;
import shadows.PlayServicesShadow;
import stubserver.DirectoryServer;

/**
 * Check-in reminders and the automatic check-in, as the check-in sync schedules them with
 * WorkManager and MyWorker runs them, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class, shadows = {PlayServicesShadow.class, BeaconScanShadow.class})
public class CheckInRemindersTest {
    // Contact ids on the server: 1001 is listed as registered for check-in 504, and 1004's synced
    // data holds item 502.
    private static final long ANN = 1001, DAVID = 1004;
    private static DirectoryServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test in the class, and its URL goes into the directory.serverUrl
        // property before any test runs; stopServer clears the property.
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        // the pool session's check-in is open now; its beacon is required and checks in by itself
        server.addCheckIn("<checkin id=\"504\" app=\"105\" name=\"Pool session\" type=\"in_only\" start=\"-10m\" end=\"+2h\""
                + " beacon-in=\"yes\" auto-beacon=\"yes\" code=\"POOL504\" registered=\"1001\" admins=\"1003\"/>");
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /** The member signed in and synced, with the check-in tile on the home page; returns the sync's user extras. */
    private Bundle signInAndSync(long contactId) {
        TestDeviceId.set("test-installation-id");
        // Each sign-in starts from an empty database, with the installation id and current app
        // version recorded before the sync runs.
        AppDatabase.shared().removeAllData();
        PreferencesManager prefs = new PreferencesManager();
        prefs.setApplicationVersion(AppUtils.getVersionCode());
        String token = server.issueToken(contactId);
        prefs.saveTokenForContact(contactId, token, 10L);
        Bundle user = new Bundle();
        user.putLong("myContactId", contactId);
        user.putString("token", token);
        // force-sync makes the runner sync even within fifteen minutes of a finished sync, as
        // DirectorySyncTest's last test shows.
        user.putBoolean("force-sync", true);
        new SyncRunner(context, user, new SyncHelper(context)).start();

        // The home page with its check-in tile is written to Realm after the full sync and just
        // before syncCheckIn, so the check-in sync runs with the tile in place.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        UserDataRM home = new UserDataRM();
        TileDataRM tile = new TileDataRM();
        tile.setView("checkin");
        home.getHomeItems().add(tile);
        realm.copyToRealmOrUpdate(home);
        realm.commitTransaction();
        new CheckInSyncer(context, user).syncCheckIn();
        return user;
    }

    /** The job WorkManager holds under the unique name, once enqueued. */
    private static WorkSpec job(String uniqueName) throws Exception {
        // Polls up to 100 times, 20 ms apart (about two seconds), in case WorkManager does not
        // report the job yet; the job must then be the only one under the name and still waiting
        // to run.
        List<WorkInfo> infos = Collections.emptyList();
        for (int i = 0; i < 100 && infos.isEmpty(); i++) {
            infos = WorkManager.getInstance(DCApplication.getInstance()).getWorkInfosForUniqueWork(uniqueName).get();
            if (infos.isEmpty()) Thread.sleep(20);
        }
        assertEquals(uniqueName, 1, infos.size());
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        String id = infos.get(0).getId().toString();
        // WorkManager's own store of the job (its input and delay); Room refuses the main thread
        return Executors.newSingleThreadExecutor().submit(() ->
                WorkManagerImpl.getInstance(DCApplication.getInstance()).getWorkDatabase().workSpecDao().getWorkSpec(id)).get();
    }

    /** Runs the job's worker, as WorkManager does when the job is due. */
    private ListenableWorker.Result run(WorkSpec job) {
        // Uses the job's own id and input, no tags, a first run attempt, and Runnable::run so
        // anything posted to the executor runs inline; doWork is called synchronously, so its
        // effects are in place on return.
        WorkerParameters params = new WorkerParameters(UUID.fromString(job.id), job.input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        return new MyWorker(context, params).doWork();
    }

    /** Polls the condition, running the main looper (and with passTime its delayed tasks) in between. */
    private static void waitFor(String what, boolean passTime, BooleanSupplier condition) throws InterruptedException {
        // The five-second deadline is real time, and the condition is checked before any waiting,
        // so an already true condition returns at once.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // With passTime, each round advances looper time by 200 ms so delayed posts run, while
            // idle() runs only tasks already due; the real 20 ms sleep lets background threads
            // progress.
            if (passTime) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void aReminderIsScheduledAndItsNotificationNamesTheItem() throws Exception {
        signInAndSync(DAVID);
        CheckInItem meeting = AppDatabase.shared().checkInItemModel().getCheckInItem(502);

        // The unique name joins the prefix, the item's name and its reminder_time_utc with spaces.
        WorkSpec job = job("checkIn_reminder " + meeting.getName() + " " + meeting.getReminder_time_utc());
        // The expected delay is the reminder instant, parsed as UTC, minus now; since the job was
        // enqueued during the sync, one minute of slack is allowed: a reminder 1,800,000 ms away
        // accepts an initialDelay from 1,740,000 to 1,860,000 ms.
        long untilReminder = meeting.getReminderDateInstUTC(new CTU().yyyy_MM_dd__HHmmss__UTC).getTime()
                - System.currentTimeMillis();
        assertTrue("delay " + job.initialDelay + " for " + untilReminder, Math.abs(job.initialDelay - untilReminder) < 60_000);

        // Running the worker must post exactly one notification, titled with the item's name,
        // whose tap intent opens DirectoryEntryPoint with reminder type 1 and the item's ids.
        assertTrue(run(job) instanceof ListenableWorker.Result.Success);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Committee meeting", shadowOf(shown.get(0)).getContentTitle().toString());
        Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(DirectoryEntryPoint.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("reminder_type", -1));
        assertEquals(502, open.getLongExtra("registrationId", -1));
        assertEquals(105, open.getLongExtra("applicationId", -1));
    }

    @Test
    public void aReminderNotificationOpensTheItemsCheckIn() throws Exception {
        // No sync runs here; the worker gets the reminder data directly, so only a stored token
        // for contact 1004 is needed.
        String token = server.issueToken(DAVID);
        new PreferencesManager().saveTokenForContact(DAVID, token, 10L);
        // the reminder job's data, as ReminderUtils gives it to a check-in's reminder
        Data reminder = new Data.Builder().putString("title", "Committee meeting").putString("subtitle", "")
                .putInt("reminder_type", ReminderUtils.ReminderType.CheckIn.getTypeNum())
                .putLong("registrationId", 502).putLong("applicationId", 105).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), reminder, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);
        new MyWorker(context, params).doWork();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // tapped: the entry screen, signed in, hands the extras on to the main screen with the user
        // (BaseCheetahLoginActivity.collectExtras; its stored-token sign-in is SignInTest's), which
        // opens the item's check-in
        Intent main = new Intent(context, NavigationActivity.class).putExtras(open);
        main.putExtra("myContactId", DAVID);
        main.putExtra("token", token);
        // setup() creates, starts and resumes the activity; the check-in fragment may come later,
        // so looper time is advanced until a CheckInMapFragment holds the checkIn502 tag.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
        waitFor("the item's check-in", true, () -> nav.getSupportFragmentManager().findFragmentByTag("checkIn502") instanceof CheckInMapFragment);
        Bundle item = nav.getSupportFragmentManager().findFragmentByTag("checkIn502").requireArguments();
        assertEquals(502, item.getLong("registrationId"));
        assertEquals(105, item.getLong("applicationId"));
    }

    @Test
    public void theAutomaticServiceChecksInWhenTheBeaconIsSeen() throws Exception {
        signInAndSync(ANN);
        // The AutoCheckIn job is named like the reminder job, with its own prefix.
        CheckInItem pool = AppDatabase.shared().checkInItemModel().getCheckInItem(504);
        WorkSpec job = job("AutoCheckIn " + pool.getName() + " " + pool.getReminder_time_utc());

        // the job is due: the worker starts the service, which waits for the beacon
        StaticBeaconSimulator nearby = new StaticBeaconSimulator();
        // With no beacons in range, the first run shows that starting the service alone does not
        // check in.
        nearby.setBeacons(Collections.emptyList());
        BeaconManager.setBeaconSimulator(nearby);
        run(job);
        // The worker only asks for the service; the test takes the recorded start intent, builds
        // the service from it and delivers one start command with flags 0 and start id 1.
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AutoCheckInService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(AutoCheckInService.class, start).create().startCommand(0, 1);
        // Real time plus an idle lets the service's startup work settle before checking that the
        // server has no check-in for 1001 yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(server.checkedInTo(504).contains(ANN));

        // The simulated beacon carries the app's own beacon UUID as its first id.
        nearby.setBeacons(Collections.singletonList(new Beacon.Builder()
                .setId1(DCApplication.getInstance().getBeaconUuid()).setId2("1").setId3("2")
                .setManufacturer(0x0118).setBluetoothAddress("00:11:22:33:44:55").setRssi(-60).setTxPower(-59).build()));
        // After the list changes a scan cycle is run; the test then waits without advancing looper
        // time, first for the server to record the check-in and then for item 504 to be stored as
        // checked in.
        BeaconScanShadow.scanCycle();
        waitFor("the automatic check-in", false, () -> server.checkedInTo(504).contains(ANN));
        waitFor("the item stored as checked in", false, () -> AppDatabase.shared().checkInItemModel().getCheckInItem(504).is_checked_in());
    }
}
