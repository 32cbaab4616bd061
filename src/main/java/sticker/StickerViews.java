package sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.ImageView;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

/**
 * One image layer of the combine screen: its image view, its delete and rotate handles, and the
 * sticker image whose frame for the current time it shows.
 */
public class StickerViews {

    public final View imageView;
    public final View deleteView;
    public final View rotateView;
    private final WebPImage image;
    private final Bitmap bitmap;
    private final Matrix drawMatrix = new Matrix();
    private int frameIndex = -1;

    public StickerViews(View imageView, View deleteView, View rotateView, WebPImage image) {
        this.imageView = imageView;
        this.deleteView = deleteView;
        this.rotateView = rotateView;
        this.image = image;
        this.bitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        setTime(0);
        ((ImageView) imageView).setImageBitmap(bitmap);
    }

    /** Renders the frame shown at the given time (ms) of the looping animation into the bitmap. */
    public void setTime(long time) {
        int duration = image.getDuration();
        int[] durations = image.getFrameDurations();
        long t = duration > 0 ? time % duration : 0;
        int index = 0;
        while (index < durations.length - 1 && t >= durations[index]) {
            t -= durations[index];
            index++;
        }
        if (index == frameIndex) return;
        int start = index > frameIndex ? frameIndex + 1 : 0;
        frameIndex = index;
        Canvas canvas = new Canvas(bitmap);
        Paint replace = new Paint();
        replace.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        for (int i = start; i <= index; i++) {
            WebPFrame frame = image.getFrame(i);
            Bitmap frameBitmap = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
            frame.renderFrame(frame.getWidth(), frame.getHeight(), frameBitmap);
            if (i == 0) {
                bitmap.eraseColor(0);
            }
            canvas.drawBitmap(frameBitmap, frame.getXOffset(), frame.getYOffset(),
                    frame.isBlendWithPreviousFrame() ? null : replace);
            frameBitmap.recycle();
            frame.dispose();
        }
    }

    /** Shows the frame of the given time on screen. */
    public void showAt(long time) {
        setTime(time);
        imageView.invalidate();
    }

    /**
     * Maps the bitmap onto the image view as it stands: fitted into the view's box, then scaled
     * and rotated about the view's centre, in the view's own coordinates.
     */
    public void updateMatrix() {
        float w = imageView.getWidth();
        float h = imageView.getHeight();
        float fit = Math.min(w / bitmap.getWidth(), h / bitmap.getHeight());
        drawMatrix.reset();
        drawMatrix.postScale(fit, fit);
        drawMatrix.postTranslate((w - bitmap.getWidth() * fit) / 2f, (h - bitmap.getHeight() * fit) / 2f);
        drawMatrix.postScale(imageView.getScaleX(), imageView.getScaleY(), w / 2f, h / 2f);
        drawMatrix.postRotate(imageView.getRotation(), w / 2f, h / 2f);
        drawMatrix.postTranslate(imageView.getTranslationX(), imageView.getTranslationY());
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Matrix getDrawMatrix() {
        return drawMatrix;
    }

    public void release() {
        image.dispose();
    }
}
