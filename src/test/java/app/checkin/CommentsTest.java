package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.seltetor.cheetahdirectoryandroidlib.CommentsHostActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.database.AppDatabase;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.AppSubItem;
import com.seltetor.cheetahdirectoryandroidlib.dbarch.pojo.RApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/** The comments of a feed item in their host activity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CommentsTest extends FeedTestBase {

    private static AppSubItem stored(String filebucketId) {
        for (AppSubItem it : AppDatabase.shared().appSubItemModel().loadAppSubItems(101L)) {
            if (filebucketId.equals(it.getFilebucket_item_id())) return it;
        }
        return null;
    }

    @Test
    public void commentsLoadANewOneIsPostedAndCountedAndAReportIsSent() throws Exception {
        syncFeed();
        RApplication feedApp = AppDatabase.shared().applicationModel().getApplicationByApplicationId(101L);
        Intent intent = new Intent(DCApplication.getInstance(), CommentsHostActivity.class)
                .putExtra("appId", "101").putExtra("uid", "U1001G10").putExtra("groupName", "Riverside Sports Club")
                .putExtra("filebucket_item_id", "F101-1").putExtra("appModel", feedApp)
                .putExtra("myContactId", ANN).putExtra("token", token).putExtra("firstName", "Ann").putExtra("lastName", "Baker");
        CommentsHostActivity activity = Robolectric.buildActivity(CommentsHostActivity.class, intent).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());

        EditText input = activity.findViewById(R.id.comment_input);
        input.setText("Count me in");
        activity.findViewById(R.id.send_btn).performClick();
        idleUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(Arrays.asList("Looking forward to it!", "See you at the pool :thumbsup:", "Count me in"), server.commentsOn("F101-1"));
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3L, (long) stored("F101-1").getFilebucket_comment_count());

        // report the first comment
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.report_comment).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !server.reports().isEmpty());
        Map<String, String> report = server.reports().get(0);
        assertEquals("C", report.get("reportType"));
        assertTrue(report.toString(), report.toString().contains("Looking forward to it!"));
    }
}
