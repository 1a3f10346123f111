/*
 * Inserts four check-in items straight into the shared database and builds the view model on the
 * application. It waits on each LiveData by pumping Robolectric's main looper until a value
 * arrives. The day statistics and the paged rows are then checked against the three admin items,
 * with the non-admin one left out.
 */
package com.seltetor.cheetahdirectoryandroidlib.viewmodels;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.paging.PagedList;

import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.CheckInItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.utils.CalendarStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The admin check-in list holds the items the user runs, by day, with their attendee counts. */
@RunWith(RobolectricTestRunner.class)
public class CheckInAdminFragmentViewModelTest {

    /**
     * Builds a CheckInItem for application 7 with just the fields the admin list and counts use.
     * The name is derived from the id, so id 2 gives "Shift 2".
     */
    private static CheckInItem item(long registrationId, String dateUtc, boolean admin, int count, int max) {
        CheckInItem c = new CheckInItem();
        c.registrationId = registrationId;
        c.applicationId = 7;
        c.name = "Shift " + registrationId;
        c.date_utc = dateUtc;
        c.is_admin = admin;
        c.attendee_count = count;
        c.attendee_max = max;
        return c;
    }

    /**
     * Observing forever makes the LiveData active so its query runs. The loop then idles the main
     * looper up to 200 times, 10 ms apart (about two seconds), and returns null if no value came.
     */
    private static <T> T await(LiveData<T> data) throws InterruptedException {
        data.observeForever(v -> { });
        for (int i = 0; i < 200 && data.getValue() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return data.getValue();
    }

    @Test
    public void adminListHoldsOnlyAdminItemsByDay() throws Exception {
        AppDatabase db = AppDatabase.shared();
        db.removeAllData();
        // Item 2 is full at 10 of 10, and item 4 is not an admin item. So the first day counts 2
        // rows and the second day counts 1.
        db.checkInItemModel().insert(Arrays.asList(
                item(1, "2026-12-20 09:00:00", true, 3, 10),
                item(2, "2026-12-20 14:00:00", true, 10, 10),
                item(3, "2026-12-21 09:00:00", true, 0, 5),
                item(4, "2026-12-21 10:00:00", false, 1, 5)));

        CheckInAdminFragmentViewModel vm =
                new CheckInAdminFragmentViewModel(RuntimeEnvironment.getApplication());

        List<CalendarStats> days = await(vm.getCalendarAdminStats());
        assertEquals(2, days.size());
        assertEquals("2026-12-20", days.get(0).main_date);
        assertEquals(2, days.get(0).rowcount);
        assertEquals(1, days.get(1).rowcount);

        PagedList<CheckInItem.WithCalPagingInfo> rows = await(vm.getCalendarItems());
        // The PagedList can arrive before its rows are loaded, so the rows get the same two-second
        // wait until three are present.
        for (int i = 0; i < 200 && rows.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, rows.size());
        // Row 1 is the full item 2, which shows that a full item is still listed with its counts.
        assertEquals(10, rows.get(1).checkInItem.attendee_count);
        assertEquals(10, rows.get(1).checkInItem.attendee_max);
    }
}
