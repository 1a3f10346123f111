/*
 * Starts a local DirectoryServer for the class and routes the app to it through
 * directory.serverUrl. One test saves a session for contact 1001, calls the push service's
 * onNewToken, then polls the server for that token. Another builds a RemoteMessage with title,
 * body and deep_link data and inspects the notification Robolectric recorded. The third runs a
 * forced sync and reads the saved notification channels back from the database.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NotificationChannel;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pridavio.members.gcmservice.DCGCMService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppUtils;
import app.permission.core.PreferencesManager;
import app.sync.SyncRunner;
import stubserver.DirectoryServer;

/** Push: a new token reaches the directory server for the signed-in user; a message becomes a notification; the sync keeps the channels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class PushMessagingTest {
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
    public void aNewTokenIsRegisteredForTheSignedInUser() throws Exception {
        AppDatabase.shared().removeAllData();
        // what sign-in leaves behind: the account data with the encrypted session token
        new PreferencesManager().saveTokenForContact(1001L, server.issueToken(1001), 10L);

        // setupService takes the service through its creation lifecycle before onNewToken is
        // called.
        Robolectric.setupService(DCGCMService.class).onNewToken("push-token-1");

        // The token reaches the server off the test thread, so the test polls every 50 ms for up
        // to five seconds before the final assertion.
        long until = System.currentTimeMillis() + 5000;
        while (!server.notificationTokensOf(1001).contains("push-token-1") && System.currentTimeMillis() < until) Thread.sleep(50);
        assertTrue(server.notificationTokensOf(1001).contains("push-token-1"));
    }

    @Test
    public void aMessageIsPostedWithItsDeepLink() {
        // The message carries only data keys, no notification part, so the posted notification is
        // built by the service from title and deep_link.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-1")
                .addData("title", "Match moved").addData("body", "Saturday's match starts at 11").addData("deep_link", "calendar/102").build();

        Robolectric.setupService(DCGCMService.class).onMessageReceived(message);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // One message must post exactly one notification.
        assertEquals(1, posted.size());
        assertEquals("Match moved", shadowOf(posted.get(0)).getContentTitle().toString());
        // The content intent's saved Intent must carry deep_link as a string extra with the
        // message's value.
        assertEquals("calendar/102", shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("deep_link"));
    }

    @Test
    public void theSyncSavesTheChannelsTheServerLists() {
        AppDatabase.shared().removeAllData();
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
        Context context = RuntimeEnvironment.getApplication();
        Bundle user = new Bundle();
        user.putLong("myContactId", 1001);
        user.putString("token", server.issueToken(1001));
        user.putBoolean("force-sync", true);
        new SyncRunner(context, user, new SyncHelper(context)).start();

        List<String> names = new ArrayList<>();
        // The expected names are in alphabetical order, so the check also fixes the order getAll
        // returns.
        for (NotificationChannel ch : AppDatabase.shared().notificationChannelModel().getAll()) names.add(ch.getName());
        // the channels of Ann's groups: the club, its swimming section and the parents' association
        assertEquals(Arrays.asList("Club news", "Match results", "Parents", "Swimming"), names);
    }
}
