/*
 * Checks which broadcasts a sync sends and in what order. listen() registers one receiver for the
 * app's four sync actions and appends each intent to heard as it arrives. periodicSync() clears
 * the database, runs a periodic sync for contact 1001 through the sync adapter with the extras
 * SyncHelper recorded, then idles the main looper. listen() must run before periodicSync(), or
 * heard stays empty.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import accounts.AccountUtils;
import app.core.AppUtils;
import app.permission.core.PreferencesManager;
import stubserver.DirectoryServer;

/** The sync broadcasts a screen hears (registered as BaseBroadcastReceivingActivity registers) while a sync runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class SyncBroadcastTest {
    private static DirectoryServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final DCApplication app = DCApplication.getInstance();
    /**
     * Received intents in arrival order; JUnit builds a new test instance for each test method, so
     * every test starts with an empty list.
     */
    private final List<Intent> heard = new ArrayList<>();

    /** A receiver registered as BaseBroadcastReceivingActivity registers its own. */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(app.getSyncErrorAction());
        filter.addAction(app.getSyncStartedAction());
        filter.addAction(app.getSyncStepAction());
        filter.addAction(app.getSyncFinishedAction());
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /** A periodic sync request for Ann, run by the sync adapter. */
    private void periodicSync(String token) {
        AppDatabase.shared().removeAllData();
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
        Bundle user = new Bundle();
        user.putLong("myContactId", 1001);
        user.putString("token", token);
        SyncHelper.requestPeriodicSync(context, user);
        Account account = AccountUtils.getSyncAccount(context);
        Bundle sent = ShadowContentResolver.getStatus(account, BaseSyncHelper.getSyncAccountType()).syncExtras;
        new app.network.SyncAdapter(context, false).onPerformSync(account, sent, BaseSyncHelper.getSyncAccountType(), null, new SyncResult());
        // Idling the main looper runs any broadcast deliveries still queued on it, so heard is
        // complete when the test reads it.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aSyncBroadcastsStartedStepAndFinished() {
        listen();
        periodicSync(server.issueToken(1001));

        List<String> actions = new ArrayList<>();
        for (Intent i : heard) actions.add(i.getAction());
        // Exactly four broadcasts, started, one step and two finished, with the list of actions as
        // the failure message.
        assertEquals(actions.toString(), 4, heard.size());
        assertEquals(app.getSyncStartedAction(), actions.get(0));
        // The -1 default makes a missing sync_type fail instead of matching by chance.
        assertEquals(SyncHelper.SyncType.Periodic.getCode(), heard.get(0).getIntExtra("sync_type", -1));
        assertEquals("sync_step_groups", heard.get(1).getStringExtra("sync_step_name"));
        // the full sync's change notice, then the end of all steps
        assertEquals(app.getSyncFinishedAction(), actions.get(2));
        // Each default is the opposite of the expected value, so a missing extra fails: the first
        // finished broadcast reports changed data with syncs still pending, and the second reports
        // all syncs finished.
        assertTrue(heard.get(2).getBooleanExtra("data_changed", false));
        assertFalse(heard.get(2).getBooleanExtra("all_syncs_finished", true));
        assertEquals(app.getSyncFinishedAction(), actions.get(3));
        assertTrue(heard.get(3).getBooleanExtra("all_syncs_finished", false));
    }

    @Test
    public void aFailedSyncBroadcastsTheErrorAndPostsTheErrorNotification() {
        String token = server.issueToken(1001);
        // The token is issued and then expired on the server, so the one the sync sends is no
        // longer valid.
        server.expireTokens();
        listen();
        periodicSync(token);

        Intent error = null;
        // The last error broadcast is kept; it must carry the periodic type, and a finished
        // broadcast must still come last.
        for (Intent i : heard) if (app.getSyncErrorAction().equals(i.getAction())) error = i;
        assertNotNull(error);
        assertEquals(SyncHelper.SyncType.Periodic.getCode(), error.getIntExtra("sync_type", -1));
        assertEquals(app.getSyncFinishedAction(), heard.get(heard.size() - 1).getAction());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The error notification is looked up by id 1 and recognised by its title string resource.
        Notification shown = shadowOf(nm).getNotification(1);
        assertNotNull(shown);
        assertEquals(context.getString(R.string.sync_service_error_notification_title), shadowOf(shown).getContentTitle().toString());
    }
}
