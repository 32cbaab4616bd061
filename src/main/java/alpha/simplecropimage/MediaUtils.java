/*
 * Static helpers for bitmaps and video: fitting a bitmap to a target size, and reading a video's
 * rotation, size or a single frame through FFmpegMediaMetadataRetriever. Each retriever-based
 * method creates its own retriever and releases it in a finally block, and returns null or 0 when
 * reading fails instead of throwing. runWithProgress runs a task on a new thread behind a modal
 * progress dialog. ProgressTask ties that dialog to a LifecycleListenerActivity, so it hides on
 * stop, shows again on start, and is dismissed when the task ends or the activity is destroyed.
 */
package alpha.simplecropimage;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;

import java.io.Closeable;

import wseemann.media.FFmpegMediaMetadataRetriever;

public abstract class MediaUtils {

    /**
     * Runs the task on whatever thread starts it, then posts the dismissal to the given handler.
     * As an activity listener it keeps the dialog in step with the activity's visibility.
     */
    private static class ProgressTask extends LifecycleListenerActivity.ActivityLifecycleAdapter implements Runnable {
        private final LifecycleListenerActivity activity;
        /**
         * A single instance is used, so onActivityDestroyed can remove from the handler's queue
         * the same runnable that run posted.
         */
        private final Runnable dismissRunnable = new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        };
        private final Handler handler;
        private final ProgressDialog progressDialog;
        private final Runnable task;

        public ProgressTask(LifecycleListenerActivity activity, Runnable task, ProgressDialog progressDialog, Handler handler) {
            this.activity = activity;
            this.progressDialog = progressDialog;
            this.task = task;
            // Registers in the constructor, so the dialog already follows the activity before the
            // background thread starts.
            activity.addListener(this);
            this.handler = handler;
        }

        // Stops listening to the activity and closes the dialog if it is still attached to a window.
        private void dismissDialog() {
            // Both the destroy callback and the posted runnable lead here, so this may run twice;
            // the second removeListener finds nothing to remove.
            this.activity.removeListener(this);
            if (this.progressDialog.getWindow() != null) {
                this.progressDialog.dismiss();
            }
        }

        @Override
        public void onActivityDestroyed(LifecycleListenerActivity activity) {
            // Dismisses at once, then drops a dismissal that run may already have posted, so it
            // does not run again after destruction.
            this.dismissRunnable.run();
            this.handler.removeCallbacks(this.dismissRunnable);
        }

        @Override
        public void onActivityStarted(LifecycleListenerActivity activity) {
            // Called only on a restart after registration; show brings back a dialog that
            // onActivityStopped hid.
            this.progressDialog.show();
        }

        @Override
        public void onActivityStopped(LifecycleListenerActivity activity) {
            this.progressDialog.hide();
        }

        @Override
        public void run() {
            // The finally block posts the dismissal even when the task throws, so the dialog is
            // not left open; the exception still ends the thread.
            try {
                this.task.run();
            } finally {
                // Moves dismissal from this background thread to the handler's looper. Android
                // views such as the dialog must be used on the main thread, which holds only when
                // the handler is bound to the main looper.
                this.handler.post(this.dismissRunnable);
            }
        }
    }

    /**
     * A null argument is ignored, and any Throwable thrown by close, Errors included, is
     * swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable th) {
        }
    }

    /**
     * Returns a w by h bitmap. When scaleOnly is set, or source is at least as large as the target
     * on both sides, it scales so the source covers the target and crops the centre. Otherwise it
     * copies the source's centre onto a new bitmap that stays transparent wherever the source is
     * smaller. The scale matrix belongs to the caller and is overwritten when scaling happens.
     */
    public static Bitmap cropCenter(Matrix scale, Bitmap source, int w, int h, boolean scaleOnly) {
        int wDelta = source.getWidth() - w;
        int hDelta = source.getHeight() - h;
        if (scaleOnly || (wDelta >= 0 && hDelta >= 0)) {
            float bitmapWidth = source.getWidth();
            float bitmapHeight = source.getHeight();
            float targetWidth = w;
            float targetHeight = h;
            float factor;
            // A wider source matches heights, a taller one matches widths, so the other side
            // overhangs. Example: a 400x300 source into 200x200 gives factor 0.667, scaled to
            // 267x200.
            if (bitmapWidth / bitmapHeight > targetWidth / targetHeight) {
                factor = targetHeight / bitmapHeight;
            } else {
                factor = targetWidth / bitmapWidth;
            }
            // Scaling is skipped when the factor is already close enough to 1.
            if (factor < 0.9f || factor > 1.0f) {
                scale.setScale(factor, factor);
            } else {
                // A factor from 0.9 to 1.0 leaves the source unscaled and the crop trims the
                // extra. Example: 210x210 into 200x200 gives factor 0.952, so no scaling and a
                // crop from (5, 5).
                scale = null;
            }
            Bitmap scaled = scale != null ? Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), scale, true) : source;
            int xExcess = Math.max(0, scaled.getWidth() - w);
            int yExcess = Math.max(0, scaled.getHeight() - h);
            // Halving the excess centres the window; with an odd excess the extra pixel falls on
            // the right or bottom. For the 267x200 case the crop starts at (33, 0).
            Bitmap cropped = Bitmap.createBitmap(scaled, xExcess / 2, yExcess / 2, w, h);
            // Only the intermediate scaled copy is recycled; source is never recycled here.
            if (scaled != source) {
                scaled.recycle();
            }
            return cropped;
        }
        Bitmap centered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(centered);
        // Example: a 100x300 source into 200x200 takes rows 50 to 250 and all 100 columns. It
        // draws them at x 50 to 150, leaving transparent 50 px bands on both sides.
        int srcLeft = Math.max(0, wDelta / 2);
        int srcTop = Math.max(0, hDelta / 2);
        Rect src = new Rect(srcLeft, srcTop, srcLeft + Math.min(w, source.getWidth()), srcTop + Math.min(h, source.getHeight()));
        int dstLeft = (w - src.width()) / 2;
        int dstTop = (h - src.height()) / 2;
        canvas.drawBitmap(source, src, new Rect(dstLeft, dstTop, w - dstLeft, h - dstTop), null);
        return centered;
    }

    /**
     * Opens the file path, takes the frame at timestamp milliseconds and rotates it. Returns null
     * on any exception, and the retriever is released on both the success and failure paths.
     */
    public static Bitmap extractFrame(String videoPath, long timestamp, int captureFrameMode, int rotation) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            return rotateFrame(retriever, timestamp, captureFrameMode, rotation);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            retriever.release();
        }
    }

    /**
     * Returns 0 when the source cannot be opened or its rotate tag is missing or not numeric.
     */
    public static int extractRotation(String videoPath) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        int rotation = 0;
        try {
            retriever.setDataSource(videoPath);
            rotation = parseRotation(retriever);
            return rotation;
        } catch (Exception e) {
            e.printStackTrace();
            return rotation;
        } finally {
            retriever.release();
        }
    }

    /**
     * Opens the content through the context and uri; returns {width, height} with the two swapped
     * for rotation 90 or 270, or null on failure.
     */
    public static int[] getVideoSize(Context context, Uri videoUri, int rotation) {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            return readVideoSize(retriever, rotation);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            retriever.release();
        }
    }

    // The time is given in milliseconds and passed to the retriever in microseconds.
    private static Bitmap rotateFrame(FFmpegMediaMetadataRetriever retriever, long timeMs, int option, int rotation) {
        Bitmap frame = null;
        Bitmap rotated = null;
        try {
            frame = retriever.getFrameAtTime(timeMs * 1000, option);
            if (rotation != 0 && frame != null) {
                Matrix matrix = new Matrix();
                // Because createBitmap with a matrix sizes the result to the rotated bounds, a
                // rotation of 90 turns a 1920x1080 frame into 1080x1920.
                matrix.postRotate(rotation);
                rotated = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
                // The unrotated frame is recycled once the copy exists; only the rotated bitmap
                // reaches the caller.
                frame.recycle();
                return rotated;
            }
            return frame;
        } catch (Exception e) {
            e.printStackTrace();
            // Recycles any bitmap created before the failure, then reports the failure as null.
            if (frame != null && !frame.isRecycled()) {
                frame.recycle();
            }
            if (rotated != null && !rotated.isRecycled()) {
                rotated.recycle();
            }
            return null;
        }
    }

    public static void runWithProgress(LifecycleListenerActivity activity, String title, String message, Runnable task, Handler handler) {
        // Indeterminate and not cancelable, so the user cannot close it with back; only
        // ProgressTask dismisses it.
        ProgressDialog progressDialog = ProgressDialog.show(activity, title, message, true, false);
        // The task runs on a new plain thread, not on the handler's thread; the handler is used
        // only to post the dismissal back.
        new Thread(new ProgressTask(activity, task, progressDialog, handler)).start();
    }

    private static int parseRotation(FFmpegMediaMetadataRetriever retriever) {
        try {
            String rotationString = retriever.extractMetadata("rotate");
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing tag also yields 0.
            return Integer.parseInt(rotationString);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int[] readVideoSize(FFmpegMediaMetadataRetriever retriever, int rotation) {
        try {
            int width;
            int height;
            try {
                width = Integer.parseInt(retriever.extractMetadata("video_width"));
                // A NumberFormatException from either dimension switches to the size of a decoded
                // frame.
                height = Integer.parseInt(retriever.extractMetadata("video_height"));
            } catch (NumberFormatException e) {
                // Falls back to the size of a decoded frame when the metadata is missing.
                Bitmap frame = retriever.getFrameAtTime();
                // A null frame makes getWidth throw, and the outer catch then returns null.
                width = frame.getWidth();
                height = frame.getHeight();
                frame.recycle();
            }
            // Example: a 1920x1080 stream read with rotation 90 returns {1080, 1920}; any other
            // value, 180 and negatives included, keeps the stored order.
            if (rotation == 90 || rotation == 270) {
                return new int[]{height, width};
            }
            return new int[]{width, height};
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
