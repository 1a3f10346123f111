/*
 * Robolectric tests for the signed-in user's profile, and for the group, web and sign-out screens
 * reached from it, against a DirectoryServer on a free local port. The setup signs in and then
 * runs a full sync inside the test process: SyncHelper only records the request, and
 * runRequestedSync hands its extras to SyncAdapter. The tests launch NavigationActivity, reach
 * screens through home-page tiles or replaceFragment, read rows by walking their views, and check
 * the screen, the local database and the server. In the paused looper mode, main-thread work runs
 * only when idle or idleFor advance it; delayed work, such as the 5 s wait before privacy changes
 * are sent, needs the clock moved on.
 */
package com.seltetor.cheetahdirectoryandroidlib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetor.cheetahdirectoryandroidlib.BaseCheetahHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.DirectoryEntryPoint;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.ComplexAttribute;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.NewSpot;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.UserAccountData;
import com.seltetor.cheetahdirectoryandroidlib.service.SendUserDataIntentService;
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
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import accounts.AccountUtils;
import api.TestDeviceId;
import app.alerts.HomePageFragment;
import app.core.AppUtils;
import api.DirectoryService;
import app.helpers.DataListCache;
import app.network.SyncAdapter;
import app.permission.core.PreferencesManager;
import app.permission.core.YesNoValue;
import model.CachedItem;
import stubserver.DirectoryServer;

/** My profile, hosted by the main screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ProfileFragmentTest {
    /**
     * Contact id of the signed-in user; tokens, syncs and server checks are keyed by it.
     */
    private static final long ANN = 1001;
    /**
     * The Robolectric application, taken again for each test instance.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private DirectoryServer server;
    private String token;

    @Before
    public void signedInAndSynced() throws Exception {
        // Firebase sessions messages its lifecycle service, which the host never binds, from a background thread;
        // with no default handler (Android's runtime has one) Crashlytics' handler would end the JVM on that failure
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println("Uncaught in " + thread.getName() + ": " + e));
        // the Firebase installation id, as its listener stores it (Firebase's components do not start here)
        TestDeviceId.set("test-installation-id");
        server = DirectoryServer.start(0);
        System.setProperty("directory.serverUrl", server.getBaseUrl());
        AppDatabase.shared().removeAllData();
        // Stores the running app's version code, so the stored version matches it.
        new PreferencesManager().setApplicationVersion(AppUtils.getVersionCode());
        token = server.issueToken(ANN);
        new PreferencesManager().saveTokenForContact(ANN, token, ANN);
        // A static field shared by every test, so each setUp overwrites it with its own token.
        BaseCheetahHostActivity.token = token;
        Bundle user = new Bundle();
        user.putLong("myContactId", ANN);
        user.putString("token", token);
        // This only records a sync request with the content resolver; nothing runs until
        // runRequestedSync.
        SyncHelper.requestFullSync(context, user);
        runRequestedSync();
        // sign-in chooses the first group
        UserAccountData.updateUserDataWithUIChosenGroup(10L);
    }

    @After
    public void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /** Runs the sync last requested, as the system's sync service would, and marks it done. */
    private void runRequestedSync() {
        // Runs the sync in the test thread. The adapter gets exactly the extras the app's last
        // request recorded for the sync account and authority. cancelSync then clears that
        // request.
        Account account = AccountUtils.getSyncAccount(context);
        String authority = BaseSyncHelper.getSyncAccountType();
        Bundle sent = ShadowContentResolver.getStatus(account, authority).syncExtras;
        new SyncAdapter(context, false).onPerformSync(account, sent, authority, null, new SyncResult());
        ContentResolver.cancelSync(account, authority);
    }

    /**
     * Unlike DirectoryScreensTest's await, the deadline is checked before each round and the
     * failure names what was awaited. Rounds advance 100 ms of looper time and sleep 20 ms, for up
     * to 8 s.
     */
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
        // Each call builds a new main screen, so a test that calls it twice holds two separate
        // activities.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, intent).setup().get();
        idle();
        return nav;
    }

    /** Taps the home page's "My profile" tile, once the tiles are in, and returns the screen it opens. */
    private static ProfileFragment openProfile(NavigationActivity nav) throws InterruptedException {
        waitFor("the My profile tile", () -> tile(nav, "My profile") != null);
        tile(nav, "My profile").performClick();
        idle();
        // After the tile tap the profile is in content_frame; the cast fails for any other screen.
        return (ProfileFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Returns null unless the home page is the screen shown. The grid is measured and laid out at
     * an exact 1080×4000 so the RecyclerView creates its tile views. The first tile whose title
     * equals the text is returned, or null if none does. The method is package-visible so
     * DirectoryScreensTest can reuse it.
     */
    static View tile(NavigationActivity nav, String title) {
        Fragment shown = nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (!(shown instanceof HomePageFragment)) return null;
        RecyclerView grid = shown.requireView().findViewById(R.id.recyclerview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View t = grid.getChildAt(i);
            if (title.contentEquals(((TextView) t.findViewById(R.id.tv_title)).getText())) return t;
        }
        return null;
    }

    /** The texts of the profile list's rows, as they are drawn. */
    private static List<String> rowTexts(ProfileFragment profile) {
        List<String> texts = new ArrayList<>();
        ListView list = profile.getListView();
        ListAdapter adapter = list.getAdapter();
        // Each row is inflated anew with a null convertView, so rows off screen are included.
        for (int i = 0; i < adapter.getCount(); i++) collect(adapter.getView(i, null, list), texts);
        return texts;
    }

    /**
     * Walks the view tree depth first and collects each TextView whose own visibility is VISIBLE.
     * A parent's visibility is not checked. Buttons are TextViews too, so their labels are
     * collected.
     */
    private static void collect(View v, List<String> into) {
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) into.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), into);
        }
    }

    @Test
    public void profileShowsMySyncedAttributesAndGroups() throws Exception {
        NavigationActivity nav = mainScreen();
        ProfileFragment profile = openProfile(nav);
        List<String> texts = rowTexts(profile);
        assertTrue(texts.toString(), texts.contains("ann.baker@example.org"));
        assertTrue(texts.toString(), texts.contains("Swimming"));
        // an attribute of a category of its own: its label row, then its value
        assertEquals(texts.toString(), "M", texts.get(texts.indexOf("Shirt Size other") + 1));

        // a tap on my address asks for directions to all of it, the unit's "#" included
        ListView list = profile.getListView();
        // Address rows are found by category, ignoring case, and a newly inflated view of each is
        // clicked; the started activity is read afterwards.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ComplexAttribute && "address".equalsIgnoreCase(((ComplexAttribute) item).getCategory())) {
                list.getAdapter().getView(i, null, list).performClick();
            }
        }
        // The activity started last is the one read, so with several address rows the last click
        // decides.
        String destination = shadowOf(nav).getNextStartedActivity().getData().getQueryParameter("destination");
        assertTrue(destination, destination.contains("12 River Lane #4") && destination.contains("Riverside"));
    }

    private static AlertDialog shownDialog() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is dismissed or is not an AlertDialog, so
        // assertNull(shownDialog()) means no message is showing.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    /** Posts a form to a page of the stand-in server, as a browser would. */
    private static int post(String url, String form) throws Exception {
        // Sends the form body URL-encoded and returns only the HTTP status; the response body is
        // never read.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    @Test
    public void groupPrivacyListsMyAttributesForTheGroupItOpensWith() throws Exception {
        NavigationActivity nav = mainScreen();
        // The group screen for group 10 is opened directly, not through a tile.
        GroupFragment group = GroupFragment.newInstance(10L, "Riverside Sports Club");
        nav.replaceFragment(group, "group");
        idle();
        ListView list = group.getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), texts);
        assertTrue(texts.toString(), texts.contains("ann.baker@example.org"));
    }

    @Test
    public void refreshSyncsTheDirectoryAgain() throws Exception {
        NavigationActivity nav = mainScreen();
        ProfileFragment profile = openProfile(nav);
        assertTrue(rowTexts(profile).contains("Ann Baker"));
        // Ann changes the name she goes by on the profile-edit page, from another device
        assertEquals(200, post(server.signedAppUrl(109, ANN), "preferred_name=Annie"));

        profile.getView().findViewById(R.id.refresh_button).performClick();
        idle();
        // The positive button confirms the refresh dialog.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // the profile stays out of edit mode, with no message in the way
        assertNull(shownDialog());
        // The refresh recorded a sync request whose extras carry the user's contact id; the test
        // then runs that sync itself.
        Bundle asked = ShadowContentResolver.getStatus(AccountUtils.getSyncAccount(context), BaseSyncHelper.getSyncAccountType()).syncExtras;
        assertEquals(ANN, asked.getLong("myContactId"));
        runRequestedSync();
        idle();
        assertTrue(rowTexts(profile).toString(), rowTexts(profile).contains("Annie Baker"));
    }

    @Test
    public void logoutReturnsToSignInWithNothingStored() throws Exception {
        NavigationActivity nav = mainScreen();
        ProfileFragment profile = openProfile(nav);
        profile.getView().findViewById(R.id.logout_button).performClick();
        // Logout completes asynchronously. peekNextStartedActivity leaves the intent in place for
        // the next line to take.
        waitFor("the sign-in screen", () -> shadowOf(nav).peekNextStartedActivity() != null);
        assertEquals(DirectoryEntryPoint.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new PreferencesManager().hasApiToken());
        assertTrue(UserAccountData.instance().isEmpty());
        // a new start asks for sign-in
        DirectoryEntryPoint again = Robolectric.buildActivity(DirectoryEntryPoint.class).setup().get();
        waitFor("the address form", () -> again.getSupportFragmentManager().findFragmentByTag("registration") != null);
    }

    /** Turns the profile's edit toggle on and switches the named privacy option, as a person would. */
    private static void switchPrivacyOption(ProfileFragment profile, String title) {
        // The edit toggle is clicked only if it is off, so calling this again does not turn edit
        // mode off.
        ToggleButton edit = profile.getView().findViewById(R.id.toggle_edit);
        if (!edit.isChecked()) edit.performClick();
        idle();
        ListView list = profile.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(title)) {
                // switched until it shows the option on (an option never chosen may show on already)
                CompoundButton option = row.findViewById(R.id.toggle);
                option.performClick();
                // The second click happens only if the first left the option off, so the option
                // always ends checked.
                if (!option.isChecked()) option.performClick();
                return;
            }
        }
        throw new AssertionError("no privacy option " + title);
    }

    /** Runs the services the app started since the last call, as the system would. */
    private void runStartedServices() {
        Intent started;
        // Drains every service started so far. Only SendUserDataIntentService is run,
        // synchronously through handleIntent; any other service is skipped.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (!SendUserDataIntentService.class.getName().equals(started.getComponent().getClassName())) continue;
            Robolectric.buildIntentService(SendUserDataIntentService.class, started).create().handleIntent();
        }
    }

    @Test
    public void privacyChangeReachesTheServerAndSurvivesARefresh() throws Exception {
        ProfileFragment profile = openProfile(mainScreen());
        switchPrivacyOption(profile, "Hide my e-mail");
        // the change is sent once the toggles have rested for 5 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        runStartedServices();
        assertEquals("true", server.hideSettingsOf(ANN).get("email"));

        Bundle user = new Bundle();
        user.putLong("myContactId", ANN);
        user.putString("token", token);
        // A full sync after the change must not undo it, either on the server or in the local
        // preferences it writes.
        SyncHelper.requestFullSync(context, user);
        runRequestedSync();
        assertEquals("true", server.hideSettingsOf(ANN).get("email"));
        // The stored value is compared with the YES label, ignoring case.
        assertTrue(new PreferencesManager().getHideEmail().equalsIgnoreCase(YesNoValue.YES.getLabel()));
    }

    /** The URL the web screen shown in the main screen's content frame loaded, once it is open. */
    private static String openedWebPage(NavigationActivity nav) throws InterruptedException {
        // Waits until the frame holds a WebFragment and its WebView exists, since the WebView is
        // created after the fragment.
        waitFor("a web screen", () -> nav.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof WebFragment
                && ((WebFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getWebView() != null);
        WebFragment web = (WebFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The URL the WebView was asked to load, not content it fetched.
        return shadowOf(web.getWebView()).getLastLoadedUrl();
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The status must be 200 before the body is read as UTF-8.
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void profileEditAppOpensOnItsPage() throws Exception {
        // the profile-edit app of the chosen group
        NavigationActivity nav = mainScreen();
        nav.replaceFragment(ProfileEditFragment.Companion.newInstance("My profile"), "profile_edit");
        String url = openedWebPage(nav);
        // The page is opened under the server's apps/ path, and fetching it shows the form's
        // first_name field.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "apps/") && url.contains("/profile_edit"));
        assertTrue(fetch(url).contains("first_name"));
    }

    @Test
    public void profileEditAppsOfSeveralGroupsAreOfferedInAPicker() throws Exception {
        NavigationActivity nav = mainScreen();
        ProfileFragment profile = openProfile(nav);
        // With profile-edit apps in several groups, tapping the picture offers a picker instead of
        // opening a page.
        profile.getView().findViewById(R.id.profile_picture).performClick();
        idle();
        AlertDialog picker = shownDialog();
        assertNotNull(picker);
        ListView apps = picker.getListView();
        int parents = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Items are matched by their text, and the last match wins.
            if ("Parents Profile".equals(String.valueOf(apps.getAdapter().getItem(i)))) parents = i;
        }
        assertTrue(parents >= 0);
        shadowOf(apps).performItemClick(parents);
        String url = openedWebPage(nav);
        assertTrue(url, url.startsWith(server.getBaseUrl() + "apps/209/"));
        assertTrue(fetch(url).contains("first_name"));
    }

    @Test
    public void webBridgeRegisteredEventMarksTheItemRegistered() throws Exception {
        // A contact sync, run in process, stores the app's sub-items; the first one under app 102
        // is used as the event.
        SyncHelper.requestSyncForContact(ANN, token, true, false);
        runRequestedSync();
        AppSubItem event = AppDatabase.shared().appSubItemModel().loadAppSubItems(102).get(0);
        NavigationActivity nav = mainScreen();
        nav.replaceFragment(AppSubItemWebFragment.Companion.newInstance(event.getId(), event.getName(), event.getUrl(), false, false), event.getName());
        assertEquals(event.getUrl(), openedWebPage(nav));
        WebFragment web = (WebFragment) nav.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // the page's script calls MobileInterface.notifyEvent("registered")
        ((AppSubItemWebFragment.MobileJsInterface) shadowOf(web.getWebView()).getJavascriptInterface("MobileInterface")).notifyEvent("registered");
        assertTrue(AppDatabase.shared().appSubItemModel().loadItem(event.getId()).is_registered);
    }

    @Test
    public void joiningAGroupAddsIt() throws Exception {
        NavigationActivity nav = mainScreen();
        ProfileFragment profile = openProfile(nav);
        ToggleButton edit = profile.getView().findViewById(R.id.toggle_edit);
        edit.performClick();
        idle();
        ListView list = profile.getListView();
        ListAdapter adapter = list.getAdapter();
        View join = null;
        // The loop stops at the first row with the group's name and a join button.
        for (int i = 0; i < adapter.getCount() && join == null; i++) {
            View row = adapter.getView(i, null, list);
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains("Hillside Runners")) join = row.findViewById(R.id.joinGroup);
        }
        assertNotNull(rowTexts(profile).toString(), join);
        // The first cached offer; its spotKey is compared with the contact ids of the server's new
        // spots below.
        CachedItem offered = DataListCache.loadAll().get(0);
        join.performClick();
        // joined: the offer leaves the list, and the server no longer offers the group to the contact that joined
        waitFor("the join", () -> DataListCache.loadAll().isEmpty());
        for (NewSpot spot : DirectoryService.getNewSpots(ANN, token).getValue()) {
            // getContactId is read through Number so it can be compared as a long.
            assertFalse(spot.getGroupId() == 30L && ((Number) spot.getContactId()).longValue() == offered.spotKey);
        }
        assertFalse(rowTexts(profile).contains("Hillside Runners"));
    }
}
