/*
 * Exercises the check-in admin screens on top of the shared fixture. It covers the admin list's
 * rows and count colours, the attendance link that opens a signed web page and asks for a check-in
 * sync on return, and the QR code on the membership card. Results are read both from the views and
 * from the local server.
 */
package app.checkin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.SyncResult;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;
import com.seltetor.cheetahdirectoryandroidlib.fragment.WebFragment;
import com.seltetor.cheetahdirectoryandroidlib.sync.BaseSyncHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import accounts.AccountUtils;
import app.checkin.QrCodeMembershipFragment;
import app.checkin.SelfCheckInAdminFragment;
import app.network.SyncAdapter;
import app.core.TileNavigator;

/** Check-in administration: the admin list, the attendance page, the membership card. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class, qualifiers = "w360dp-h900dp")
public class CheckInAdminTest extends AdminTestBase {

    /**
     * Reads the background colour of a row's count panel. The cast expects a plain ColorDrawable,
     * so any other background fails the test with a ClassCastException.
     */
    private static int panel(RecyclerView list, String name) {
        return ((ColorDrawable) row(list, name).findViewById(R.id.right_panel).getBackground()).getColor();
    }

    @Test
    public void adminListShowsTheAdminItemsWithTheirCounts() throws Exception {
        RecyclerView list = openAdminList();
        // The rows must appear in this order. The first row's count of 2 comes from the two
        // check-ins made in setUp, and the second row has none.
        assertEquals(Arrays.asList("Saturday training 2/30", "Committee meeting 0/0"), rows(list));
        // the count's panel: orange once the minimum (2) is there, red below it
        assertEquals(0xFFE7891B, panel(list, "Saturday training"));
        assertEquals(0xFFBB2E0D, panel(list, "Committee meeting"));
    }

    @Test
    public void attendanceOpensTheSignedAttendancePageAndTheListRefreshesOnReturn() throws Exception {
        RecyclerView list = openAdminList();
        row(list, "Saturday training").findViewById(R.id.attendance).performClick();
        await(() -> current() instanceof WebFragment);
        String url = current().requireArguments().getString("url");
        // The URL must lie under the server's base address and carry a hash parameter. The URL
        // itself is the failure message, so a mismatch shows it.
        assertTrue(url, url.startsWith(server.getBaseUrl() + "apps/106/") && url.contains("hash="));
        // The URL in the fragment's arguments and the one actually loaded into the WebView must be
        // the same string.
        assertEquals(url, shadowOf(((WebFragment) current()).getWebView()).getLastLoadedUrl());
        // The page is fetched directly over HTTP, outside the WebView, to check that the server
        // answers 200 for this URL and to read what it renders.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        String page = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("Attendance: Saturday training") && page.contains("Ben Carter: checked in")
                && page.contains("Ann Baker: absent"));

        // Isla arrives meanwhile; back on the list, it asks for a check-in sync, which brings her in the count
        server.checkIn(501, 1009);
        // Back is delivered as a key press to the activity, the path the hardware key takes.
        nav.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await(() -> current() instanceof SelfCheckInAdminFragment);
        Account account = AccountUtils.getSyncAccount(nav);
        // Robolectric's content resolver records the sync requested on return. Its extras must
        // list exactly one app id in appIds.
        Bundle sent = ShadowContentResolver.getStatus(account, BaseSyncHelper.getSyncAccountType()).syncExtras;
        assertEquals("[105]", sent.getString("appIds"));
        // Robolectric only records the request, so the test runs the adapter itself with the
        // requested extras. The refreshed list must then count 3: the two check-ins from setUp
        // plus the one made just above.
        new SyncAdapter(nav, false).onPerformSync(account, sent, BaseSyncHelper.getSyncAccountType(), null, new SyncResult());
        RecyclerView back = current().requireView().findViewById(R.id.recyclerview);
        await(() -> rows(back).contains("Saturday training 3/30"));
    }

    @Test
    public void membershipCardEncodesTheMembersCode() throws Exception {
        // Opens the badge tile. The shown code and the QR picture must both equal the same string.
        TileNavigator.Companion.navigate(10L, "badge", nav, null);
        idle();
        assertTrue(current() instanceof QrCodeMembershipFragment);
        TextView code = current().requireView().findViewById(R.id.ext_user_id);
        assertEquals("U1001G10", code.getText().toString());
        ImageView qr = current().requireView().findViewById(R.id.qrcode);
        Bitmap card = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels copies ARGB values row by row with a stride equal to the width, which is the
        // layout RGBLuminanceSource expects.
        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        // This checks that the bitmap really encodes the code, not only that the label shows it.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)));
        assertEquals("U1001G10", new QRCodeReader().decode(image).getText());
    }
}
