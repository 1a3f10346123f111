/*
 * Checks the feed's filter drawer. The menu's filter button opens the right drawer, which holds
 * FeedFiltersFragment with a group row and a type row. Each row opens a wheel picker in a bottom
 * fragment, and Apply closes the drawer and narrows the feed's list. A first pass picks one group
 * and expects a single item. A second pass resets the group to every group, checks the type
 * options then offered, picks news and expects the two news items. choose and settle carry the
 * picker and drawer steps, and the feed helpers come from FeedTestBase.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import android.widget.TextView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.fragment.BarrelFilterFragment;
import com.seltetor.cheetahdirectoryandroidlib.fragment.FeedFiltersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import antistatic.spinnerwheel.WheelVerticalView;

/** The feed's filter menu in the right drawer narrows the feed by group and type. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FeedFilterTest extends FeedTestBase {

    /** Taps a filter row, turns the wheel to the named entry and confirms it. */
    private static void choose(NavigationActivity nav, FeedFiltersFragment filters, int row, String entry) {
        // The tap shows a BarrelFilterFragment tagged "bottom"; its "items" argument lists the
        // entries in wheel order, so the entry's index there is the wheel position to select.
        filters.requireView().findViewById(row).performClick();
        idle();
        BarrelFilterFragment box = (BarrelFilterFragment) nav.getSupportFragmentManager().findFragmentByTag("bottom");
        assertNotNull("no picker for the filter", box);
        WheelVerticalView wheel = box.requireView().findViewById(R.id.barrel);
        wheel.setCurrentItem(box.requireArguments().getStringArrayList("items").indexOf(entry));
        box.requireView().findViewById(R.id.done).performClick();
        idle();
        // Once Done is pressed the row's label shows the chosen entry, which confirms the choice
        // reached the filters fragment.
        assertEquals(entry, ((TextView) filters.requireView().findViewById(row)).getText().toString());
    }

    /** Lets the right drawer finish sliding. */
    private static void settle(DrawerLayout drawer) {
        // DrawerLayout moves by computing scroll steps, so each of the 50 rounds advances the
        // paused looper by 20 ms and calls computeScroll, giving the drawer 1 s of animation time
        // in all.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    @Test
    public void filterNarrowsByGroupAndType() throws Exception {
        syncFeed();
        NavigationActivity nav = openMainScreen();
        ActivityFeedFragment feed = openFeed(nav);
        // Before any filter is applied, all five synced items are listed.
        assertEquals(5, names(feed).size());
        // the filter button opens the right drawer, which holds the feed's filters
        DrawerLayout drawer = nav.findViewById(R.id.drawer_layout);
        shadowOf(nav).clickMenuItem(R.id.filter_btn);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        FeedFiltersFragment filters = (FeedFiltersFragment) nav.getSupportFragmentManager().findFragmentById(R.id.drawer);
        assertNotNull("FeedFiltersFragment not found in the main screen", filters);
        TextView group = filters.requireView().findViewById(R.id.filter_1);
        // The group row's label stays empty until the fragment has loaded its options, and
        // choosing before then would find no entries.
        idleUntil(() -> !group.getText().toString().isEmpty());
        choose(nav, filters, R.id.filter_1, "Swimming");
        filters.requireView().findViewById(R.id.applyBtn).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
        // The "Swimming" group leaves one item, and the list shrinks only after the drawer's Apply
        // has been handled.
        idleUntil(() -> names(feed).size() == 1);
        assertEquals(Collections.singletonList("Lost and found"), names(feed));

        // opened again: every group, news only
        shadowOf(nav).clickMenuItem(R.id.filter_btn);
        settle(drawer);
        choose(nav, filters, R.id.filter_1, "View All");
        // With every group chosen, the type row offers "View All" followed by the four item types.
        assertEquals(Arrays.asList("View All", "file", "news", "photo", "post"), filters.packState().typeOptions);
        choose(nav, filters, R.id.filter_2, "news");
        filters.requireView().findViewById(R.id.applyBtn).performClick();
        settle(drawer);
        idleUntil(() -> names(feed).size() == 2);
        // The two news items are compared as sets, so their order in the feed does not matter.
        assertEquals(new HashSet<>(Arrays.asList("Welcome to the new season", "Cake sale volunteers wanted")), new HashSet<>(names(feed)));
    }
}
