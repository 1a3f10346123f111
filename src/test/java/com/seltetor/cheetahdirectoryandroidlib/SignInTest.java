/*
 * Runs the sign-in flow under Robolectric with a paused looper, through the app's own screens,
 * against a DirectoryServer shared by the class. Each test starts signed out, enters an address,
 * and reads back the code the server issued with lastCodeFor before typing it into the code form.
 * waitFor steps the looper until the expected form, dialog or started activity appears. The
 * server's switches expireCodes and setMaintenance change its answers in the middle of a test, and
 * two tests first run knownAddressGetsCodeThatSignsIn so that they start from a stored token.
 */
package com.seltetor.cheetahdirectoryandroidlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.seltetor.cheetahdirectoryandroidlib.activity.SplashActivity;
import com.seltetor.cheetahdirectoryandroidlib.fragment.ActivationFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.RegistrationFragment;
import com.seltetor.cheetahdirectoryandroidlib.realmdata.GroupDataRM;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.permission.core.PreferencesManager;
import io.realm.Realm;
import dialogs.ContactSelectionDialog;
import stubserver.DirectoryServer;

/** Sign-in against the stand-in server, through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignInTest {
    private static DirectoryServer server;
    /**
     * The address whose code signs in as contact 1002, as knownAddressGetsCodeThatSignsIn checks.
     */
    private static final String BEN = "ben.carter@example.org";

    @BeforeClass
    public static void startServer() throws Exception {
        // Firebase's background threads fail to open their HTTPS connections on this host; with no default handler
        // (Android's runtime has one) Crashlytics' handler would end the JVM on that failure
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.err.println("Uncaught in " + thread.getName() + ": " + e));
        server = DirectoryServer.start(0);
        // Published for the whole class; stopServer clears it before stopping the server.
        System.setProperty("directory.serverUrl", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("directory.serverUrl");
        server.stop();
    }

    /**
     * Same stepping as in MainScreenTest, with a 5 s wall-time limit: 200 ms of looper time and a
     * 20 ms sleep per round.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /**
     * Returns the fragment only while it is resumed, so a form that is being replaced, or is not
     * yet on screen, counts as absent.
     */
    private static Fragment shown(FragmentActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isResumed() ? f : null;
    }

    /**
     * With preferences cleared in signedOut, the entry point opens on the registration form; the
     * wait confirms it.
     */
    private DirectoryEntryPoint openSignIn() throws InterruptedException {
        DirectoryEntryPoint a = Robolectric.buildActivity(DirectoryEntryPoint.class).setup().get();
        waitFor("the address form", () -> shown(a, "registration") instanceof RegistrationFragment);
        return a;
    }

    private static void type(Activity a, int id, String text) {
        EditText field = a.findViewById(id);
        // Focuses the field the way a user would before typing. The idle then runs any work the
        // text change posted.
        field.requestFocus();
        field.setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void next(Activity a) {
        // The same bt_next id serves both the address form and the code form.
        a.findViewById(R.id.bt_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the address and waits for the code form. */
    private void requestCode(DirectoryEntryPoint a, String address) throws InterruptedException {
        type(a, R.id.edit_email, address);
        next(a);
        waitFor("the code form", () -> shown(a, "activation") instanceof ActivationFragment);
    }

    /**
     * The message of the latest dialog while it is showing. It returns null when there is no
     * dialog, the dialog was dismissed, or it has no android.R.id.message view.
     */
    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        android.widget.TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Before
    public void signedOut() {
        // Clears the stored token, the contact id and the user account, so the entry point shows
        // the registration form instead of signing in at start.
        new PreferencesManager().logoutClear();
        PreferencesManager.clearUserAccount();
    }

    @Test
    public void splashHandsOverToSignIn() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash's posted hand-off run. getNextStartedActivity
        // then takes the intent it started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DirectoryEntryPoint.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void knownAddressGetsCodeThatSignsIn() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        requestCode(a, BEN);
        // Null when the server issued no code for the address, which
        // emptyOrMalformedAddressCannotBeSent relies on.
        String code = server.lastCodeFor(BEN);
        assertNotNull(code);
        type(a, R.id.edit_auth, code);
        next(a);
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        waitFor("the main screen", () -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(NavigationActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The stored contact id 1002 and token show that sign-in saved the account.
        assertEquals(Long.valueOf(1002), new PreferencesManager().getContactId());
        assertTrue(new PreferencesManager().hasApiToken());
    }

    @Test
    public void backFromTheCodeFormShowsTheAddressFormAgain() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        requestCode(a, BEN);
        // Back from the code form must not finish the activity; the address form must come back
        // instead.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        waitFor("the address form", () -> shown(a, "registration") instanceof RegistrationFragment);
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        requestCode(a, BEN);
        // Prefixing x turns the issued code into one the server rejects. Its message must show in
        // a dialog, and no activity may start.
        type(a, R.id.edit_auth, "x" + server.lastCodeFor(BEN));
        next(a);
        waitFor("the server's message", () -> "Invalid login code".equals(dialogMessage()));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void emptyOrMalformedAddressCannotBeSent() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        // Runs the same checks on an empty address and a malformed one. Next is not clickable, a
        // forced click still records no code for the address after 1 s of looper time, and the
        // address form stays resumed.
        for (String address : new String[]{"", "not an address"}) {
            type(a, R.id.edit_email, address);
            assertFalse(a.findViewById(R.id.bt_next).isClickable());
            next(a);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertNull(server.lastCodeFor(address));
            assertTrue(shown(a, "registration") instanceof RegistrationFragment);
        }
    }

    @Test
    public void severalMatchingContactsOpenTheChooser() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        // This address matches several contacts. After the code is accepted, a
        // ContactSelectionDialog appears among the fragments of the activation form's parent
        // manager.
        requestCode(a, "bakers@example.org");
        type(a, R.id.edit_auth, server.lastCodeFor("bakers@example.org"));
        next(a);
        waitFor("the contact chooser", () -> {
            for (Fragment f : shown(a, "activation").getParentFragmentManager().getFragments()) {
                if (f instanceof ContactSelectionDialog) return true;
            }
            return false;
        });
    }

    @Test
    public void expiredCodeLeadsBackToRegistration() throws Exception {
        DirectoryEntryPoint a = openSignIn();
        requestCode(a, BEN);
        // The code already issued is expired before it is typed. The notice's positive button,
        // button1, has to lead back to the address form.
        server.expireCodes();
        type(a, R.id.edit_auth, server.lastCodeFor(BEN));
        next(a);
        waitFor("the expired-code notice", () -> dialogMessage() != null);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor("the address form", () -> shown(a, "registration") instanceof RegistrationFragment);
    }

    @Test
    public void storedTokenStartInMaintenanceShowsServerMessage() throws Exception {
        // Signs in first to leave a stored token. The finally block turns maintenance off so that
        // later tests get normal answers even if this one fails.
        knownAddressGetsCodeThatSignsIn();
        server.setMaintenance(true, "Back at noon");
        try {
            // A second entry point starts with the stored token, shows the server's maintenance
            // text and starts no activity.
            DirectoryEntryPoint again = Robolectric.buildActivity(DirectoryEntryPoint.class).setup().get();
            waitFor("the maintenance message", () -> "Back at noon".equals(dialogMessage()));
            assertNull(shadowOf(again).getNextStartedActivity());
        } finally {
            server.setMaintenance(false, null);
        }
    }

    @Test
    public void storedTokenSignsInAtStartAndLogoutClearsIt() throws Exception {
        knownAddressGetsCodeThatSignsIn();
        Realm realm = Realm.getDefaultInstance();
        // Empties Realm after sign-in, so any GroupDataRM found below was written during the
        // start-up that used the stored token.
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        DirectoryEntryPoint again = Robolectric.buildActivity(DirectoryEntryPoint.class).setup().get();
        waitFor("the main screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), main.getComponent().getClassName());
        // The registration form was never added, because the stored token skipped it.
        assertNull(again.getSupportFragmentManager().findFragmentByTag("registration"));
        assertNotNull("home feeds signed with the stored token",
                realm.where(GroupDataRM.class).findFirst());

        // Builds the main screen from the exact intent the entry point sent. logout must then
        // clear the token and contact id and start the sign-in screen.
        NavigationActivity nav = Robolectric.buildActivity(NavigationActivity.class, main).setup().get();
        nav.logout();
        waitFor("the sign-in screen", () -> shadowOf(nav).peekNextStartedActivity() != null);
        assertFalse(new PreferencesManager().hasApiToken());
        assertNull(new PreferencesManager().getContactId());
    }
}
