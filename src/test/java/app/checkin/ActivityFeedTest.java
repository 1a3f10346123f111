/*
 * Tests the activity feed against items that FeedTestBase's helpers sync from a local
 * DirectoryServer and show in the main screen. The main looper is paused, so posted work runs only
 * when a test idles it, directly or through idleUntil. Each test reads the FeedAdapter's current
 * list and bound rows, finding items by name because the order is not fixed. Clicking like is
 * checked in three places: the row's count, the item's filebucket_i_like flag and the likes the
 * server stores for item F101-1.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

import adapters.FeedAdapter;

/** The activity feed in the main screen, on the items the feed sync brought from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ActivityFeedTest extends FeedTestBase {

    @Test
    public void feedListsTheSyncedItemsByType() throws Exception {
        syncFeed();
        ActivityFeedFragment feed = openFeed(openShownMainScreen());
        FeedAdapter adapter = (FeedAdapter) feedList(feed).getAdapter();
        assertEquals(new HashSet<>(Arrays.asList("Welcome to the new season", "Summer tournament", "Lost and found",
                "Club rules.txt", "Cake sale volunteers wanted")), new HashSet<>(names(feed)));
        // The indexes are looked up by name because the names are compared only as a set.
        int photo = names(feed).indexOf("Summer tournament"), file = names(feed).indexOf("Club rules.txt");
        // The adapter gives each post kind its own view type: photo 1, file 2 and a plain post 0.
        assertEquals(1, adapter.getItemViewType(photo));
        assertEquals(2, adapter.getItemViewType(file));
        assertEquals(0, adapter.getItemViewType(names(feed).indexOf("Lost and found")));
        // the file post is labelled a file; the photo post shows its photo
        assertEquals(DCApplication.getInstance().getString(R.string.feed_file),
                ((TextView) row(feed, "Club rules.txt").itemView.findViewById(R.id.type_label)).getText().toString());
        SimpleDraweeView image = row(feed, "Summer tournament").itemView.findViewById(R.id.image);
        // The photo loads asynchronously, so the loop waits until the drawee actually holds an
        // image.
        idleUntil(() -> image.getHierarchy().hasImage());
        assertTrue(image.getHierarchy().hasImage());
        // a post without likes or comments shows none, whichever row it reuses
        assertFalse(row(feed, "Lost and found").itemView.findViewById(R.id.like_names).isShown());
    }

    /**
     * Returns the item from the adapter's current list, so its like flag reflects the latest list
     * the feed submitted. This relies on names(feed) having the same order as that list.
     */
    private static AppSubItem item(ActivityFeedFragment feed, String name) {
        return ((FeedAdapter) feedList(feed).getAdapter()).getCurrentList().get(names(feed).indexOf(name));
    }

    @Test
    public void likeIsShownAndStoredOnTheServer() throws Exception {
        syncFeed();
        ActivityFeedFragment feed = openFeed(openMainScreen());
        String news = "Welcome to the new season";
        TextView count = row(feed, news).itemView.findViewById(R.id.like_count);
        // The count goes from "2" to "3" after a single idle, before the server has answered, so
        // the row updates on the click itself.
        assertEquals("2", count.getText().toString());
        row(feed, news).itemView.findViewById(R.id.like_button).performClick();
        idle();
        assertEquals("3", ((TextView) row(feed, news).itemView.findViewById(R.id.like_count)).getText().toString());
        // The server records the like asynchronously, so the test waits until contact ANN appears
        // among the likes of F101-1.
        idleUntil(() -> server.likesOn("F101-1").contains(ANN));
        assertTrue(server.likesOn("F101-1").contains(ANN));
        assertTrue(item(feed, news).isFilebucket_i_like());
    }

    @Test
    public void likeIsStoredUnderATurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("tr", "TR")); // "LIKE" lower-cases to "l\u0131ke" there
            syncFeed();
            ActivityFeedFragment feed = openFeed(openMainScreen());
            row(feed, "Welcome to the new season").itemView.findViewById(R.id.like_button).performClick();
            idleUntil(() -> server.likesOn("F101-1").contains(ANN));
            assertTrue(server.likesOn("F101-1").contains(ANN));
            assertTrue(item(feed, "Welcome to the new season").isFilebucket_i_like());
        } finally {
            // Locale.setDefault affects the whole JVM, so the previous locale is restored even
            // when the test fails.
            Locale.setDefault(before);
        }
    }

    @Test
    public void refusedLikeIsRolledBack() throws Exception {
        syncFeed();
        ActivityFeedFragment feed = openFeed(openMainScreen());
        String news = "Welcome to the new season";
        server.deleteItem("F101-1"); // removed on the server meanwhile: the like is refused
        row(feed, news).itemView.findViewById(R.id.like_button).performClick();
        // Waits for the refusal to undo the flag. The count is then back at "2" and an error toast
        // has been shown.
        idleUntil(() -> !item(feed, news).isFilebucket_i_like());
        assertFalse(item(feed, news).isFilebucket_i_like());
        assertEquals("2", ((TextView) row(feed, news).itemView.findViewById(R.id.like_count)).getText().toString());
        assertEquals(DCApplication.getInstance().getString(R.string.like_error), ShadowToast.getTextOfLatestToast());
    }
}
