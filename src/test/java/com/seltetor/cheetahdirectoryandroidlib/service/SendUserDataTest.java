/*
 * Starts a local DirectoryServer once for the class and points the app at it through the
 * directory.serverUrl system property. Before each test it clears the database, saves a session
 * for contact 1001 in group 10, runs a forced sync and stores one failed upload for group 10. One
 * test drives the intent service once. The other calls the worker's doWork directly. Both then
 * read what the server recorded and what is left in PreferencesManager.
 */
package com.seltetor.cheetahdirectoryandroidlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.work.SendUserDataWorker;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import app.core.AppUtils;
import app.permission.core.PreferencesManager;
import app.sync.SyncRunner;
import stubserver.DirectoryServer;
import userdata.FailedUploads;
import userdata.UserData;

/** SendUserDataIntentService and SendUserDataWorker resend uploads that failed before to the group's contact-update app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class SendUserDataTest {
    private static DirectoryServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    private final PreferencesManager prefs = new PreferencesManager();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is why the base URL is read from the
        // server afterwards.
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        // The property is cleared before the server stops, so later test classes don't inherit a
        // URL that no longer answers.
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /** Ann signed in, her directory synced, and one upload to the club (group 10) failed before. */
    @Before
    public void setUp() {
        AppDatabase.shared().removeAllData();
        // PreferencesManager's preferences are static: drop what an earlier test's sign-in left to upload
        prefs.saveUserDataToUpload(null);
        prefs.setApplicationVersion(AppUtils.getVersionCode());
        String token = server.issueToken(1001);
        // The one server-issued token is both saved for contact 1001 in group 10 and put in the
        // sync bundle, so the sync and the uploads act as the same user.
        prefs.saveTokenForContact(1001L, token, 10L);
        Bundle user = new Bundle();
        user.putLong("myContactId", 1001);
        user.putString("token", token);
        user.putBoolean("force-sync", true);
        new SyncRunner(context, user, new SyncHelper(context)).start();

        FailedUploads uploads = new FailedUploads();
        uploads.userDataByGroupIds = new HashMap<>();
        // The failed uploads are keyed by group id; group 10 holds the only entry.
        uploads.userDataByGroupIds.put(10L, login("2026-12-01 08:00:00"));
        prefs.saveFailedUploads(uploads);
    }

    /**
     * Builds the minimal UserData the tests need: loginDate is the value the server's record is
     * checked against, and retryCount starts at 1.
     */
    private static UserData login(String date) {
        UserData data = new UserData();
        data.loginDate = date;
        data.retryCount = 1;
        return data;
    }

    @Test
    public void theServiceResendsAFailedUploadAndDropsIt() {
        // A bare Intent is enough. Robolectric creates the service and runs handleIntent on the
        // test thread, so the assertions see its finished work.
        Robolectric.buildIntentService(SendUserDataIntentService.class, new Intent()).create().handleIntent();

        assertEquals("2026-12-01 08:00:00", server.lastLoginOf(1001));
        // The failed-upload map is read back from preferences; empty means the group 10 entry was
        // removed once sent.
        assertTrue(prefs.getFailedUploads().userDataByGroupIds.isEmpty());
    }

    @Test
    public void theWorkerResendsAFailedUploadThenSendsTheCurrentData() {
        // A current upload with a later loginDate is queued beside the failed one. The server's
        // last login matching this later date shows it was sent after the failed one.
        prefs.saveUserDataToUpload(login("2026-12-15 19:30:00"));
        // WorkerParameters is built by hand with empty input data, no tags, run attempt 1 and a
        // direct executor (Runnable::run), so doWork runs synchronously without WorkManager.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Runnable::run, null, null, null, null);

        ListenableWorker.Result result = new SendUserDataWorker(context, params).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        assertEquals("2026-12-15 19:30:00", server.lastLoginOf(1001));
        assertTrue(prefs.getFailedUploads().userDataByGroupIds.isEmpty());
        // Both queues must be empty afterwards: the failed-upload map and the pending current
        // data.
        assertNull(prefs.getUserDataToUpload());
    }
}
