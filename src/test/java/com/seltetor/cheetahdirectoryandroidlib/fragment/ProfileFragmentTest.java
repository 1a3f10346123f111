package com.seltetor.cheetahdirectoryandroidlib.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.BaseCheetahHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import accounts.AccountUtils;
import api.ApiRequests;
import app.core.AppUtils;
import app.network.SyncAdapter;
import app.permission.core.PreferencesManager;
import stubserver.DirectoryServer;

/** My profile, hosted by the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileFragmentTest {
    private static final long ANN = 1001;
    private final Context context = RuntimeEnvironment.getApplication();
    private DirectoryServer server;
    private String token;

    @Before
    public void signedInAndSynced() throws Exception {
        // the Firebase installation id, as its listener stores it (Firebase's components do not start here)
        java.lang.reflect.Method setDeviceId = ApiRequests.class.getDeclaredMethod("setDeviceId", String.class);
        setDeviceId.setAccessible(true);
        setDeviceId.invoke(null, "test-installation-id");
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        AppDatabase.shared().removeAllData();
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
        token = server.issueToken(ANN);
        new PreferencesManager().saveTokenForContact(ANN, token, ANN);
        BaseCheetahHostActivity.token = token;
        Bundle user = new Bundle();
        user.putLong("myContactId", ANN);
        user.putString("token", token);
        SyncHelper.requestFullSync(context, user);
        runRequestedSync();
    }

    @After
    public void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /** Runs the sync last requested, as the system's sync service would, and marks it done. */
    private void runRequestedSync() {
        Account account = AccountUtils.getSyncAccount(context);
        String authority = BaseSyncHelper.getSyncAccountType();
        Bundle sent = ShadowContentResolver.getStatus(account, authority).syncExtras;
        new SyncAdapter(context, false).onPerformSync(account, sent, authority, null, new SyncResult());
        ContentResolver.cancelSync(account, authority);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NavigationActivity mainScreen() {
        Intent intent = new Intent(context, NavigationActivity.class);
        intent.putExtra("myContactId", ANN);
        intent.putExtra("token", token);
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
        return nav;
    }

    private ProfileFragment openProfile(NavigationActivity nav) {
        ProfileFragment profile = new ProfileFragment();
        nav.replaceFragment(profile, "profile");
        idle();
        return profile;
    }

    /** The texts of the profile list's rows, as they are drawn. */
    private static List<String> rowTexts(ProfileFragment profile) {
        List<String> texts = new ArrayList<>();
        ListView list = profile.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) collect(adapter.getView(i, null, list), texts);
        return texts;
    }

    private static void collect(View v, List<String> into) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    @Test
    public void profileShowsMySyncedAttributesAndGroups() throws Exception {
        ProfileFragment profile = openProfile(mainScreen());
        List<String> texts = rowTexts(profile);
        assertTrue(texts.toString(), texts.contains("ann.baker@example.org"));
        assertTrue(texts.toString(), texts.contains("Swimming"));
    }
}
