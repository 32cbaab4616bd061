// Stand-in for Fresco's animated-webp WebPFrame (com.facebook.fresco:animated-webp), whose libwebp JNI
// can't load on the JVM. One frame of a WebPImage; renders by decoding the frame as a still WebP.
package com.facebook.animated.webp;

import alpha.webp.lib.WebPMux;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import com.facebook.imagepipeline.animated.base.AnimatedImageFrame;

public class WebPFrame implements AnimatedImageFrame {
    private final WebPMux.Frame frame;

    WebPFrame(WebPMux.Frame frame) {
        this.frame = frame;
    }

    public void dispose() {
    }

    /** Draws this frame alone, scaled to width x height, into the top left of the bitmap. */
    public void renderFrame(int width, int height, Bitmap bitmap) {
        Bitmap decoded = frame.decode();
        if (decoded == null) {
            throw new IllegalStateException("Cannot decode WebP frame");
        }
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        new Canvas(bitmap).drawBitmap(decoded, null, new Rect(0, 0, width, height), paint);
        decoded.recycle();
    }

    public int getDurationMs() {
        return frame.duration;
    }

    public int getWidth() {
        return frame.width;
    }

    public int getHeight() {
        return frame.height;
    }

    public int getXOffset() {
        return frame.x;
    }

    public int getYOffset() {
        return frame.y;
    }

    public boolean shouldDisposeToBackgroundColor() {
        return frame.disposeToBackground;
    }

    public boolean isBlendWithPreviousFrame() {
        return frame.blend;
    }
}
