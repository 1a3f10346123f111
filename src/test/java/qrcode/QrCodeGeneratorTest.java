package qrcode;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The membership card's picture encodes the member's code. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeGeneratorTest {

    @Test
    public void cardEncodesMemberCode() throws Exception {
        Bitmap card = QrCodeGenerator.INSTANCE.encode("M-2048-X").toBitmap();

        int[] pixels = new int[card.getWidth() * card.getHeight()];
        card.getPixels(pixels, 0, card.getWidth(), 0, 0, card.getWidth(), card.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(card.getWidth(), card.getHeight(), pixels)));
        assertEquals("M-2048-X", new QRCodeReader().decode(image).getText());
    }
}
