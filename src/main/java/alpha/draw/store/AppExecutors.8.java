package alpha.draw.store;

import app.ads.SuspendTask;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class AppExecutors {

    public static int quality = 80;

    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");

    public void s0(Context context, StickerPack pack, StickerPayload payload, Sticker sticker, ProgressListener listener) {

        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();

        final AtomicInteger processed = new AtomicInteger(0);
        final AtomicBoolean working = new AtomicBoolean(true);
        if (listener != null) {
            // Reports progress every 200 ms until all frames are stored
            RunnableTask.create().executeAll(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (working.get()) {
                                // Progress is capped at 99 so that 100 is sent only after the loop
                                // ends. For example, 3 of 4 frames stored gives 75.
                                listener.onProgress(4,
                                        Math.min((processed.get() * 100 / payload.items.size()), 99));
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            listener.onProgress(4, 100);
                        }
                    });
        }

        // Frames, file and sticker row share one transaction. If any step throws, it is never
        // marked successful before endTransaction.
        db.beginTransaction();
        try {
            for (StickerPayload.Chunk data : payload.items) {
                Bitmap frame = BitmapCache.getInstance(context).getBitmap(data.label);
                data.timestamp = db.insertFrameBitmap(frame, pack.identifier,
                        sticker.identifier, data.offset, data.length, 81920L, 512);
                processed.incrementAndGet();
            }
            if (payload.data != null) {
                db.saveStickerFile(payload,
                        pack.identifier, sticker.identifier, QualityProfile.maxSizeKb * 1024L, 512);
            }
            db.saveSticker(sticker, pack.identifier);
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
            // This is cleared in finally so the polling loop stops and reports 100 even when
            // storing a frame throws.
            working.set(false);
        }

        // This runs only when the whole transaction completed without an exception.
        ShortcutHelper.publishShortcut(context, pack);
    }

    public interface ProgressListener {
        void onProgress(int state, int progress);
    }

    public static class StickerException extends Exception {
        public StickerException(String message) {
            super(message);
        }
    }

    /**
     * This runs the given runnables one after another on SuspendTask's background path. onResult
     * is an empty hook for subclasses.
     */
    public static class RunnableTask extends SuspendTask {

        private RunnableTask() {
        }

        public static RunnableTask create() {
            return new RunnableTask();
        }

        @Override
        protected Object doInBackground(Object[] tasks) {
            return runAll((Runnable[]) tasks);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Boolean) result);
        }

        /**
         * The tasks run in order on one thread, so a task that loops, like the progress poller,
         * delays every task after it.
         */
        protected Boolean runAll(Runnable... tasks) {
            for (Runnable task : tasks) {
                task.run();
            }

            return true;
        }

        protected void onResult(Boolean result) {
        }

        public RunnableTask executeAll(Runnable... tasks) {
            execute(tasks);
            return this;
        }
    }

    /**
     * This works like s0, but stores the file under the given filename and also writes the
     * sticker's flagged value.
     */
    public void t(Context context, StickerPack pack, StickerPayload payload, Sticker sticker, String filename, ProgressListener listener) {

        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();

        final AtomicInteger processed = new AtomicInteger(0);
        final AtomicBoolean working = new AtomicBoolean(true);
        if (listener != null) {
            // Reports progress every 200 ms until all frames are stored
            RunnableTask.create().executeAll(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (working.get()) {
                                listener.onProgress(4,
                                        Math.min((processed.get() * 100 / payload.items.size()), 99));
                                try {
                                    Thread.sleep(200);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            listener.onProgress(4, 100);
                        }
                    });
        }

        db.beginTransaction();
        try {
            for (StickerPayload.Chunk data : payload.items) {
                Bitmap frame = BitmapCache.getInstance(context).getBitmap(data.label);
                data.timestamp = db.insertFrameBitmap(frame, pack.identifier,
                        sticker.identifier, data.offset, data.length, 81920L, 512);
                processed.incrementAndGet();
            }
            if (payload.data != null) {
                db.saveStickerFileRenamed(filename,
                        payload, pack.identifier, sticker.identifier, QualityProfile.maxSizeKb * 1024L, 512);
                db.updateStickerFakeAnimated(pack.identifier,
                        sticker.identifier, sticker.flagged);
            }
            db.saveStickerRecord(filename, sticker, pack.identifier);
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
            working.set(false);
        }

        ShortcutHelper.publishShortcut(context, pack);
    }

    public StickerPayload u(Context context) throws StickerException {
        ArrayList<StickerPayload.Chunk> frameData = new ArrayList<>();

        File stickerWebP = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");

        File bitmapFrame = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");

        byte[] wardenData;
        // The outer catch sees every failure, including the StickerException thrown inside. It
        // removes both temp files and the cached bitmaps before rethrowing.
        try {
            try {
                stickerWebP.createNewFile();
                bitmapFrame.createNewFile();

                FileOutputStream frameStream = new FileOutputStream(bitmapFrame);

                // A single 1x1 bitmap is scaled up to a 512x512 frame.
                Bitmap frameBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 512, 512, true);
                ProEffects.compressBitmap(frameBitmap, 50, frameStream);

                frameStream.flush();
                frameStream.close();

                // The label is the only handle to the cached bitmap, and the cleanup below uses it
                // to remove the entry.
                String label = BitmapCache.getInstance(context).putNew(frameBitmap);
                frameData.add(new StickerPayload.Chunk(label, 100, 0));

                String[] frameList = {bitmapFrame.getAbsolutePath()};
                // With one frame this is 100 / 1 = 100 ms; the 10 ms floor only applies once more
                // than ten frames share the 100 ms.
                int[] frameDurations = {Math.max(100 / frameList.length, 10)};
                Log.d("StickerPackFactory", "assembling...");
                // Only a return value of 1 is treated as success here.
                if (WebPMux.assembleWebP(frameList, frameDurations, 0, stickerWebP.getAbsolutePath()) != 1)
                    throw new StickerException("Error encoding frames");

                // The file length is cast to int, and the whole WebP is read into memory.
                int stickerSize = (int) stickerWebP.length();
                wardenData = new byte[stickerSize];
                BufferedInputStream stickerData = new BufferedInputStream(new FileInputStream(stickerWebP));
                stickerData.read(wardenData, 0, stickerSize);
                stickerData.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw new StickerException("Error converting GIF to Sticker");
            }
        } catch (Throwable e) {
            // On failure the cached frame bitmaps are released as well
            if (stickerWebP.exists())
                stickerWebP.delete();
            if (bitmapFrame.exists())
                bitmapFrame.delete();
            for (StickerPayload.Chunk data : frameData) {
                BitmapCache.getInstance(context).removeBitmap(data.label);
            }
            throw e;
        }

        // On success the temp files are removed too; the returned payload keeps only the bytes and
        // the frame labels.
        if (stickerWebP.exists())
            stickerWebP.delete();
        if (bitmapFrame.exists())
            bitmapFrame.delete();
        return new StickerPayload(0, frameData, wardenData);
    }

    /**
     * A database is opened for each call just to update the flags.
     */
    public void u0(Context context, String sticker, String id, int flags) {
        StickerDatabase requestDatabase = new StickerDatabase(context);
        requestDatabase.openWritableDatabase();
        requestDatabase.updateDirtyFlags(sticker, id, flags);
    }

}
