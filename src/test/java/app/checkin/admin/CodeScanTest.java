/*
 * Tests card scanning from the first admin-list row, using a camera shadow that feeds frames from
 * image files. Each card is a QR code drawn into a PNG in a temporary folder. FileCamera.show puts
 * a card before the camera and framesSeen counts the frames analysed, so tests wait on frame
 * counts rather than on time. Outcomes are read from the green and red result frames, the server's
 * check-in list and scan log, and the accounts page that opens for a contact with linked accounts.
 */
package app.checkin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.seltetor.cheetahdirectoryandroidlib.DCApplication;
import com.seltetor.cheetahdirectoryandroidlib.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import app.checkin.CheckInAccountsFragment;
import app.checkin.SelfCheckinScanFragment;
import shadows.FileCamera;

/** The admin scans members' cards at Saturday training with the (stand-in) camera. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DCApplication.class, qualifiers = "w360dp-h900dp",
        shadows = {FileCamera.Provider.class, FileCamera.ProviderCompanion.class, FileCamera.Analysis.class},
        instrumentedPackages = {"androidx.camera.lifecycle", "androidx.camera.core"})
public class CodeScanTest extends AdminTestBase {
    // A fresh folder per test for the card images, which JUnit deletes afterwards.
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A card: the code as a QR picture in a PNG file. */
    private File card(String code) throws Exception {
        // A 300 by 300 matrix, margin included. Each set bit becomes a black pixel and each clear
        // bit a white one.
        BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xffffff);
            }
        }
        // Characters other than letters and digits become underscores, so "not a member!" gives
        // not_a_member_.png. Two codes differing only in such characters would map to one name,
        // and newFile then throws because the file already exists.
        File f = dir.newFile(code.replaceAll("[^A-Za-z0-9]", "_") + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    /** Scan on the first row of the admin list (Saturday training). */
    private SelfCheckinScanFragment openScanner() throws Exception {
        // Camera permission is granted on the application before the scanner screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        RecyclerView list = openAdminList();
        row(list, "Saturday training").findViewById(R.id.scan).performClick();
        await(() -> current() instanceof SelfCheckinScanFragment);
        return (SelfCheckinScanFragment) current();
    }

    // True only for VISIBLE; INVISIBLE and GONE both count as not shown.
    private static boolean shown(SelfCheckinScanFragment f, int id) {
        return f.requireView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    // Picks the text view inside the given frame: green_text for the green frame, and red_text for
    // any other id.
    private static String text(SelfCheckinScanFragment f, int frame) {
        return ((TextView) f.requireView().findViewById(frame).findViewById(
                frame == R.id.green_frame ? R.id.green_text : R.id.red_text)).getText().toString();
    }

    @Test
    public void aValidCodeChecksTheMemberInAndShowsGreen() throws Exception {
        SelfCheckinScanFragment f = openScanner();
        FileCamera.show(card("U1009G10"));
        await(() -> shown(f, R.id.green_frame));
        assertEquals("Isla Jones checked in", text(f, R.id.green_frame));
        // Both the server state and its scan log are checked: the member is now in check-in 501,
        // and exactly one scan was sent.
        assertTrue(server.checkedInTo(501).contains(1009L));
        assertEquals(Collections.singletonList("U1009G10"), server.scansAt(501));
    }

    @Test
    public void anInvalidOrRepeatedCodeIsNotSent() throws Exception {
        SelfCheckinScanFragment f = openScanner();
        FileCamera.show(card("U1009G10"));
        await(() -> shown(f, R.id.green_frame));
        // the card held before the camera for a few more frames, then a code that is no member's card
        int frames = FileCamera.framesSeen();
        await(() -> FileCamera.framesSeen() >= frames + 3);
        FileCamera.show(card("not a member!"));
        int later = FileCamera.framesSeen();
        // The invalid code also gets three frames. Afterwards the scan log still holds only the
        // first code, and the green frame stays shown.
        await(() -> FileCamera.framesSeen() >= later + 3);
        assertEquals(Arrays.asList("U1009G10"), server.scansAt(501));
        assertTrue(shown(f, R.id.green_frame));
    }

    @Test
    public void aParentsCardOpensTheAccountsAndTheChosenOnesAreCheckedIn() throws Exception {
        openScanner();
        // Ann's card: her daughter Emma (already here) is registered too, so the server asks which accounts
        FileCamera.show(card("U1001G10"));
        await(() -> current() instanceof CheckInAccountsFragment);
        // Removes the card from the camera once the accounts page is open.
        FileCamera.show(null);
        RecyclerView accounts = current().requireView().findViewById(R.id.recyclerview);
        // Both linked accounts must be listed as checkboxes, in this order.
        await(() -> accounts.getChildCount() == 2);
        assertEquals("Ann Baker", ((CheckBox) accounts.getChildAt(0)).getText().toString());
        assertEquals("Emma Baker", ((CheckBox) accounts.getChildAt(1)).getText().toString());

        ((CheckBox) accounts.getChildAt(0)).setChecked(true);
        current().requireView().findViewById(R.id.check_in_button).performClick();
        await(() -> server.checkedInTo(501).contains(ANN));
        await(() -> current() instanceof SelfCheckinScanFragment);
        // The same code appears twice in the scan log: once for the scan itself, and once more
        // when the chosen accounts are submitted.
        assertEquals(Arrays.asList("U1001G10", "U1001G10"), server.scansAt(501));
        // The confirmation is read from the latest dialog's standard message view and compared
        // with the app's own string resource.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(nav.getString(R.string.checkin_success_msg_inout), message.getText().toString());
    }
}
