/*
 * Round-trips a QR code: renders text with makeQrBitmap, then decodes the bitmap with ZXing and
 * expects the same text back. Native graphics mode makes the bitmap hold real drawn pixels that
 * can be decoded.
 */
package app.providers;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeHelpersTest {
    @Test
    public void qrBitmapReadsBackAsItsText() throws Exception {
        String text = "https://example.com/user/42?name=Ada";
        Bitmap bitmap = ThemeHelpers.makeQrBitmap(300, text);
        assertNotNull(bitmap);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        // Copies ARGB pixels row by row with stride w, the layout RGBLuminanceSource reads.
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // HybridBinarizer thresholds luminance locally before QRCodeReader decodes the result.
        BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
        assertEquals(text, new QRCodeReader().decode(binary).getText());
    }
}
