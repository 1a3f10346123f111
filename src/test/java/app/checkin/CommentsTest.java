/*
 * Drives a feed item's comment flow from start to end. The test syncs the feed from the test
 * server, opens the main screen and feed, taps the item's comment button and builds
 * CommentsHostActivity from the intent that tap started. It posts a comment and checks that the
 * server, the list and the stored comment count agree. It then reports the first comment through
 * its confirm dialog. Finally it hands the activity's result back to the main screen by hand and
 * checks that the feed row shows the new count and last comment.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.CommentsHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/** The comments of a feed item, opened from the feed, in their host activity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CommentsTest extends FeedTestBase {

    /**
     * Scans the sub-items the database holds for app 101 and returns the one whose filebucket item
     * id matches, or null when none does; the caller dereferences the result at once, so a missing
     * item fails the test with a NullPointerException.
     */
    private static AppSubItem stored(String filebucketId) {
        for (AppSubItem it : AppDatabase.shared().appSubItemModel().loadAppSubItems(101L)) {
            if (filebucketId.equals(it.getFilebucket_item_id())) return it;
        }
        return null;
    }

    @Test
    public void commentsLoadANewOneIsPostedAndCountedAndAReportIsSent() throws Exception {
        syncFeed();
        NavigationActivity nav = openMainScreen();
        ActivityFeedFragment feed = openFeed(nav);
        String news = "Welcome to the new season";
        row(feed, news).itemView.findViewById(R.id.comment_button).performClick();
        // The comment button starts the activity for result, which Robolectric only records, so
        // the test builds the activity from the recorded intent itself; the same intent is used
        // again below to route the result back.
        Intent opened = shadowOf(nav).getNextStartedActivityForResult().intent;
        CommentsHostActivity activity = Robolectric.buildActivity(CommentsHostActivity.class, opened).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Comments load in the background, so the looper runs until the adapter exists and holds
        // the item's two comments; idleUntil stops after 3 s without failing, which is why the
        // count is asserted again.
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        EditText input = activity.findViewById(R.id.comment_input);
        // nothing typed yet: an empty comment cannot be sent
        assertFalse(activity.findViewById(R.id.send_btn).isEnabled());
        input.setText("Count me in");
        activity.findViewById(R.id.send_btn).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 3);
        // The server lists the comments on F101-1 in posting order, so the new one comes after the
        // two the item already had.
        assertEquals(Arrays.asList("Looking forward to it!", "See you at the pool :thumbsup:", "Count me in"), server.commentsOn("F101-1"));
        assertEquals(3, list.getAdapter().getCount());
        // The database copy of the item is updated as well, its comment count going from 2 to 3.
        assertEquals(3L, (long) stored("F101-1").getFilebucket_comment_count());

        // report the first comment
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // The measure and layout give the list a 480x800 size so adapter views can be built; row 0
        // is then made straight from getView rather than looked up among the list's children.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.report_comment).performClick();
        // The report button only asks for confirmation; the positive button sends the report in
        // the background, hence the wait until the server has recorded one.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.reports().isEmpty());
        Map<String, String> report = server.reports().get(0);
        assertEquals("C", report.get("reportType"));
        // The text check runs on the whole map's string, so it holds whichever field of the report
        // carries the comment.
        assertTrue(report.toString(), report.toString().contains("Looking forward to it!"));

        // back to the feed: the item shows the new count and last comment
        activity.findViewById(R.id.back_btn).performClick();
        // Back finishes the activity; since the two activities were built separately, its result
        // code and intent must be handed to the main screen by hand before the feed can show the
        // change.
        idleUntil(activity::isFinishing);
        shadowOf(nav).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle();
        // The row is looked up again after the result, because the feed may have bound the item to
        // a new holder.
        assertEquals("3", ((TextView) row(feed, news).itemView.findViewById(R.id.comment_count)).getText().toString());
        assertEquals("Count me in", ((TextView) row(feed, news).itemView.findViewById(R.id.last_comment)).getText().toString());
    }
}
