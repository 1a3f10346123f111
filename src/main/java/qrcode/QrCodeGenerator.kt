package qrcode

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Draws QR codes (the membership card) with ZXing.
 */
object QrCodeGenerator {

    private const val SIZE = 512

    /** The QR code of content; an empty code (all white) when there is no content. */
    fun encode(content: String?): QrMatrix {
        if (content.isNullOrEmpty()) {
            return QrMatrix(BitMatrix(SIZE, SIZE))
        }
        return QrMatrix(QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE))
    }

    class QrMatrix(val bits: BitMatrix) {
        /** Black modules on white, one pixel per matrix cell. */
        fun toBitmap(): Bitmap {
            val width = bits.width
            val height = bits.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    pixels[y * width + x] = if (bits.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        }
    }
}
