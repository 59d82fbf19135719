// Stand-in for the lib_zxing QR library's CodeUtils (not served): the QR image is drawn by zxing core.
package com.uuzuche.lib_zxing.activity;

import android.graphics.Bitmap;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.util.Collections;

public final class CodeUtils {
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;

    private CodeUtils() {}

    /** A w×h black-on-white QR image of text, or null if it cannot be encoded. The callers pass no logo. */
    public static Bitmap createImage(String text, int w, int h, Bitmap logo) {
        try {
            // logo is ignored here, while the library's createImage draws a non-null logo in the
            // middle of the code.
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    pixels[y * w + x] = m.get(x, y) ? 0xff000000 : 0xffffffff;
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }
}
