package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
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

    @Test
    public void aSyncBroadcastsStartedStepAndFinished() {
        Context context = RuntimeEnvironment.getApplication();
        DCApplication app = DCApplication.getInstance();
        AppDatabase.shared().removeAllData();
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
        List<Intent> heard = new ArrayList<>();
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

        Bundle user = new Bundle();
        user.putLong("myContactId", 1001);
        user.putString("token", server.issueToken(1001));
        SyncHelper.requestPeriodicSync(context, user);
        Account account = AccountUtils.getSyncAccount(context);
        Bundle sent = ShadowContentResolver.getStatus(account, BaseSyncHelper.getSyncAccountType()).syncExtras;
        new app.network.SyncAdapter(context, false).onPerformSync(account, sent, BaseSyncHelper.getSyncAccountType(), null, new SyncResult());
        ShadowLooper.idleMainLooper();

        List<String> actions = new ArrayList<>();
        for (Intent i : heard) actions.add(i.getAction());
        assertEquals(actions.toString(), 4, heard.size());
        assertEquals(app.getSyncStartedAction(), actions.get(0));
        assertEquals(SyncHelper.SyncType.Periodic.getCode(), heard.get(0).getIntExtra("sync_type", -1));
        assertEquals("sync_step_groups", heard.get(1).getStringExtra("sync_step_name"));
        // the full sync's change notice, then the end of all steps
        assertEquals(app.getSyncFinishedAction(), actions.get(2));
        assertTrue(heard.get(2).getBooleanExtra("data_changed", false));
        assertFalse(heard.get(2).getBooleanExtra("all_syncs_finished", true));
        assertEquals(app.getSyncFinishedAction(), actions.get(3));
        assertTrue(heard.get(3).getBooleanExtra("all_syncs_finished", false));
    }
}
