// Stand-in for Fresco's animated-gif GifFrame (com.facebook.fresco:animated-gif; libgif JNI, which can't
// load on the JVM): one frame of the GifImage stand-in, composited on the full canvas.
package com.facebook.animated.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;

public class GifFrame implements AnimatedImageFrame {
    private final GifImage image;
    private final int index;

    GifFrame(GifImage image, int index) {
        this.image = image;
        this.index = index;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void renderFrame(int width, int height, Bitmap bitmap) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(bitmap).drawBitmap(image.composited(index), null, new Rect(0, 0, width, height), paint);
    }

    @Override
    public int getDurationMs() {
        return image.getFrameDurations()[index];
    }

    /**
     * Width and height here are the whole image's and both offsets are 0, whereas Fresco's
     * GifFrame gives each frame's own rectangle.
     */
    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 0;
    }
}
