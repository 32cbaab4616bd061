package alpha.draw.store;

import app.ads.SuspendTask;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.webp.lib.Gif2WebP;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.util.Log;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import gif.GifImage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Builds WebP stickers from GIFs and still images.
 *
 * GIF conversion reports its progress per stage:
 *   Stage 0: native GIF to WebP conversion
 *   Stage 1: frame extraction and scaling
 *   Stage 2: encoding of the single frames
 *   Stage 3: assembling of the animated WebP
 *   Stage 5: complete
 */
public class AppExecutors {
    /**
     * Matches names like def_sticker3.webp or def_sticker3-.webp, and captures the single digit.
     */
    private static final Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");
    /**
     * Matches names like sticker_12_ab9.webp, and captures the number 12.
     */
    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");
    private static final AppExecutors INSTANCE = new AppExecutors();
    /**
     * These static settings are shared by every conversion, so changing them affects any
     * conversion that reads them later.
     */
    public static int quality = 80;
    public static int minQuality = 15;
    public static int batchSize = 20;
    private static Random random = new Random();

    /**
     * Task that runs the given runnables in the background.
     */
    public static class RunnableTask extends SuspendTask {
        private RunnableTask() {
        }

        public static RunnableTask create() {
            return new RunnableTask();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runAll((Runnable[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onResult((Boolean) result);
        }

        /**
         * Runnables run one after another on the background thread. The result is always true
         * unless one throws.
         */
        protected Boolean runAll(Runnable... runnables) {
            for (Runnable r : runnables) {
                r.run();
            }
            return true;
        }

        /**
         * This is a hook that does nothing by default.
         */
        protected void onResult(Boolean result) {

        }

        public RunnableTask executeAll(Runnable... runnables) {
            execute(runnables);
            return this;
        }
    }

    /**
     * Converts an animated GIF file to an animated WebP sticker that fits the size limit.
     *
     * @param context  Android context
     * @param uri      input GIF file path
     * @param params   crop and padding parameters
     * @param listener progress listener for UI updates, may be null
     * @return a StickerPayload with the frame chunks and the WebP bytes
     * @throws StickerException if conversion fails
     */
    public StickerPayload convertGif(Context context, String uri, ConversionParams params,
                                        ProgressListener listener) throws StickerException {
        ArrayList<StickerPayload.Chunk> frameDurations = new ArrayList<StickerPayload.Chunk>();
        // This is a shared stop flag for every progress poller. The finally block clears it, so
        // pollers also exit on failure.
        AtomicBoolean running = new AtomicBoolean(true);
        // Each poller runs only while this holds its own stage number.
        AtomicInteger stageRef = new AtomicInteger(0);
        // Random names in the cache directory keep concurrent conversions from sharing files.
        File webpOutput = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
        File progressFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
        ArrayList<String> frameList = null;
        boolean success = false;

        try {
            webpOutput.createNewFile();
            progressFile.createNewFile();
            FileInputStream is = new FileInputStream(uri);
            GifImage gifImage = GifImage.decode(is, null);
            is.close();

            int frameCount = gifImage.getFrameCount();
            Movie movie = Movie.decodeFile(uri);

            // A GIF that neither decoder can read is rejected before any division by frameCount.
            if (frameCount == 0 || movie == null) throw new StickerException("GIF file corrupted");

            int totalDuration = movie.duration();
            if (totalDuration > ConversionLimits.maxDurationMs) {
                int foundIdx = 0;
                // Each frame counts as at least 10 ms. Here the crossing frame is kept only when
                // it overshoots the limit by 10 ms or more. With a limit of 1000 and 300 ms
                // frames, the fourth frame reaches 1200 and is kept, giving 4. The trimmed count
                // only sets the stage-0 progress divisor. The native converter is given
                // maxDurationMs separately.
                for (int gifi = 0; gifi < frameCount; gifi++) {
                    int dur = Math.max(gifImage.getFrameDuration(gifi), 10);
                    foundIdx += dur;
                    if (foundIdx > ConversionLimits.maxDurationMs) {
                        if (foundIdx - ConversionLimits.maxDurationMs >= 10) {
                            frameCount = gifi + 1;
                        } else if (gifi > 0) {
                            frameCount = gifi;
                        } else {
                            frameCount = 1;
                        }
                        break;
                    }
                }
            }

            int srcWidth = movie.width();
            int srcHeight = movie.height();
            int[] cropRect = new int[6];
            // Crop values are scaled from a loopCount-wide, heightDivisor-high space into source
            // pixels. For example, cropX 50 with loopCount 200 on a 400 px wide GIF gives 100.
            // Both divisors must be nonzero, and multiplying first keeps integer precision.
            cropRect[0] = (params.cropX * srcWidth) / params.loopCount;
            cropRect[1] = (params.cropY * srcHeight) / params.heightDivisor;
            cropRect[2] = (params.cropWidth * srcWidth) / params.loopCount;
            cropRect[3] = (params.cropHeight * srcHeight) / params.heightDivisor;
            cropRect[4] = 0;
            cropRect[5] = 0;

            cropRect[0] = Math.max(0, cropRect[0]);
            cropRect[1] = Math.max(0, cropRect[1]);
            // Width and height are clamped so the rectangle ends inside the source image.
            cropRect[2] = Math.min(srcWidth - cropRect[0], cropRect[2]);
            cropRect[3] = Math.min(srcHeight - cropRect[1], cropRect[3]);

            final int progressFrameCount = frameCount;
            if (listener != null) {
                // Polls the number of converted frames that the converter writes to the progress file
                RunnableTask.create().executeAll(() -> {
                    int fileCount = 0;
                    // A half-written or non-numeric file keeps the last count. frameCount is at
                    // least 1 here, so the division is safe from zero. The poller ends once
                    // stageRef leaves 0 or running is cleared, and then it reports 100.
                    while (running.get() && stageRef.get() == 0) {
                        try {
                            BufferedReader reader = new BufferedReader(new FileReader(progressFile));
                            try {
                                String content = reader.readLine();
                                if (content != null) {
                                    fileCount = Integer.valueOf(content);
                                }
                            } catch (NumberFormatException e) {
                            }
                            reader.close();
                            listener.onProgress(0, Math.min(fileCount * 100 / progressFrameCount, 99));
                        } catch (FileNotFoundException e2) {
                            e2.printStackTrace();
                        } catch (IOException e3) {
                            e3.printStackTrace();
                        }
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                    }
                    listener.onProgress(0, 100);
                });
            }

            Log.d("StickerPackFactory", "Converting GIF to WebP..");
            int webpSuccess = Gif2WebP.convert(uri, webpOutput.getAbsolutePath(), cropRect, quality,
                    ConversionLimits.maxDurationMs, progressFile.getAbsolutePath());
            if (webpSuccess != 1) {
                Log.e("StickerPackFactory", "Native Error converting GIF to Sticker");
                throw new StickerException("Error converting GIF to Sticker");
            }

            int wsize = (int) webpOutput.length();
            byte[] webpBytes = new byte[wsize];
            FileInputStream fileStream = new FileInputStream(webpOutput);
            BufferedInputStream bis = new BufferedInputStream(fileStream);
            bis.read(webpBytes, 0, webpBytes.length);
            bis.close();
            // Moving to stage 1 stops the stage-0 poller.
            stageRef.set(1);

            ArrayList<Integer> touchPoints = new ArrayList<>();
            WebPImage webPImage = WebPUtils.decodeWebP(webpBytes);
            int totalFrame = webPImage.a();
            for (int fi = 0; fi < totalFrame; fi++) {
                WebPFrame frame = webPImage.k(fi);
                int duration = frame.d();
                touchPoints.add(duration);
                frameDurations.add(new StickerPayload.Chunk(null, frame.d(), fi));
            }
            webPImage.n();
            Log.d("StickerPackFactory", "Get frames and sacle...");

            ArrayList frameSelection;
            int keepCount = ConversionLimits.maxFrames;
            if (totalFrame <= keepCount) {
                frameSelection = new ArrayList<>();
            } else {
                frameSelection = limitFrames(frameDurations, touchPoints, keepCount);
            }
            frameList = extractFrames(context, webpOutput, totalFrame, frameSelection, params, listener);
            stageRef.set(2);

            ArrayList<File> frameFiles = new ArrayList<>();
            // This indexes frameDurations and touchPoints by position, so frameList must not hold
            // more entries than the decoded WebP has frames.
            for (int i = 0; i < frameList.size(); i++) {
                StickerPayload.Chunk frameData = frameDurations.get(i);
                frameData.length = i;
                frameData.offset = touchPoints.get(i);
                frameData.label = frameList.get(i);
                frameFiles.add(new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp"));
            }

            if (listener != null) {
                ArrayList<File> watchedFiles = new ArrayList<>(frameFiles);
                // Counts the frame files that have already been written
                RunnableTask.create().executeAll(() -> {
                    int readyCount = 0;
                    int lastProgress = 0;
                    // Files are counted in order, stopping at the first one that is missing or
                    // empty, so progress reflects a contiguous prefix. The loop keeps polling
                    // until the stage leaves 2, even once all files are counted.
                    while (running.get() && stageRef.get() == 2 && readyCount <= watchedFiles.size()) {
                        for (File f : watchedFiles.subList(readyCount, watchedFiles.size())) {
                            if (f == null || !f.exists() || f.length() <= 0L) {
                                break;
                            }
                            readyCount++;
                        }
                        // Progress is reported only when it rises, and it stays below 100 until
                        // the loop ends.
                        int progress = Math.min(readyCount * 100 / watchedFiles.size(), 99);
                        if (progress > lastProgress) {
                            listener.onProgress(2, progress);
                            lastProgress = progress;
                        }
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    listener.onProgress(2, 100);
                });
            }

            byte[] finalWebP;
            try {
                // Estimates the total size from three sample frames
                List<String> samplePaths = Lists.listOf(
                        (String) frameList.get((int) ((double) frameList.size() * 0.2)),
                        (String) frameList.get((int) ((double) frameList.size() * 0.5)),
                        (String) frameList.get((int) ((double) frameList.size() * 0.8))
                );
                // The samples sit at 20, 50 and 80 percent of the list. Ten frames give indices 2,
                // 5 and 8, and a single frame gives index 0 three times. An empty frame list fails
                // there.
                long sampleTotal = 0L;
                for (String samplePath : samplePaths) {
                    Bitmap bmp = BitmapCache.getInstance(context).get2(samplePath);
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    BitmapTools.compressBitmap(bmp, quality, bs);
                    bs.flush();
                    bs.close();
                    sampleTotal += bs.size();
                }
                // The average sample size times the frame count gives the estimate. For example,
                // samples of 9, 10 and 11 KB over 30 frames estimate 300 KB.
                long estimatedSize = (sampleTotal / samplePaths.size()) * frameList.size();
                int maxQuality = quality;
                int effectiveMinQuality = minQuality;
                // This leaves 5 KB of headroom, so a limit of 500 gives 495*1024 = 506880 bytes.
                int iterationThreshold = ConversionLimits.maxSizeKb - 5;
                long maxSizeBytes = (long) iterationThreshold * 1024L;
                float sizeRatio = (float) estimatedSize / (float) maxSizeBytes;

                // Only an estimate above the limit lowers the quality range. For example, quality
                // 80 and a ratio of 2 give a top of 40*0.5+30 = 50 and a bottom of 16*0.5-1 = 7.
                // The top is floored at 40 and the bottom at 1.
                if (sizeRatio > 1.0f) {
                    float normalizedRatio = 1.0f / sizeRatio;
                    maxQuality = Math.max((int) (((float) (quality - 40)) * normalizedRatio + 30.0f), 40);
                    effectiveMinQuality = Math.max((int) (((float) (minQuality + 1)) * normalizedRatio - 1.0f), 1);
                }

                encodeWithinSizeLimit(context, frameList, frameFiles, touchPoints, maxQuality, effectiveMinQuality,
                        maxSizeBytes, params.paddingX, params.paddingY);
                // Stage 3 ends the stage-2 watcher. The stage-3 watcher then tracks the size of
                // webpOutput.
                stageRef.set(3);

                if (listener != null) {
                    RunnableTask.create().executeAll(() -> {
                        while (running.get() && stageRef.get() == 3) {
                            long currentSize = webpOutput.length();
                            // Progress is the current output size against the threshold, capped at
                            // 99.
                            int progress = (int) Math.min(currentSize * 100L / (iterationThreshold * 1024L), 99L);
                            listener.onProgress(3, progress);
                            try {
                                Thread.sleep(200L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onProgress(3, 100);
                    });
                }

                String[] assembledPaths;
                int[] assembledDurations;
                int assembledCount;
                int remaining;

                ArrayList<String> currentFramePaths = new ArrayList<>();
                for (File f : frameFiles) currentFramePaths.add(f.getAbsolutePath());

                // Keeps only the frames that fit into the maximum duration
                assembledCount = touchPoints.size();
                remaining = 0;
                // Unlike the trim before conversion, a frame that crosses the limit is kept when
                // at least 10 ms of room was left before it, and its duration is clipped in the
                // next loop. With a limit of 1000 and 400 ms frames, the third frame starts at
                // 800, so it is kept and cut to 200. With only 5 ms of room it would be dropped. A
                // first frame longer than the limit is always kept.
                for (int ti = 0; ti < touchPoints.size(); ti++) {
                    int dur = Math.max(touchPoints.get(ti), 10);
                    remaining += dur;
                    if (remaining > ConversionLimits.maxDurationMs) {
                        if (ConversionLimits.maxDurationMs - (remaining - dur) >= 10) {
                            assembledCount = ti + 1;
                        } else if (ti > 0) {
                            assembledCount = ti;
                        } else {
                            assembledCount = 1;
                        }
                        break;
                    }
                }

                assembledPaths = new String[assembledCount];
                assembledDurations = new int[assembledCount];
                remaining = 0;

                // Durations under 10 ms are raised to 10, as in the count above, so both loops
                // agree on where the limit falls. Only the last kept frame can ever be clipped.
                for (int ti = 0; ti < assembledCount; ti++) {
                    assembledPaths[ti] = currentFramePaths.get(ti);
                    assembledDurations[ti] = Math.max(touchPoints.get(ti), 10);
                    if (assembledDurations[ti] + remaining > ConversionLimits.maxDurationMs) {
                        assembledDurations[ti] = ConversionLimits.maxDurationMs - remaining;
                    }
                    remaining += assembledDurations[ti];
                }

                Log.d("StickerPackFactory", "assembling...");
                if (WebPMux.assembleWebP(assembledPaths, assembledDurations, 0, webpOutput.getAbsolutePath()) != 1) {
                    throw new StickerException("Error encoding frames");
                }

                wsize = (int) webpOutput.length();
                finalWebP = new byte[wsize];
                fileStream = new FileInputStream(webpOutput);
                bis = new BufferedInputStream(fileStream);
                bis.read(finalWebP, 0, finalWebP.length);
                bis.close();
                // Stage 5 stops the stage-3 watcher.
                stageRef.set(5);
                success = true;
            } catch (Throwable t) {
                RunnableTask.create().executeAll(() -> {
                    for (File f : frameFiles) {
                        if (f.exists()) {
                            f.delete();
                        }
                    }
                });
                throw t;
            }

            RunnableTask.create().executeAll(() -> {
                for (File f : frameFiles) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            });
            running.set(false);
            if (webpOutput.exists()) webpOutput.delete();
            if (progressFile.exists()) progressFile.delete();

            return new StickerPayload(0, frameDurations, finalWebP);
        } catch (IOException e) {
            e.printStackTrace();
            throw new StickerException("Error converting GIF to Sticker");
        } catch (AssembleException e) {
            e.printStackTrace();
            throw new StickerException("Error converting GIF to Sticker: " + e.getMessage());
        } catch (CompressException e) {
            e.printStackTrace();
            throw new StickerException("Error converting GIF to Sticker: " + e.getMessage());
        } finally {
            running.set(false);
            if (webpOutput.exists()) webpOutput.delete();
            if (progressFile.exists()) progressFile.delete();
            // Cached frame bitmaps are kept only on success, because the returned chunks carry
            // their paths as labels. On any failure every frame extracted so far is evicted here.
            if (!success && frameList != null) {
                for (String path : frameList) {
                    BitmapCache.getInstance(context).remove2(path);
                }
            }
        }
    }

    /**
     * This is an inner class, so an instance needs an enclosing AppExecutors.
     */
    public class CompressException extends Exception {
        public CompressException(String message) {
            super(message);
        }
    }

    /**
     * This is an inner class, so an instance needs an enclosing AppExecutors.
     */
    public class AssembleException extends Exception {
        public AssembleException(String message) {
            super(message);
        }
    }

    public static class StickerException extends Exception {
        public StickerException(String message) {
            super(message);
        }
    }

    public static class FrameHolder {
        public String data;
        public int duration;

        public FrameHolder() {
        }

        /**
         * Arguments come in the order duration then data, which is the reverse of the field order.
         */
        public FrameHolder(int duration, String data) {
            this.data = data;
            this.duration = duration;
        }
    }

    /**
     * convertGif reads the crop fields in units of loopCount for x and width, and in units of
     * heightDivisor for y and height.
     */
    public static class ConversionParams {
        public int cropX;
        public int cropY;
        public int cropWidth;
        public int cropHeight;
        public int loopCount;
        public int heightDivisor;
        public int paddingX;
        public int paddingY;
        public int frameWidth;
        public int frameHeight;
        public long startTimeMs;
        public long endTimeMs;
        public int offsetX;
        public int offsetY;
        public int scaledWidth;
        public int scaledHeight;

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount,
                                int heightDivisor, int paddingX, int paddingY, int frameWidth, int frameHeight,
                                long startTimeMs, long endTimeMs, int offsetX, int offsetY, int scaledWidth,
                                int scaledHeight) {
            // Delegates to the shorter constructor, then fills the timing, offset and scaled-size
            // fields, which otherwise stay 0.
            this(cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, frameWidth,
                    frameHeight);
            this.startTimeMs = startTimeMs;
            this.endTimeMs = endTimeMs;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount,
                                int heightDivisor, int paddingX, int paddingY, int frameWidth, int frameHeight) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.loopCount = loopCount;
            this.heightDivisor = heightDivisor;
            this.paddingX = paddingX;
            this.paddingY = paddingY;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
        }
    }

    /**
     * Writes the pack to the database and publishes its shortcut.
     *
     * @param context Android context
     * @param pack    the sticker pack
     */
    public void deletePack(Context context, StickerPack pack) {
        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        db.updatePack(pack);
        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Turns a still sticker into a two-frame animated sticker and saves it.
     *
     * @param context  Android context
     * @param pack     the sticker pack
     * @param sticker  the sticker to convert
     * @param listener progress listener
     * @throws StickerException if the bitmap can't be created
     */
    public void addSticker(Context context, StickerPack pack, Sticker sticker, ProgressListener listener) throws StickerException {
        ArrayList<StickerPayload.Chunk> frames = new ArrayList<>();
        byte[] bytes = readFileBytes(context, pack.identifier, sticker.imageFileName, false);
        Bitmap bitmap = null;
        try {
            bitmap = BitmapTools.decodeByteArray(bytes, 0, bytes.length);
        } catch (BitmapTools.BitmapException e) {
            throw new StickerException("Can't create bitmap");
        }
        String bitmapKey = BitmapCache.getInstance(context).putNew(bitmap);
        // The same bitmap is used twice at 100 ms each. In these chunks, offset carries the
        // duration and length carries the frame index.
        frames.add(new StickerPayload.Chunk(bitmapKey, 100, 0));
        frames.add(new StickerPayload.Chunk(bitmapKey, 100, 1));
        sticker.animated = true;
        sticker.flagged = true;
        ArrayList<FrameHolder> holders = new ArrayList<>();
        // Each holder copies offset as its duration and label as its data.
        for (StickerPayload.Chunk fd : frames) {
            FrameHolder fh = new FrameHolder();
            fh.duration = fd.offset;
            fh.data = fd.label;
            holders.add(fh);
        }
        updateSticker(context, pack, null, sticker);
        updatePackStickerFile(context, pack.identifier, sticker.imageFileName, true);
        try {
            saveCompressedSticker(context, pack.identifier, sticker.imageFileName, holders, listener);
        } finally {
            // The bitmap is recycled only after saveCompressedSticker returns or throws, because
            // both holders reach it through the same cache key.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Increments the version of every stored pack.
     *
     * @param context Android context
     */
    public void incrementPackCounters(Context context) {
        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        List<StickerPack> packs = StickerPackLoader2.readStickerPacks(db);
        for (StickerPack pack : packs) {
            // The version is raised in memory and then written back one pack at a time.
            pack.version++;
            db.updatePackImageVersion(pack);
        }
    }

    /**
     * Listener for tracking sticker conversion progress across stages.
     */
    public interface ProgressListener {
        /**
         * Called when progress for a conversion stage updates.
         * @param stage    the conversion stage
         * @param progress the progress percentage (0-100)
         */
        void onProgress(int stage, int progress);
    }

}
