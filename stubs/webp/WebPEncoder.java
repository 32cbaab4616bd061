// Stand-in for the app's libwebp JNI encoder (webp.WebPEncoder, native, used below Android 8):
// the pixels are handed to Android's own WebP encoder.
package webp;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class WebPEncoder {
    /** rgba: the bitmap's pixels as copied by Bitmap.copyPixelsToBuffer (ARGB_8888, stride bytes a row). */
    public static byte[] encode(byte[] rgba, int width, int height, int stride, int quality) {
        Bitmap bitmap = Bitmap.createBitmap(stride / 4, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rgba));
        if (bitmap.getWidth() != width) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.WEBP, quality, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
