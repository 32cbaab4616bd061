package alpha.draw.store;

import app.ads.SuspendTask;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public class AppExecutors {
    private static final Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");
    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");
    private static final AppExecutors INSTANCE = new AppExecutors();
    /**
     * These are shared statics, so changing them affects every later buildWebP call.
     */
    public static int quality = 80;
    public static int minQuality = 15;

    public enum PackSortKey {ID, NAME, AUTHOR, LAST_STICKER_ID}
    public enum SortDirection {ASC, DESC}
    public enum PackFilter {ALL, EDITABLE, NO_EDITABLE}
    public enum LastCreatedType {
        LAST_PACK_CREATED, LAST_STICKER_CREATED
    }

    public static class FrameHolder {

        public String data;
        public int duration;
        public FrameHolder(){}
        public FrameHolder(int duration, String data) {
            this.data = data;
            this.duration = duration;
        }
    }

    public static class StickerException extends Exception{
        public StickerException(String content) {
            super(content);
        }
    }

    /**
     * This is a non-static inner class, so creating one needs an AppExecutors instance.
     */
    public class CompressException extends Exception{
        public CompressException(String content) {
            super(content);
        }
    }

    public class AssembleException extends Exception{
        public AssembleException(String content) {
            super(content);
        }
    }

    @SneakyThrows
    public byte[] buildWebP(final Context context, final ArrayList<FrameHolder> frames, final boolean useLimit, final long maxSize, final ProgressListener listener) {
        final File outFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");
        ArrayList<File> frameFiles = new ArrayList<>();
        ArrayList<File> convertedFrames;
        ArrayList<Integer> frameDurations;
        ArrayList<String> frameData;
        // Stage 2 is frame encoding, 3 is assembly and 5 is done. The watcher threads exit once
        // the stage moves past their own.
        final AtomicInteger STAGE_TRACKER = new AtomicInteger(2);
        // Cleared in finally so the watchers also stop when the build fails.
        final AtomicBoolean running = new AtomicBoolean(true);
        try {
            outFile.createNewFile();
            frameData = new ArrayList<>();
            convertedFrames = frameFiles;
            frameDurations = new ArrayList<>();
            for (int i = 0, j = frames.size(); i < j; i++) {
                FrameHolder frame = frames.get(i);
                File webpWrapper = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
                frameData.add(frame.data);
                frameFiles.add(webpWrapper);
                frameDurations.add(new Integer(frame.duration));
            }
            // Frame reduction happens only with useLimit. Afterwards convertedFrames and frameData
            // are new, shorter lists.
            if (useLimit && frameData.size() > ConversionLimits.maxFrameCount) {
                ArrayList<String> reducedFrameData = new ArrayList<>();
                convertedFrames = new ArrayList<>();
                reduceFrames(frameData, frameFiles, reducedFrameData, convertedFrames, frameDurations, ConversionLimits.maxFrameCount);
                frameData = reducedFrameData;
            }
            if(listener!=null) {
                // Copied so the watcher keeps a fixed list even if convertedFrames is replaced
                // later.
                final ArrayList<File> tempFiles = new ArrayList<>(convertedFrames);
                RunnableTask.create().executeAll(new Runnable() {
                    @Override
                    public void run() {
                        int progress = 0, done = 0;
                        // Polls every 200 ms until encoding leaves stage 2 or the build ends. It
                        // then always reports 100.
                        while (running.get() && STAGE_TRACKER.get()==2 && done <= tempFiles.size()) {
                            for (File file : tempFiles.subList(done, tempFiles.size())) {
                                // Counts finished frames in order and stops at the first one that
                                // is missing or empty, so later finished frames are not counted
                                // yet.
                                if (file == null || !file.exists() || (file.length() > 0) == false) break;
                                ++done;
                            }
                            // The left operand reads the old progress before the assignment stores
                            // the new one. So onProgress fires only when the percentage rises, and
                            // it is held at 99 until the stage ends.
                            if (((progress < (progress = Math.min((done * 100 / tempFiles.size()), 99))))!=false) {
                                listener.onProgress(2, progress);
                            }
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onProgress(2, 100);
                    }
                });
            }
            int currentQuality = quality;
            int currentMinQuality = minQuality;
            long averageSizeEstimate = 0;
            // Samples frames at 20%, 50% and 80% of the list. With one frame all three indexes are
            // 0. With no frames get(0) throws, and the catch below turns that into a
            // StickerException.
            List<String> samples = ListUtils.listOf(frameData.get((int)(frameData.size()*0.2)), frameData.get((int)(frameData.size()*0.5)), frameData.get((int)(frameData.size()*0.8)));
            for (String sample : samples) {
                Bitmap sampleBitmap = BitmapCache.getInstance(context).get2(sample);
                ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
                BitmapTools.compressBitmap(sampleBitmap, quality, compressedStream);
                compressedStream.flush();
                compressedStream.close();
                averageSizeEstimate += compressedStream.size();
            }
            // Average sample size times frame count. For example, samples of 30, 40 and 50 KB with
            // 10 frames estimate 400 KB.
            averageSizeEstimate = (averageSizeEstimate/samples.size()) * frameData.size();
            // Rounds maxSize down to whole KiB and keeps a 5 KiB margin. For example, 512000 gives
            // 500 - 5 = 495, which is 506880 bytes after the next line.
            long expectedSizeLimit = maxSize/1024 - 5;
            expectedSizeLimit *= 1024;
            // This ratio is taken before the limit is replaced by Long.MAX_VALUE below, so quality
            // is lowered even when useLimit is false. A maxSize under 5 KiB makes the limit
            // negative, so no reduction happens.
            final float DIFF_FACTOR = averageSizeEstimate/(float) expectedSizeLimit;
            if (DIFF_FACTOR > 1) {
                // Scales the range above 40 by 1/factor and never goes below 40. With quality 80
                // and factor 2: 0.5 * 40 + 30 = 50.
                currentQuality = Math.max((int) ((1f / DIFF_FACTOR) * (quality - 40) + 30), 40);
                // With minQuality 15 and factor 2: 0.5 * 16 - 1 = 7. This is floored at 1.
                currentMinQuality = Math.max((int) ((1f / DIFF_FACTOR) * (minQuality + 1) - 1), 1);
            }
            Log.d("StickerPackFactory", "compressing...");
            expectedSizeLimit = useLimit?expectedSizeLimit:Long.MAX_VALUE;
            final long animatedImageSize = encodeWithinSizeLimit(context, frameData, convertedFrames, frameDurations, currentQuality, currentMinQuality, expectedSizeLimit, 512, 512);
            STAGE_TRACKER.set(3);
            if (listener != null) {
                RunnableTask.create().executeAll(new Runnable() {
                    @Override
                    public void run() {
                        while(running.get() && STAGE_TRACKER.get()==3) {
                            // outFile was created empty, so this reads 0 until the mux writes to
                            // it. The divisor is maxSize only when a limit applies.
                            listener.onProgress(3, (int) Math.min((outFile.length() * 100) / (useLimit?maxSize:animatedImageSize), 99));
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onProgress(3, 100);
                    }
                });
            }
            final ArrayList<String> frameFilePaths = new ArrayList<>();
            for(File file : convertedFrames) frameFilePaths.add(file.getAbsolutePath());
            // Keep only as many frames as fit into the total duration limit
            int overflow = frameDurations.size();
            int[] frameDelays = new int[frameDurations.size()];
            int totalDuration = 0;
            // Each delay is floored at 10 ms. Where the running total first passes the limit, that
            // frame is kept if at least 10 ms remain. Otherwise it is dropped, but at least one
            // frame always stays. For example, with a limit of 1000 and delays of 400, 400, 400,
            // all three are kept.
            for(int i=0; i<frameDelays.length; i++) {
                frameDelays[i] = Math.max(frameDurations.get(i),10);
                totalDuration += frameDelays[i];
                if(totalDuration > ConversionLimits.maxTotalDuration) {
                    int lastFramePossible = (ConversionLimits.maxTotalDuration - (totalDuration-frameDelays[i]));
                    if(lastFramePossible >= 10) {
                        overflow = i+1;
                    }else if(i>0)overflow=i;
                    else overflow = 1;
                    break;
                }
            }
            String[] framePaths = new String[overflow];
            int[] validDurations = new int[overflow];
            int totalValid = 0;
            for(int i=0; i<validDurations.length; i++) {
                framePaths[i] = frameFilePaths.get(i);
                validDurations[i] = Math.max(frameDurations.get(i),10);
                // Cuts the last kept frame to the time left. In the example above, the third frame
                // becomes 200 ms and the total is exactly 1000.
                if((validDurations[i]+totalValid)>ConversionLimits.maxTotalDuration) validDurations[i] = ConversionLimits.maxTotalDuration-totalValid;
                totalValid += validDurations[i];
            }
            Log.d("StickerPackFactory", "assembling...");
            // Any return value other than 1 is treated as failure.
            if((WebPMux.assembleWebP(framePaths, validDurations, 0, outFile.getAbsolutePath())) != 1) throw new StickerException("Error encoding frames");
            byte[] outputBytes = new byte[(int) outFile.length()];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outFile));
            inputStream.read(outputBytes, 0, outputBytes.length);
            inputStream.close();
            STAGE_TRACKER.set(5);
            return outputBytes;
        } catch (IOException e) {
            e.printStackTrace();
            throw new StickerException("Error encoding frames: IOException");
        } catch (CompressException e) {
            e.printStackTrace();
            throw new StickerException("Error encoding frames: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            throw new StickerException("Error encoding frames: " + e.getMessage());
        }finally {
            running.set(false);
            final File deleteOut = outFile;
            final ArrayList<File> deleteTempFiles = frameFiles;
            RunnableTask.create().executeAll(new Runnable() {
                @Override
                public void run() {
                    deleteOut.delete();
                    for(File file : deleteTempFiles) {
                        if (file.exists())
                            file.delete();
                    }
                }
            });
        }
    }

    public interface ProgressListener{
        void onProgress(int current, int percent);
    }

    public static class ConversionParams{
        public int cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, maxWidth, endFrame, canvasWidth, canvasHeight, alpha, frameCount;
        public long minBytes, maxBytes;

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount, int heightDivisor, int paddingX, int paddingY, int maxWidth, int endFrame, long minBytes, long maxBytes, int canvasWidth, int canvasHeight, int alpha, int frameCount) {
            this(cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, maxWidth, endFrame);
            this.minBytes = minBytes;
            this.maxBytes = maxBytes;
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.alpha = alpha;
            this.frameCount = frameCount;
        }
        /**
         * Through this constructor, minBytes, maxBytes, canvas size, alpha and frameCount stay 0.
         */
        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount, int heightDivisor, int paddingX, int paddingY, int maxWidth, int endFrame) {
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

    /**Stickers**/

    public void swapOrder(final Context context, final long itemA, final long itemB, final int posItemA, final int posItemB) {
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        // Both positions are updated together or not at all.
        stickerDatabase.beginTransaction();
        try {
            stickerDatabase.updateFrameNumber(itemA, posItemB);
            stickerDatabase.updateFrameNumber(itemB, posItemA);
            stickerDatabase.markTransactionSuccessful();
        } finally{
            stickerDatabase.endTransaction();
        }
    }

    /**
     * The transformer reports success only when the mux call returns 1.
     */
    public void changeDuration(final Context context, final String authority, final String fileName, final int duration) throws AppExecutors.AssembleException {
        writeEncodedSticker(context, authority, fileName, new WebPMux.FileTransformer() {
            @Override
            public boolean transform(String input, String output) {
                return WebPMux.changeDurationAllFrames(input, output,duration)==1;
            }
        });
    }

    public void changeDuration2(final Context context, String authority, String fileName, int frameId, final int duration, int act) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        stickerDatabase.updateFrameDuration(authority, fileName, frameId, duration, act);
    }

    public StickerPayload.Chunk findPack(final Context context, long id) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        return stickerDatabase.getFrameById(id);
    }

    public StickerPayload getPack(final Context context, final String authority, final String fileName) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        try {
            return stickerDatabase.getStickerFrames(authority, fileName);
        } catch (BitmapTools.BitmapException e) {
            e.printStackTrace();
        }
        // Reached only when reading frames throws BitmapException.
        return null;
    }

    public void addStickerFrame(Context context, String authority, String fileName, StickerPayload.Chunk frame) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        stickerDatabase.addFrame(BitmapCache.getInstance(context).get2(frame.label), authority, fileName, frame.offset, frame.length, 80*1024L, 512, frame.timestamp);
    }

    public static class RunnableTask extends SuspendTask{

        private RunnableTask() {
        }
        public static RunnableTask create() {
            return new RunnableTask();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Runnable[] runnables = (Runnable[]) params;
            return runAll((Runnable[]) runnables);
        }

        @Override
        protected void onResult(Object result) {
            onFinished((Boolean)result);
        }
        /**
         * Runs the runnables one after another and returns true. The result is passed on to
         * onFinished, which does nothing unless overridden.
         */
        protected Boolean runAll(Runnable...runnables) {
            for(Runnable runnable: runnables){
                runnable.run();
            }
            return true;
        }
        public RunnableTask executeAll(Runnable...runnables) {
            super.start2(runnables);
            return this;
        }

        protected void onFinished(Boolean result){}
    }

    public void moveSticker(final Context context, final String authority, String fileName, final int deletePos, int pos) {
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        // Delete and shift run in one transaction, so the numbering is never left half updated.
        stickerDatabase.beginTransaction();
        try {
            stickerDatabase.deleteFrameRangeByFile(authority, fileName, deletePos, pos);
            // Frames after pos move down by the size of the removed range. For example, deletePos
            // 2 and pos 4 shift frames from 5 by -3, so frame 5 becomes 2.
            stickerDatabase.shiftFrameNumbers(authority, fileName, pos+1, -((pos+1)-deletePos));
            stickerDatabase.markTransactionSuccessful();
        } finally{
            stickerDatabase.endTransaction();
        }
    }
}
