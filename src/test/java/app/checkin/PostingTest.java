/*
 * Posts from the feed's upload bar. A bar button opens a FilePickFormFragment, which the test
 * fills and submits. The test server's items for app 101 then grow from 4 to 5, the form closes,
 * and after another feed sync the new item appears in the feed. The photo test also routes the
 * pick through FsActivity, with Filestack pointed at the test server and a temporary PNG as the
 * chosen file, and checks both the form's preview and the feed row's image. The last test checks
 * that a form with no name is refused with a toast and uploads nothing.
 */
package app.checkin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.facebook.drawee.view.SimpleDraweeView;
import com.filestack.android.FsActivity;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.NavigationActivity;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.fragment.FilePickFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Posting from the feed's upload bar: the form, the upload to the stand-in server, the feed after the sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PostingTest extends FeedTestBase {

    private FilePickFormFragment openForm(NavigationActivity activity, int button) throws Exception {
        // A new feed is opened on each call; the form may sit in a child fragment manager, which
        // find also searches.
        openFeed(activity).requireView().findViewById(button).performClick();
        idle();
        FilePickFormFragment form = find(activity.getSupportFragmentManager(), FilePickFormFragment.class);
        assertNotNull(form);
        return form;
    }

    private ActivityFeedFragment feedAfterSync(NavigationActivity activity, String name) throws Exception {
        // The posted item reaches the feed only through a sync, so one is run before waiting for
        // the name; the feed is returned even if the name does not show within 3 s, so callers
        // still assert on it.
        syncFeed();
        ActivityFeedFragment feed = find(activity.getSupportFragmentManager(), ActivityFeedFragment.class);
        idleUntil(() -> names(feed).contains(name));
        return feed;
    }

    @Test
    public void textPostAppearsInTheFeedAfterTheSync() throws Exception {
        syncFeed();
        NavigationActivity activity = openMainScreen();
        FilePickFormFragment form = openForm(activity, R.id.post);
        form.requireView().<EditText>findViewById(R.id.name_edit).setText("Training moved");
        form.requireView().<EditText>findViewById(R.id.desc_edit).setText("Thursday at 7 instead.");
        form.requireView().findViewById(R.id.submit).performClick();
        // The server starts with 4 items for app 101, as the empty-post test confirms, so a fifth
        // means the post arrived.
        idleUntil(() -> server.itemsOf(101).size() == 5);
        assertEquals(5, server.itemsOf(101).size());
        // The form removes itself after a successful upload, and only then is the feed checked.
        idleUntil(() -> find(activity.getSupportFragmentManager(), FilePickFormFragment.class) == null);
        assertTrue(names(feedAfterSync(activity, "Training moved")).contains("Training moved"));
    }

    @Test
    public void photoPostAppearsInTheFeedAfterTheSync() throws Exception {
        // The property points the Filestack client at the test server; the finally block clears it
        // so no other test inherits it.
        System.setProperty("filestack.baseUrl", server.getBaseUrl());
        try {
            syncFeed();
            // The preview and feed image checks rely on Fresco loading images, which needs the
            // shown window.
            NavigationActivity activity = openShownMainScreen();
            FilePickFormFragment form = openForm(activity, R.id.post_photo);
            form.requireView().<EditText>findViewById(R.id.name_edit).setText("Relay team");
            // the picker: the Filestack stand-in, which asks the system for a local image
            form.requireView().findViewById(R.id.photo_frame).performClick();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The PNG is fetched from the test server into a temporary file, so the pick can
            // answer with a file Uri.
            File photo = File.createTempFile("relay", ".png");
            try (java.io.InputStream png = new java.net.URL(server.getBaseUrl() + "photos/relay.png").openStream()) {
                Files.write(photo.toPath(), png.readAllBytes());
            }
            FsActivity picker = Robolectric.buildActivity(FsActivity.class, pick).setup().get();
            ShadowActivity pickerShadow = shadowOf(picker);
            // FsActivity in turn starts a content pick; the test answers that with RESULT_OK and
            // the file's Uri, then hands FsActivity's own result to the main screen under the
            // intent that started it.
            Intent content = pickerShadow.getNextStartedActivityForResult().intent;
            pickerShadow.receiveResult(content, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
            shadowOf(activity).receiveResult(pick, pickerShadow.getResultCode(), pickerShadow.getResultIntent());
            idle();
            // the form previews the chosen photo
            SimpleDraweeView preview = form.requireView().findViewById(R.id.photo_frame);
            idleUntil(() -> preview.getHierarchy().hasImage());
            assertTrue(preview.getHierarchy().hasImage());
            form.requireView().findViewById(R.id.submit).performClick();
            idleUntil(() -> server.itemsOf(101).size() == 5);
            assertEquals(5, server.itemsOf(101).size());
            idleUntil(() -> find(activity.getSupportFragmentManager(), FilePickFormFragment.class) == null);
            ActivityFeedFragment feed = feedAfterSync(activity, "Relay team");
            int row = names(feed).indexOf("Relay team");
            // The new item's row is of adapter view type 1.
            assertEquals(1, feedList(feed).getAdapter().getItemViewType(row));
            // and the feed shows it from the server's file store
            java.util.function.Supplier<SimpleDraweeView> image = () -> row(feed, "Relay team").itemView.findViewById(R.id.image);
            idleUntil(() -> image.get() != null && image.get().getHierarchy().hasImage());
            assertTrue(image.get().getHierarchy().hasImage());
        } finally {
            System.clearProperty("filestack.baseUrl");
        }
    }

    @Test
    public void emptyPostCannotBeSent() throws Exception {
        syncFeed();
        NavigationActivity activity = openMainScreen();
        FilePickFormFragment form = openForm(activity, R.id.post);
        // Nothing has been typed, so submitting shows the name_field_error toast and the server's
        // count stays at 4.
        form.requireView().findViewById(R.id.submit).performClick();
        idle();
        assertEquals(DCApplication.getInstance().getString(R.string.name_field_error), ShadowToast.getTextOfLatestToast());
        assertEquals(4, server.itemsOf(101).size());
        // The form's back button leaves it for the feed.
        form.requireView().findViewById(R.id.back_btn).performClick();
        idle();
        // The back button leaves the form, which is no longer attached to the activity afterwards.
        assertFalse(form.isAdded());
    }
}
