/*
 * Checks what SyncHelper records with the sync framework, read back through Robolectric's
 * ShadowContentResolver status for the app's account and authority. It also checks the time-of-day
 * rule for a sync started with empty extras. Joda-Time's clock is fixed inside a test and reset
 * after each one, so a fixed hour never carries into later tests.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper;
import com.seltetor.cheetahdirectoryandroidlib.sync.SyncHelper;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.Date;

import accounts.AccountUtils;
import app.directory.SyncFlags;
import app.permission.core.PreferencesManager;

/** What SyncHelper asks of the sync framework, and when it lets a request without extras run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
public class SyncRequestRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private Account account;
    private String authority;

    @Before
    public void setUp() {
        account = AccountUtils.getSyncAccount(context);
        // The sync account type also serves as the authority under which requests are recorded.
        authority = BaseSyncHelper.getSyncAccountType();
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private ShadowContentResolver.Status status() {
        return ShadowContentResolver.getStatus(account, authority);
    }

    @Test
    public void requestsCarryTheSyncTypeAndCancelStopsSyncing() {
        Bundle extras = new Bundle();
        extras.putString("token", "t");
        SyncHelper.requestFullSync(context, extras);
        Bundle sent = status().syncExtras;
        assertEquals(SyncHelper.SyncType.Everything.getCode(), sent.getInt("sync_type"));
        assertEquals("t", sent.getString("token"));
        assertTrue(sent.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        // A full sync request is marked manual and also turns on automatic sync for the account.
        assertTrue(ContentResolver.getSyncAutomatically(account, authority));

        SyncHelper.requestSyncForContact(5L, "t", true, true);
        // With both flags true, the contact request asks for the app sub-item and check-in item
        // sync; with both false, no request is made, so syncRequests stays the same.
        assertEquals(SyncHelper.SyncType.AppSubItemsAndCheckInItems.getCode(), status().syncExtras.getInt("sync_type"));
        int requests = status().syncRequests;
        SyncHelper.requestSyncForContact(5L, "t", false, false);
        assertEquals(requests, status().syncRequests);

        SyncHelper.cancelSync(context);
        // Cancelling marks the account as not syncable (0).
        assertEquals(0, ContentResolver.getIsSyncable(account, authority));
    }

    /** Runs an extras-less sync with the clock at the given America/Chicago hour; true when it was skipped. */
    private boolean skippedAt(int hour, Date lastFinish) {
        // Today's date in America/Chicago with only the hour replaced, so minutes and seconds come
        // from the current time.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(DateTimeZone.forID("America/Chicago"))
                .withHourOfDay(hour).getMillis());
        new PreferencesManager().setLastPeriodicFinishTime(lastFinish);
        SyncFlags.setSyncEnabled(true);
        // performSync2 returns false whether it skips or not; a skip shows only as SyncFlags
        // turned off after the test set it on.
        assertFalse(new SyncHelper(context).performSync2(null, account, new Bundle(), context));
        return !SyncFlags.isSyncEnabled();
    }

    @Test
    public void anExtrasLessSyncIsSkippedInTheDaytimeWindowUntilADayHasPassed() {
        Date now = new Date();
        // Noon with a finish just now is skipped, and 03:00 and 23:00 lie outside the window; noon
        // with the last finish 25 hours ago (90,000,000 ms) runs, since more than a day has
        // passed.
        assertTrue(skippedAt(12, now));
        assertFalse(skippedAt(3, now));
        assertFalse(skippedAt(23, now));
        assertFalse(skippedAt(12, new Date(now.getTime() - 25 * 3600 * 1000L)));
    }
}
