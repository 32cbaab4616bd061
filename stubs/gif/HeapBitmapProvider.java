// Part of the GIF stand-ins (gif.GifImage and Fresco's com.facebook.animated.gif.GifImage): the bitmaps and
// arrays Glide's gifdecoder asks for, plainly allocated on the heap and left to the garbage collector.
package gif;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;

public final class HeapBitmapProvider implements GifDecoder.BitmapProvider {
    public Bitmap obtain(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    public void release(Bitmap bitmap) {
    }

    public byte[] obtainByteArray(int size) {
        return new byte[size];
    }

    public void release(byte[] array) {
    }

    public int[] obtainIntArray(int size) {
        return new int[size];
    }

    public void release(int[] array) {
    }
}
