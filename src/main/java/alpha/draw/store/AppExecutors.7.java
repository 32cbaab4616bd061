package alpha.draw.store;

import app.ads.SuspendTask;
import imaging.DecodeOptionsBuilder;
import util.StreamUtils;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import com.facebook.animated.webp.WebPImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

public class AppExecutors {
    private static final Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");

    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");
    private static final AppExecutors INSTANCE = new AppExecutors();
    /**
     * Mutable static settings shared by every conversion.
     */
    public static int quality = 80;
    public static int minQuality = 15;
    public static int batchSize = 20;
    private static Random random = new Random();

    public interface ProgressListener {
        void onProgress(int stage, int per);
    }
    /**
     * Runs the given runnables in order on one task and always reports true. The result is
     * ignored.
     */
    public static class RunnableTask extends SuspendTask<Runnable, Void, Boolean> {
        private RunnableTask() {
        }

        public static RunnableTask create() {
            return new RunnableTask();
        }

        @Override
        protected Boolean runAll(Runnable... runnables) {
            for(Runnable runnable: runnables) {
                runnable.run();
            }
            return true;
        }

        public RunnableTask executeAll(Runnable... runnables) {
            execute(runnables);
            return this;
        }


        @Override
        protected void onResult(Boolean result) {

        }
    }

    /**
     * Non-static inner class, so it can only be created with an AppExecutors instance.
     */
    public class CompressException extends Exception {
        public CompressException(String message) {
            super(message);
        }
    }

    public static class StickerException extends Exception {

        public StickerException(String message) {
            super(message);
        }
    }

    public static class ConversionParams {
        public int cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor;
        public int paddingX, paddingY, maxWidth, endFrame;

        public long minBytes, maxBytes;
        public int canvasWidth, canvasHeight, alpha, frameCount;

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount,
                                int heightDivisor, int paddingX, int paddingY, int maxWidth, int endFrame,
                                long minBytes, long maxBytes, int canvasWidth, int canvasHeight,
                                int alpha, int frameCount) {
            this(cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, maxWidth, endFrame);
            this.minBytes = minBytes;
            this.maxBytes = maxBytes;
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.alpha = alpha;
            this.frameCount = frameCount;
        }

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount,
                                int heightDivisor, int paddingX, int paddingY, int maxWidth, int endFrame) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.loopCount = loopCount;
            this.heightDivisor = heightDivisor;
            this.paddingX = paddingX;
            this.paddingY = paddingY;
            this.maxWidth = maxWidth;
            this.endFrame = endFrame;
        }
    }

    /**
     * Converts a WebP file into a sticker payload. Frames are extracted, reduced to the frame
     * limit, re-encoded to fit the size limit, trimmed to the duration limit and reassembled.
     * Stages are reported to the listener from background pollers.
     */
    public StickerPayload convertWebp(Context context, String webpImageUrl,
                                      ConversionParams params, ProgressListener progressTracker)
            throws StickerException {
        List<StickerPayload.Chunk> chunks = new ArrayList<>();
        AtomicBoolean token = new AtomicBoolean(true);
        AtomicInteger stage = new AtomicInteger(0); // 0 - extracting frames, 2 - writing frames, 3 - assembling, 5 - done
        byte[] stickerOutput = null;
        boolean success = false;

        // Random 20-character name in the cache directory, deleted in the final block.
        File resultWebPFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        ArrayList<Integer> delays = new ArrayList<>();

        try {
            resultWebPFile.createNewFile();

            int loopCount = params.loopCount;
            int heightDivisor = params.heightDivisor;
            // Integer division happens before the float cast. For example, loopCount 1 with
            // cropWidth 256 gives 2, and heightDivisor 2 with cropHeight 300 gives 3, so factor is
            // 3. A zero crop width or height throws ArithmeticException.
            float factor = (float) Math.max(loopCount * 512 / params.cropWidth, heightDivisor * 512 / params.cropHeight);
            DecodeOptionsBuilder option = new DecodeOptionsBuilder().setMaxDimension((int) factor)
                    .setInterval(10);
            FileInputStream inputStream = new FileInputStream(webpImageUrl);
            WebPImage webPImage;
            try {
                webPImage = WebPUtils.decodeWebPWithOptions(
                        StreamUtils.toByteArray(inputStream), option.build());
            } catch (IOException e) {
                throw new StickerException("Can't read WebP file");
            } finally {
                inputStream.close();
            }
            int frameCount;
            // A zero result is rejected here, which also keeps frameCount a safe divisor in the
            // progress poller below.
            if ((frameCount = webPImage.a()) == 0) {

                throw new StickerException("WebP file corrupted");

            }

            if (progressTracker != null) {
                RunnableTask.create().executeAll(() -> {
                    // The poller stops when the stage advances or the token is cleared in the
                    // final block. It also stops if more files than frames appear.
                    while(token.get() && stage.get() == 0) {
                        int current = files.size();
                        if(current > frameCount) break;
                        progressTracker.onProgress(0,  Math.min(current * 100 / frameCount, 99));
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    progressTracker.onProgress(0, 100);
                });
            }

            // Convert WebP frames to files
            Log.d("StickerPackFactory", "Converting WebP to files (scaled and cropped for source)");
            int frameScaler = 100;
            if (extractWebpFrames(context, webPImage, params, frameScaler,
                    files, delays, keys)) {
                if (!files.isEmpty()) {
                    int size = keys.size();
                    // Chunks are built from every extracted key before reduction, so i is the
                    // frame's original position.
                    for (int i = 0; i < size; i++) {
                        chunks.add(new StickerPayload.Chunk(keys.get(i), delays.get(i), i));
                    }

                    ArrayList<String> useKeys = keys;
                    ArrayList<File> useFiles = files;
                    ArrayList<Integer> delayList = delays;

                    // keep frame count within limits
                    if (keys.size() > ConversionLimits.maxFrames) {
                        useKeys = new ArrayList<>();
                        useFiles = new ArrayList<>();
                        reduceFrames(keys, files, useKeys, useFiles, delayList,
                                ConversionLimits.maxFrames);
                    }

                    stage.set(2);
                    if (!useFiles.isEmpty()) {
                        if (progressTracker != null) {
                            // The poller counts over its own copy of the list.
                            ArrayList<File> fUseFiles = new ArrayList<>(useFiles);
                            RunnableTask.create().executeAll(() -> {
                                int c = 0, per = 0;
                                // Only an unbroken run of existing, non-empty files is counted, so
                                // progress reflects frames written in order and is reported only
                                // when it rises.
                                while(token.get() && stage.get() == 2 && c <= fUseFiles.size()) {
                                    for(File file: fUseFiles.subList(c, fUseFiles.size())) {
                                        if(file != null && file.exists() && file.length() > 0) c++;
                                        else break;
                                    }
                                    int newPer = Math.min(c * 100 / fUseFiles.size(), 99);
                                    if(newPer > per) {
                                        progressTracker.onProgress(2, newPer);
                                        per = newPer;
                                    }
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                progressTracker.onProgress(2, 100);
                            });
                        }

                        try {
                            // estimate the sticker size from a few sample frames
                            List<String> sampleKeys = Lists.listOf(
                                    useKeys.get((int) (useKeys.size() * 0.2)),
                                    useKeys.get((int) (useKeys.size() * 0.5)),
                                    useKeys.get((int) (useKeys.size() * 0.8)));
                            long estimatedSize = 0L;
                            int bitmapQuality = quality;
                            for (String key : sampleKeys) {
                                Bitmap bitmap = BitmapCache.getInstance(context).get2(key);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                BitmapTools.compressBitmap(bitmap, quality, os);

                                os.flush();
                                os.close();
                                estimatedSize += os.size();
                            }
                            // The average of the three samples is scaled by the frame count,
                            // dividing first. Samples of 30000, 36000 and 42000 bytes over 50
                            // frames estimate 1,800,000 bytes.
                            estimatedSize = estimatedSize / sampleKeys.size() * useKeys.size();
                            // Keeps 5 KB of headroom below the limit.
                            int maxKB = ConversionLimits.maxKb - 5;
                            long maxSize = maxKB * 1024L;
                            int ml = minQuality;

                            // Only an estimate above the limit lowers the settings. At quality 80
                            // and f = 2, quality becomes 40 * 0.5 + 30 = 50, with a floor of 40.
                            // Min quality 15 becomes 16 * 0.5 - 1 = 7, with a floor of 1.
                            float f = (float) estimatedSize / maxSize;
                            if (f > 1) {
                                float inverse = 1.0f / f;
                                bitmapQuality = (int) ((quality - 40) * inverse + 30.0f);
                                bitmapQuality = Math.max(bitmapQuality , 40);
                                ml = (int) ((ml + 1) * inverse - 1.0f);
                                ml = Math.max(ml, 1);
                            }

                            encodeWithinSizeLimit(context, useKeys, useFiles, delayList,
                                    bitmapQuality, ml, maxSize,
                                    params.paddingX, params.paddingY);

                            stage.set(3);
                            if (progressTracker != null) {
                                RunnableTask.create().executeAll(new Runnable() {
                                    @Override
                                    public void run() {
                                        while(token.get() && stage.get() == 3) {
                                            // Progress is the output file's current size relative
                                            // to maxSize, capped at 99 until assembly finishes.
                                            int progress = (int) Math.min(resultWebPFile.length() * 100/ (maxSize), 99);
                                            progressTracker.onProgress(3, progress);
                                            try {
                                                Thread.sleep(200);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        progressTracker.onProgress(3, 100);
                                    }
                                });
                            }

                            // assemble the WebP file
                            List<String> stringList = new ArrayList<>();
                            for (File file : useFiles) {
                                stringList.add(file.getAbsolutePath());
                            }


                            // adjust the delay
                            int alter = 0;
                            int sum = 0;
                            for (int i = 0; i < delayList.size(); i++) {
                                // Delays under 10 ms count as 10, matching the values written
                                // below.
                                sum += Math.max(delayList.get(i), 10);
                                if (sum > ConversionLimits.maxDuration) {
                                    if (((ConversionLimits.maxDuration - (sum - Math.max(delayList.get(i), 10))) >= 10)) {
                                        alter = i + 1;
                                    } else if (i > 0) {
                                        alter = i;
                                    } else {
                                        alter = 1;
                                    }
                                    break;
                                } else {
                                    alter = delayList.size();
                                }
                            }
                            String[] frameKeyArray = new String[alter];
                            int[] delayArray = new int[alter];
                            sum = 0;
                            for (int i = 0; i < alter; i++) {
                                frameKeyArray[i] = stringList.get(i);
                                delayArray[i] = Math.max(delayList.get(i), 10);
                                // Shortens the last kept frame so the total equals maxDuration
                                // exactly.
                                delayArray[i] = (delayArray[i] + sum) > ConversionLimits.maxDuration ? ConversionLimits.maxDuration - sum : delayArray[i];
                                sum += delayArray[i];
                            }

                            Log.d("StickerPackFactory", "assembling...");
                            if (WebPMux.assembleWebP(frameKeyArray, delayArray, 0,
                                    resultWebPFile.getAbsolutePath()) == 1) {
                                int length = (int) resultWebPFile.length();
                                stickerOutput = new byte[length];
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(resultWebPFile));
                                bufferedInputStream.read(stickerOutput, 0, length);
                                bufferedInputStream.close();
                                // Stage 5 ends the stage 3 poller.
                                stage.set(5);
                                success = true;
                            } else {
                                throw new StickerException("Error encoding frames");
                            }
                        } finally {
                            // clear files
                            RunnableTask.create().executeAll(new Runnable() {
                                @Override
                                public void run() {
                                    for (File file : files) {
                                        if (file.exists()) {
                                            file.delete();
                                        }
                                    }
                                }
                            });

                        }
                    } else {
                        throw new StickerException("Error converting WebP to Sticker: no frames [Err 2]");
                    }
                } else {
                    throw new StickerException("Error converting WebP to Sticker: no frames [Err 1]");
                }
            } else {
                throw new StickerException("Error converting Video to Sticker");
            }


        } catch (CompressException | IOException e) {
            e.printStackTrace();

            throw new StickerException("Error converting WebP to Sticker: " + e.getMessage());
        } finally {
            // Clearing the token stops any poller still running. The result file is always
            // deleted, since its bytes are already copied into stickerOutput.
            token.set(false);
            if (resultWebPFile.exists()) resultWebPFile.delete();

            // Cached bitmaps are kept only on success, where the chunk keys still refer to them.
            if (!success) {
                for (String key : keys) {
                    BitmapCache.getInstance(context).remove2(key);
                }
            }
        }

        return new StickerPayload(0, chunks, stickerOutput);
    }

}
