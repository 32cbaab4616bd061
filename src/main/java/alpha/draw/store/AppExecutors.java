/*
 * Converts GIF, WebP and video sources, and still stickers, into size-limited animated WebP
 * stickers, and stores packs, stickers, frame rows and tags through StickerDatabase. The
 * converters share one pipeline: frames are decoded, cropped and scaled, and held in BitmapCache
 * under string keys. Frame lists are thinned by reduceFrames or pickFramesToRemove when too long.
 * encodeWithinSizeLimit writes them to per-frame cache files at falling quality, and the result is
 * cut to the duration limit and joined by WebPMux.assembleWebP. Each converter keeps a stage
 * number in an atomic integer that background pollers started through RunnableTask read to report
 * progress, and an atomic flag set false in finally blocks ends them. Successful conversions leave
 * their frame bitmaps cached so store methods such as addStickers can read them by chunk key, and
 * the converters that create cached frames remove them when they fail.
 */
package alpha.draw.store;

import app.ads.SuspendTask;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.webp.lib.Gif2WebP;
import alpha.webp.lib.WebPMux;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;
import com.facebook.common.internal.ByteStreams;
import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import com.google.android.gms.common.util.ArrayUtils;

import gif.GifImage;
import wseemann.media.FFmpegMediaMetadataRetriever;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppExecutors {
    /**
     * Captures the single digit of a numbered default sticker name such as def_sticker2.webp or
     * def_sticker1-.webp; the def_sticker_ names with a random suffix never match it, because an
     * underscore follows def_sticker there.
     */
    private static final Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");
    /**
     * Captures the number in names like sticker_12_ab3.webp; stickerSortKey uses find(), so the
     * name may carry a prefix before the matched part.
     */
    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");
    /**
     * The only instance, reached through getInstance because the constructor is private.
     */
    private static final AppExecutors INSTANCE = new AppExecutors();
    /**
     * Starting quality floor; the converters scale it down by their size estimate before passing
     * it to encodeWithinSizeLimit.
     */
    public static int minQuality = 15;
    /**
     * Starting quality, used both for the sample compressions that estimate the output size and
     * for the first encoding pass.
     */
    public static int quality = 80;
    /**
     * Amount by which encodeWithinSizeLimit lowers quality each time it restarts a pass.
     */
    public static int batchSize = 20;
    /**
     * Shared source of the random choices between frames of equal duration and between neighbours
     * of equal duration.
     */
    private static Random random = new Random();
    /**
     * Nothing in this class draws on it; it is the reference that isPlaceholderSticker compares a
     * 96 by 96 render of a sticker's first frame against.
     */
    private static final Bitmap placeholderThumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    /**
     * Reference for isBlankAnimation: a 512 by 512 render that equals it pixel for pixel counts as
     * blank.
     */
    private static final Bitmap blankBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    private AppExecutors() {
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

    /**
     * Gives a sticker's sort weight from its file name. A numbered default sticker gets its digit
     * plus 1000, so def_sticker2.webp gives 1002.0 and sorts after user stickers, while
     * sticker_12_ab.webp gives 12.0. A default name with a random suffix, a name that matches
     * neither pattern, and any parse failure all give 0.0.
     */
    public static Float stickerSortKey(String fileName) {
        try {
            Pattern pattern = isDefaultSticker(fileName) ? DEF_STICKER_PATTERN : STICKER_PATTERN;
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.find()) {
                // def_sticker1-.webp also yields the digit 1, so it gets the same weight, 1001.0,
                // as def_sticker1.webp.
                return Float.parseFloat(matcher.group(1)) + (isDefaultSticker(fileName) ? 1000.0f : 0.0f);
            }
            return 0.0f;
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Fixed name under which createDefaultPack and setDefaultTrayIcon store the bundled tray icon.
     */
    public static boolean isDefaultIcon(String fileName) {
        return fileName.equals("def_icon.png");
    }

    /**
     * Exact matches for the four numbered names and the hyphen variant of the first, plus any name
     * starting with def_sticker_, which is the form the fill-up code generates once the numbered
     * names are used up.
     */
    public static boolean isDefaultSticker(String fileName) {
        return fileName.equals("def_sticker1.webp") || fileName.equals("def_sticker1-.webp") || fileName.equals("def_sticker2.webp") || fileName.equals("def_sticker3.webp") || fileName.equals("def_sticker4.webp") || fileName.startsWith("def_sticker_");
    }

    /**
     * Reads the stored (non-source) bytes, renders the first frame at 96 by 96 and compares the
     * pixels with placeholderThumb. Any exception, a failed read included, gives false rather than
     * an error. The rendered bitmap and the decoded image are released on every path, and
     * throwables that are not exceptions are rethrown after that cleanup.
     */
    public static boolean isPlaceholderSticker(Context context, String packageName, String fileName) {
        Bitmap thumb = null;
        WebPImage webpImage = null;
        try {
            byte[] bytes = getInstance().readFileBytes(context, packageName, fileName, false);
            webpImage = WebPImage.createFromByteArray(bytes, null);
            thumb = WebPUtils.renderFirstFrame(webpImage, 96, 96);
            boolean isPlaceholder = thumb.sameAs(placeholderThumb);
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            return isPlaceholder;
        } catch (Exception e) {
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            return false;
        } catch (Throwable th) {
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            throw th;
        }
    }

    /**
     * For a sticker that is animated and not flagged, each frame is rendered at 512 by 512 into
     * one reused bitmap, and the method returns false at the first frame that differs from
     * blankBitmap, true if none does. Other stickers, flagged ones included, are judged by their
     * first frame only. Exceptions give false; the bitmap and the decoded image are freed on each
     * path.
     */
    public static boolean isBlankAnimation(Context context, String packageName, Sticker sticker) {
        Bitmap bmp = null;
        WebPImage webpImage = null;
        try {
            byte[] bytes = getInstance().readFileBytes(context, packageName, sticker.imageFileName, false);
            webpImage = WebPImage.createFromByteArray(bytes, null);
            bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            if (sticker.animated && !sticker.flagged) {
                int frameCount = webpImage.getFrameCount();
                for (int i = 0; i < frameCount; i++) {
                    webpImage.getFrame(i).renderFrame(512, 512, bmp);
                    if (!bmp.sameAs(blankBitmap)) {
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                        }
                        if (webpImage != null) {
                            webpImage.dispose();
                        }
                        return false;
                    }
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (webpImage != null) {
                    webpImage.dispose();
                }
                return true;
            }
            WebPUtils.drawFirstFrame(webpImage, bmp);
            boolean isBlank = bmp.sameAs(blankBitmap);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            return isBlank;
        } catch (Exception e) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            return false;
        } catch (Throwable th) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.dispose();
            }
            throw th;
        }
    }

    /**
     * Carries the crop and output settings through the converters, which rewrite several fields in
     * place, so one instance serves one conversion. cropX, cropY, cropWidth and cropHeight arrive
     * relative to a reference size of loopCount by heightDivisor and are rescaled to the source,
     * and the reference fields are then replaced. maxWidth by endFrame is the target frame size,
     * and paddingX by paddingY the size handed to encodeWithinSizeLimit. For video, canvasWidth is
     * read as a rotation in degrees, minBytes as the start time in ms, canvasHeight as the step
     * between samples in ms and alpha as the number of samples.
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
        public int maxWidth;
        public int endFrame;
        public long minBytes;
        public long maxBytes;
        public int canvasWidth;
        public int canvasHeight;
        public int alpha;
        /**
         * Passed through unchanged as the first value of the StickerPayload and the third argument
         * of assembleWebP in the video path; the other converters pass 0 in both places.
         */
        public int frameCount;

        /**
         * Leaves the six extra fields at zero. That suits convertGif, convertWebp and the still
         * paths, but createVideoSticker with alpha at zero has no sample files and fails with its
         * no-frames error.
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

        /**
         * Chains to the short constructor for the first ten values, then sets the six that only
         * the video path reads.
         */
        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int loopCount, int heightDivisor, int paddingX, int paddingY, int maxWidth, int endFrame, long minBytes, long maxBytes, int canvasWidth, int canvasHeight, int alpha, int frameCount) {
            this(cropX, cropY, cropWidth, cropHeight, loopCount, heightDivisor, paddingX, paddingY, maxWidth, endFrame);
            this.minBytes = minBytes;
            this.maxBytes = maxBytes;
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            this.alpha = alpha;
            this.frameCount = frameCount;
        }


    }

    /**
     * Opens a readable database and returns the stored bytes, or the source data when
     * getSourceData is true. A blob too big to read makes the stored file be deleted and null be
     * returned, so every caller has to handle null as well as IOException.
     */
    private static byte[] readStickerBytes(Context context, String packageName, String fileName, boolean getSourceData) throws IOException {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        try {
            return database.getStickerImageBytes(packageName, fileName, getSourceData);
        }catch (SQLiteBlobTooBigException e){
            database.deleteStickerFile(packageName,fileName);
            return null;
        }
    }

    /**
     * Cuts the crop rectangle out of source and fits it into a bitmap of maxWidth by endFrame.
     * When the target is not larger in both directions, the crop is drawn straight into the
     * target, so an 800 by 600 crop is squeezed to 512 by 512 by the canvas with no filtering
     * paint. A 200 by 200 crop for a 512 by 512 target is copied at 200 by 200 and then scaled
     * with filtering. The source bitmap is left to the caller to recycle.
     */
    private Bitmap fitBitmap(Bitmap source, ConversionParams stickerParams) {
        Rect srcRect = new Rect(stickerParams.cropX, stickerParams.cropY, stickerParams.cropX + stickerParams.cropWidth, stickerParams.cropY + stickerParams.cropHeight);

        boolean toScale = false;
        int cropWidth = stickerParams.cropWidth, cropHeight = stickerParams.cropHeight;
        int maxWidth;
        int endFrame;

        // a crop smaller than the target is drawn at its own size and scaled up afterwards
        if (stickerParams.maxWidth > cropWidth && stickerParams.endFrame > cropHeight) {
            maxWidth = cropWidth;
            endFrame = cropHeight;
            toScale = true;
        } else {
            maxWidth = stickerParams.maxWidth;
            endFrame = stickerParams.endFrame;
        }

        Bitmap bitmap = Bitmap.createBitmap(maxWidth, endFrame, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(source, srcRect, new Rect(0, 0, maxWidth, endFrame), null);
        if (toScale) {
            return Bitmap.createScaledBitmap(bitmap, stickerParams.maxWidth, stickerParams.endFrame, true);
        }
        return bitmap;
    }

    public static AppExecutors getInstance() {
        return INSTANCE;
    }

    /**
     * Task that runs the given runnables one after another in the background.
     */
    public static class RunnableTask extends SuspendTask {
        private RunnableTask() {
        }

        public static RunnableTask create() {
            return new RunnableTask();
        }

        /**
         * Runs each parameter as a Runnable in the order given; a parameter that is not a Runnable
         * fails with ClassCastException and the ones after it are not run.
         */
        @Override
        protected Object doInBackground(Object... params) {
            for (Object task : params) {
                ((Runnable) task).run();
            }
            return Boolean.TRUE;
        }

        /**
         * Hands the runnables to SuspendTask.start and returns this task for chaining; the code
         * here uses it to start progress pollers and file cleanups and never waits for their
         * result.
         */
        public RunnableTask executeAll(Runnable... params) {
            start((Object[]) params);
            return this;
        }
    }


    /**
     * Raised while decoding or extracting frames; each converter rethrows it as StickerException
     * with its message appended.
     */
    public static class AssembleException extends Exception {
        public AssembleException(String message) {
            super(message);
        }
    }

    /**
     * Turns the frames of an animated WebP file into cached bitmaps. numFrames empty PNG files are
     * made in the cache directory and WebPMux.frame2PngArray fills them; any result other than 1
     * is an error. Frames whose index is in skippedFrames are left out, and each other file is
     * decoded near maxWidth by endFrame and fitted to exactly that size. The returned list holds
     * the BitmapCache keys of the kept frames in order. On AssembleException the keys already
     * cached are removed again before the exception continues.
     */
    private ArrayList extractFrames(Context context, File file, int numFrames, ArrayList<Integer> skippedFrames, ConversionParams stickerParams, final ProgressListener listener) throws AssembleException {
        File temp;
        int skipped[] = ArrayUtils.toPrimitiveArray(skippedFrames);
        ArrayList<String> paths = new ArrayList<>();
        final ArrayList<File> tempFiles = new ArrayList<>();
        // Keeps the progress poller running; the finally block below clears it once extraction
        // ends, whether it succeeded or not.
        final AtomicBoolean run = new AtomicBoolean(true);
        try {
            try {
                String[] outPaths = new String[numFrames];
                for (int i = 0; i < numFrames; i++) {
                    temp = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".png");
                    tempFiles.add(temp);
                    temp.createNewFile();
                    outPaths[i] = temp.getAbsolutePath();
                }
                if (listener != null) {
                    // reports progress by counting the frame files already written by the decoder
                    RunnableTask.create().executeAll(()->{
                        int index = 0;
                        // index only moves forward, because each scan resumes at the first file
                        // not yet seen as written and stops at the first one that is still empty.
                        while (run.get() && index <= tempFiles.size()) {
                            for (File f : tempFiles.subList(index, tempFiles.size())) {
                                if (f != null && f.exists() && f.length() > 0) {
                                    index++;
                                } else {
                                    break;
                                }
                            }
                            // Writing the PNG files fills the first half of the bar and caching
                            // the frames the second: with 10 files, all written and 4 frames
                            // cached, (4 + 10) * 100 / 20 gives 70. The value stays capped at 99
                            // until the poller leaves its loop.
                            listener.onProgress(1, Math.min(((paths.size() + index) * 100) / (2 * tempFiles.size()), 99));
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        listener.onProgress(1, 100);
                    });
                }
                if (WebPMux.frame2PngArray(file.getAbsolutePath(), outPaths) == 1) {
                    for (int i = 0; i < tempFiles.size(); i++) {
                        // skipped holds the frame numbers chosen by pickFramesToRemove, which
                        // count positions in the decoded file, so i is compared against them
                        // directly.
                        if (!ArrayUtils.contains(skipped,i)) {
                            File f = tempFiles.get(i);
                            Bitmap bitmap = null;
                            try {
                                // A file that can't be decoded ends the whole extraction, not just
                                // this frame, and the cleanup below then drops every frame cached
                                // so far.
                                bitmap = BitmapTools.decodeScaledFile(f, stickerParams.maxWidth, stickerParams.endFrame);
                            } catch (BitmapTools.BitmapException e) {
                                e.printStackTrace();
                                throw new AssembleException("Error decoding frames: no source bitmap");
                            }
                            Bitmap frame;
                            // Aspect ratios are compared to four decimal places: a 512 by 512
                            // target gives 10000, a 400 by 400 frame also gives 10000 and is
                            // simply scaled, while a 640 by 480 frame gives 13333 and takes the
                            // crop path.
                            if(Math.round((float) stickerParams.maxWidth/stickerParams.endFrame * 10000) == Math.round((float)bitmap.getWidth()/bitmap.getHeight() * 10000)) {
                                frame = Bitmap.createScaledBitmap(bitmap, stickerParams.maxWidth, stickerParams.endFrame, true);
                            }
                            else {
                                // Negative crop offsets are clamped to zero; the crop is taken in
                                // the decoded bitmap's own coordinates.
                                int cropX = Math.max(0, stickerParams.cropX), cropY = Math.max(0, stickerParams.cropY);
                                int cropWidth = stickerParams.cropWidth, cropHeight = stickerParams.cropHeight;
                                Rect srcRect = new Rect(cropX, cropY, cropX + cropWidth, cropY + cropHeight);
                                boolean toScale;
                                // a crop smaller than the target is drawn at its own size and scaled up afterwards
                                if (stickerParams.maxWidth > cropWidth && stickerParams.endFrame > cropHeight) {
                                    toScale = true;
                                } else {
                                    cropHeight = stickerParams.endFrame;
                                    cropWidth = stickerParams.maxWidth;
                                    toScale = false;
                                }
                                frame = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888);
                                new Canvas(frame).drawBitmap(bitmap, srcRect, new Rect(0, 0, cropWidth, cropHeight), null);
                                if (toScale) {
                                    frame = Bitmap.createScaledBitmap(frame, stickerParams.maxWidth, stickerParams.endFrame, true);
                                }
                            }
                            // Bitmap.createScaledBitmap returns its input when the size already
                            // matches, so the decoded bitmap is recycled only when a different
                            // bitmap came out.
                            if (frame != bitmap) {
                                bitmap.recycle();
                            }
                            // From here on the frame is reached through its cache key, which is
                            // what the returned list carries.
                            paths.add(BitmapCache.getInstance(context).putNew(frame));
                        }
                    }
                } else {
                    throw new AssembleException("Error decoding frames");
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new AssembleException("Error decoding frames: IOException");
            } finally {
                // Clearing the flag stops the poller, which then sends its final 100; the PNG
                // files are deleted in the background because every frame that needed them has
                // already been decoded.
                run.set(false);
                RunnableTask.create().executeAll(()->{
                    for(File f:tempFiles){
                        if(f.exists()) {
                            f.delete();
                        }
                    }
                });
            }
        } catch (AssembleException e) {
            // drop the frames already cached before the failure
            for (String path : paths) {
                BitmapCache.getInstance(context).remove(path);
            }
            throw e;
        }
        return paths;
    }

    /**
     * Thins frames to endFrame entries using sizes, which holds one duration per frame; both lists
     * are changed in place. Each round removes the shortest frame other than the first, choosing
     * at random among equal durations, and hands its duration to a neighbour, so the total play
     * time stays the same.
     */
    private ArrayList pickFramesToRemove(ArrayList<StickerPayload.Chunk> frames, ArrayList<Integer> sizes, int endFrame) {
        ArrayList<Integer> chunksToRemove = new ArrayList<>();
        while (sizes.size() > endFrame) {
            // The last frame is the starting candidate; the scan then runs backwards to index 1
            // looking for a shorter one, so index 0 is never removed.
            int index = sizes.size() - 1, last = sizes.get(index);
            ArrayList<Pair<Integer, Integer>> similarSizes = new ArrayList<>();
            // Trace for durations 40, 30, 20, 20, 50: the candidate starts at 50, drops to index 3
            // with 20, and index 2 then adds a tie, so index 2 or 3 is removed at random.
            for (int i = sizes.size() - 2; i > 0; i--) {
                int size = sizes.get(i);
                // An equal value found before a smaller one is discarded when the smaller one
                // clears the list, so only ties of the final minimum remain as candidates.
                if (size == last) {
                    similarSizes.add(new Pair(size, i));
                }
                if (size < last) {
                    similarSizes.clear();
                    index = i;
                    last = size;
                }
            }
            if (!similarSizes.isEmpty()) {
                // The current candidate joins its own ties so that every frame of the minimum
                // duration has the same chance.
                similarSizes.add(new Pair(last, index));
                Pair<Integer, Integer> item = similarSizes.get(random.nextInt(similarSizes.size()));
                last = item.first;
                index = item.second;
            }
            // frames and sizes must stay index-aligned, and the returned list holds the frame numbers of
            // the removed chunks in removal order.
            chunksToRemove.add(frames.remove(index).frameNumber);
            // the removed frame's size is merged into a neighbour
            if (index < sizes.size() - 1 && sizes.get(index - 1) > sizes.get(index + 1)) {
                sizes.set(index + 1, sizes.get(index + 1) + last);
            } else if (index < sizes.size() - 1 && sizes.get(index - 1).intValue() != sizes.get(index + 1).intValue()) {
                sizes.set(index - 1, sizes.get(index - 1) + last);
            } else if (index < sizes.size() - 1 && random.nextInt(2) == 0) {
                sizes.set(index + 1, sizes.get(index + 1) + last);
            } else {
                sizes.set(index - 1, sizes.get(index - 1) + last);
            }
            sizes.remove(index);
        }
        return chunksToRemove;
    }

    /**
     * Makes the same choices and merges as pickFramesToRemove, but first copies inFrames and
     * inPaths into frames and paths and removes entries only from those copies, so the input lists
     * stay whole. sizes is still changed in place, so the caller's duration list ends up aligned
     * with the outputs. The type parameter lets paths hold File entries.
     */
    private <T> void reduceFrames(ArrayList<String> inFrames, ArrayList<T> inPaths, ArrayList<String> frames, ArrayList<T> paths, ArrayList<Integer> sizes, int endFrame) {
        frames.addAll(inFrames);
        paths.addAll(inPaths);
        while (sizes.size() > endFrame) {
            int index = sizes.size() - 1, last = sizes.get(index);
            ArrayList<Pair<Integer, Integer>> similarSizes = new ArrayList<>();

            for (int i = sizes.size() - 2; i > 0; i--) {
                int size = sizes.get(i);
                if (size == last) {
                    similarSizes.add(new Pair(size, i));
                }
                if (size < last) {
                    similarSizes.clear();
                    index = i;
                    last = size;
                }
            }
            if (!similarSizes.isEmpty()) {
                similarSizes.add(new Pair(last, index));
                Pair<Integer, Integer> item = similarSizes.get(random.nextInt(similarSizes.size()));
                last = item.first;
                index = item.second;
            }
            // frames, paths and sizes lose the same index each round, which keeps all three
            // aligned for the encoder.
            frames.remove(index);
            paths.remove(index);
            if (index < sizes.size() - 1 && sizes.get(index - 1) > sizes.get(index + 1)) {
                sizes.set(index + 1, sizes.get(index + 1) + last);
            } else if (index < sizes.size() - 1 && sizes.get(index - 1).intValue() != sizes.get(index + 1).intValue()) {
                sizes.set(index - 1, sizes.get(index - 1) + last);
            } else if (index < sizes.size() - 1 && random.nextInt(2) == 0) {
                sizes.set(index + 1, sizes.get(index + 1) + last);
            } else {
                sizes.set(index - 1, sizes.get(index - 1) + last);
            }
            sizes.remove(index);
        }
    }

    /**
     * Drops frames until totalSize is at most maxSize, counting each frame's bytes from its
     * written file. Only frames with a duration below minSize qualify, and as soon as the chosen
     * frame is not below it, removal stops. The backward scan starts at the last frame and stops
     * at the first missing or empty file, so during a pass only frames already written compete
     * with the last one. Index 0 is never removed. With throwException set, a total still above
     * maxSize raises CompressException; the reduced total is returned otherwise.
     */
    private long compressFrames(ArrayList<String> paths, ArrayList<File> files, ArrayList<Integer> frameSizes, long dataSize, long maxSize, int minSize, boolean throwException) throws CompressException {
        long totalSize = dataSize;
        boolean hasExtraFrames = frameSizes.size() > 1;

        // A single remaining frame can't be removed, so the loop also ends once only one is left.
        while (hasExtraFrames && totalSize > maxSize) {
            int index = frameSizes.size() - 1, last = frameSizes.get(index);
            ArrayList<Pair<Integer, Integer>> similarSizes = new ArrayList<>();

            for (int i = index; i > 0 && files.get(i).exists() && files.get(i).length() != 0; i--) {
                int size = frameSizes.get(i);
                if (size == last) {
                    similarSizes.add(new Pair<>(size, i));
                }
                if (size < last && size < minSize) {
                    similarSizes.clear();
                    index = i;
                    last = size;
                }
            }
            if (!similarSizes.isEmpty()) {
                similarSizes.add(new Pair(last, index));
                Pair<Integer, Integer> item = similarSizes.get(random.nextInt(similarSizes.size()));
                last = item.first;
                index = item.second;
            }
            // A removal subtracts the file's written length from the total, drops the frame from
            // all three lists and merges its duration into the shorter neighbour, as
            // pickFramesToRemove does.
            if (last < minSize) {
                totalSize -= files.get(index).length();
                files.remove(index);
                paths.remove(index);
                if (index < frameSizes.size() - 1 && frameSizes.get(index - 1) > frameSizes.get(index + 1)) {
                    frameSizes.set(index + 1, frameSizes.get(index + 1) + last);
                } else if (index < frameSizes.size() - 1 && frameSizes.get(index - 1).intValue() != frameSizes.get(index + 1).intValue()) {
                    frameSizes.set(index - 1, frameSizes.get(index - 1) + last);
                } else if (index < frameSizes.size() - 1 && random.nextInt(2) == 0) {
                    frameSizes.set(index + 1, frameSizes.get(index + 1) + last);
                } else {
                    frameSizes.set(index - 1, frameSizes.get(index - 1) + last);
                }
                frameSizes.remove(index);
                hasExtraFrames = frameSizes.size() > 1;
            } else {
                // The shortest candidate is not below minSize, so no further frame can go in this
                // call.
                hasExtraFrames = false;
            }
        }
        if (totalSize > maxSize && throwException) {
            throw new CompressException("Error compressing: Can't remove more frames");
        }
        return totalSize;
    }

    /**
     * Raised by compressFrames when dropping frames can't bring the total under the budget; the
     * converters wrap it in StickerException.
     */
    public class CompressException extends Exception {
        public CompressException(String message) {
            super(message);
        }
    }

    /**
     * Encodes the cached frames with both the frame-count and size limits on, then replaces the
     * stored image with the result. A StickerException from buildWebP propagates before the
     * database is opened, so a failed encode writes nothing.
     */
    public void saveCompressedSticker(Context context, final String identifier, final String fileName, final ArrayList<FrameHolder> imageFiles, ProgressListener listener) throws StickerException {
        final long maxSize = ConversionLimits.maxSizeKb * 1024L;
        final byte[] webpData = buildWebP(context, imageFiles, true, maxSize, listener);
        // Persist converted image
        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        db.replaceStickerFileBytes(webpData, identifier, fileName, maxSize, 512);
    }

    /**
     * Returns the pack's stored StickerPackData; getRecentlyCreatedPacks treats a null result as a
     * pack without stored metadata.
     */
    public StickerEntities.StickerPackData findSticker(Context context, final String identifier) {
        StickerDatabase db = new StickerDatabase(context);
        db.openReadableDatabase();
        return db.getPackData(identifier);
    }


    /**
     * Rewrites one frame's duration inside the stored file. The native call reports success as 1;
     * any other value makes writeEncodedSticker throw StickerException without replacing the
     * stored image.
     */
    public void changeStickerDuration(final Context context, final String identifier,final String fileName, final int frameIndex, final int durationIndex) throws AppExecutors.StickerException {
        writeEncodedSticker(context, identifier, fileName, new WebPMux.FileProcessor() {
            @Override
            public boolean process(String inputPath, String outputPath) {
                        int result = WebPMux.changeDurationFrame(inputPath, outputPath, frameIndex, durationIndex+1);
                        return result == 1;
            }
        });


    }


    /**
     * Brings the pack's sticker count into the validator's range and saves the pack. Below the
     * minimum, placeholder stickers are added under default names; above the maximum, every
     * default sticker is removed first and then stickers are taken off the end of the list. Each
     * added or removed sticker is written to the database and reported to the content resolver,
     * and the in-memory list is changed to match.
     */
    public void normalizeStickerList(Context context, StickerPack pack) {


        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        List<Sticker> stickerList = pack.getStickers();
        int totalSticker = stickerList.size();
        if(totalSticker < StickerPackValidator.MIN_STICKERS) {
            ArrayList<String> emojis = new ArrayList<>();
            int added = 0;
            int skip = 0;
            while (totalSticker + added < StickerPackValidator.MIN_STICKERS) {
                String theFile = "";
                // The name depends on the stickers present plus the names added and skipped so
                // far. With a minimum of three, a pack holding only a.webp and def_sticker3.webp
                // starts at 2, finds def_sticker3.webp taken and skips it, then adds
                // def_sticker4.webp.
                switch (totalSticker + added + skip){
                    case 0:
                        theFile = "def_sticker1.webp";
                        break;
                    case 1:
                        theFile = "def_sticker2.webp";
                        break;
                    case 2:
                        theFile = "def_sticker3.webp";
                        break;
                    case 3:
                        theFile = "def_sticker4.webp";
                        break;
                    // Past the fourth name a random suffix is used; isDefaultSticker still
                    // recognises such names by their def_sticker_ prefix.
                    default:
                        theFile = String.format("def_sticker_%s.webp",ImageFileUtils.randomAlphanumeric(10));
                }
                boolean reload = true;
                for(Sticker s:stickerList){
                    if(s.imageFileName.equals(theFile)){
                        reload = false;
                        break;
                    }
                }
                if(reload){
                    float sortIndex = stickerSortKey(theFile);
                    stickerList.add(new Sticker(theFile, emojis, false ,sortIndex));
                    // Every placeholder stores the same raw resource bytes, and the content
                    // resolver insert below registers the new file as a sticker rather than an
                    // icon.
                    db.insertStickerFileBytes(WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.PLACEHOLDER), pack.identifier,theFile, 102400L, 512);
                    ContentValues values = new ContentValues();
                    values.put("isIcon", false);
                    values.put("isSticker", true);
                    context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier,theFile),values);
                    added++;
                }
                else{
                    skip++;
                }
            }

        }else if(totalSticker > StickerPackValidator.MAX_STICKERS){
            List<Sticker> defaultList = new ArrayList<>();
            for(Sticker s: stickerList){
                if(isDefaultSticker(s.imageFileName)){
                    defaultList.add(s);
                }
            }
            // The defaults are collected first and removed afterwards, so stickerList is not
            // changed while it is being iterated.
            for(Sticker s: defaultList){
                stickerList.remove(s);
                db.deleteStickerFile(pack.identifier,s.imageFileName);
                Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, s.imageFileName);
                context.getContentResolver().delete(stickerUri, null, null);
            }
            // Worked case, if the maximum were 30: a pack of 32 stickers, 2 of them defaults,
            // drops both defaults and then has nothing left to remove, since 30 minus 30 is 0.
            int toRemove = stickerList.size() - StickerPackValidator.MAX_STICKERS;
            if(toRemove > 0){
                for(int i = 0; i< toRemove; i++){
                    Sticker s = stickerList.get(stickerList.size() - 1);
                    stickerList.remove(s);
                    db.deleteStickerFile(pack.identifier,s.imageFileName);
                    Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, s.imageFileName);
                    context.getContentResolver().delete(stickerUri, null, null);
                }
            }

        }

        // The pack row is saved in every case, including when the count was already within range.
        db.updatePack(pack);
    }

    /**
     * Runs a WebPMux file operation on a stored sticker. Its bytes go to a random cache file, the
     * processor writes a second one, and the result replaces the stored image. A false result from
     * the processor or an IOException reaches the caller as StickerException, and both cache files
     * are deleted in every case.
     */
    private void writeEncodedSticker(Context context, final String identifier, final String fileName, WebPMux.FileProcessor processor) throws AppExecutors.StickerException {
        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();

        byte[] imageBytes = null;

        File inFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");
        File tmpOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");

        try {

            try (FileOutputStream fos = new FileOutputStream(inFile)) {
                imageBytes = readStickerBytes(context, identifier, fileName, true);
                fos.write(imageBytes);
                fos.flush();
            }
            tmpOutFile.createNewFile();

            if(processor.process(inFile.getAbsolutePath(), tmpOutFile.getAbsolutePath())) {

                int size = (int) tmpOutFile.length();
                byte[] bytes = new byte[size];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(tmpOutFile));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                db.replaceStickerFileBytes(bytes, identifier, fileName, 1024L * ConversionLimits.maxSizeKb, 512);


            }else{
                throw new AppExecutors.StickerException("Error encoding sticker");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new AppExecutors.StickerException("Error encoding sticker");
        }finally{
            inFile.delete();
            tmpOutFile.delete();
        }
    }


    /**
     * Here identifier is the icon's file name, while pack.identifier selects the pack. A null
     * bitmap keeps the stored image and only points the pack at that name; the shortcut is
     * republished either way.
     */
    public void updateTrayIcon(Context context,final StickerPack pack, final String identifier, final Bitmap bitmap){

        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        if(bitmap != null) {
            db.saveStickerBitmap(bitmap, pack.identifier, identifier, 51200L, 96);
        }
        db.updatePackIcon(pack.identifier, identifier);
        ShortcutHelper.publishShortcut(context, pack);

    }

    /**
     * Draws random identifiers until one has no pack row. The check and any later insert are
     * separate steps, so the identifier is only known to be free at the moment of the check.
     */
    public String newUniquePackIdentifier(Context context){
        String identifier = ImageFileUtils.randomAlphanumeric128();
        StickerDatabase db = new StickerDatabase(context);
        db.openReadableDatabase();
        while(db.hasPackRow(identifier)){identifier = ImageFileUtils.randomAlphanumeric128();}
        return identifier;

    }


    /**
     * Same flow as changeStickerDuration, applied to the frames from startIndex to endIndex; a
     * native result other than 1 becomes StickerException and the stored image stays as it was.
     */
    public void changeStickerDurationRange(final Context context, final String id, final String image, final int startIndex, final int endIndex, final int durationIndex) throws AppExecutors.StickerException {
        writeEncodedSticker(context, id, image, new WebPMux.FileProcessor() {
            @Override
            public boolean process(String inFile, String outFile) {
                int result = WebPMux.changeDurationRangeFrame(inFile, outFile, startIndex,endIndex+1, durationIndex+1);
                return result == 1;

            }
        });

    }

    /**
     * The checked exception that the public conversion and edit methods throw; lower-level
     * failures reach callers only through its message.
     */
    public static class StickerException extends Exception {
        public StickerException(String message) {
            super(message);
        }
    }

    /**
     * Writes every cached frame to its output file at the given quality and keeps the total under
     * maxSize. A frame whose size differs from width by height is scaled first and its cache entry
     * replaced. The running total is checked against an allowance that grows with the frame's
     * position; falling behind removes short frames, and if that is not enough the whole pass
     * restarts at lower quality. Once quality reaches minQuality, any remaining excess is removed
     * by dropping frames of any duration, and CompressException follows if even that fails.
     * cacheKeys, outputFiles and frameTimes change in place; the final total is returned.
     */
    private long encodeWithinSizeLimit(Context context, ArrayList<String> cacheKeys, ArrayList<File> outputFiles, ArrayList<Integer> frameTimes, int quality, int minQuality, long maxSize,int width,int height) throws IOException, CompressException {
        Log.d("StickerPackFactory", String.format("init quality: %d", quality));
        boolean res;
        long totalSize;
        do {
            res = false;
            // Each pass walks copies taken at its start, while compressFrames removes entries from
            // the original lists.
            ArrayList<String> copyCacheKeys = new ArrayList<>(cacheKeys);
            ArrayList<File> copyOutputFiles = new ArrayList<>(outputFiles);
            totalSize = 0L;
            int index = 0;
            while(index<copyCacheKeys.size()){
                Bitmap bitmap = BitmapCache.getInstance(context).get(copyCacheKeys.get(index));
                if(bitmap.getWidth()!=width || bitmap.getHeight()!=height){
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    BitmapCache.getInstance(context).put(copyCacheKeys.get(index), bitmap);
                }

                File file = copyOutputFiles.get(index);
                FileOutputStream stream = new FileOutputStream(file);

                BitmapTools.compressBitmap(bitmap, quality, stream);
                stream.flush();
                stream.close();
                totalSize += file.length();
                // The first frames are always accepted; later ones only while the size stays in proportion
                if (totalSize <= maxSize && (index <= 4 || (int) ((totalSize * 100L) / maxSize) <= ((index + 1) * 100) / copyCacheKeys.size() + 20)) {
                    ++index;
                } else {
                    // Worked case with 50 frames at index 10: the allowance is 11 * 100 / 50 + 20,
                    // or 42 percent of maxSize, so a total at 45 percent fails the check. The
                    // cut-off becomes 22 percent of maxSize, and frames shorter than 70 ms are
                    // dropped towards it.
                    long tempMaxSize = (((index + 1) * 100) / copyCacheKeys.size()) * maxSize / 100;
                    totalSize = compressFrames(cacheKeys, outputFiles, frameTimes, totalSize, tempMaxSize, 70, false);
                    // Still over the cut-off while quality can drop further: leave the pass and
                    // start again. At minQuality the pass carries on instead.
                    if (totalSize > tempMaxSize && quality != minQuality) {
                        res = true;
                        break;
                    } else {
                        ++index;
                    }
                }
            }
            if (res) {
                // Quality falls by batchSize without going below minQuality: with the defaults the
                // passes run at 80, 60, 40, 20 and then 15.
                quality = Math.max(quality - Math.min(batchSize, quality), minQuality);
                Log.d("StickerPackFactory", String.format("Restart convertion - init quality: %d", quality));
                Iterator<File> iterator = outputFiles.iterator();

                // Written files are emptied in order, up to the first one that is missing or
                // already empty, so compressFrames and the progress pollers, which both look for
                // non-empty files, start the new pass from zero.
                while(iterator.hasNext()) {
                    File file = iterator.next();
                    if (!file.exists() || !(file.length() > 0L)) {
                        break;
                    }

                    FileOutputStream stream = new FileOutputStream(file);
                    byte[] bytes = new byte[0];
                    stream.write(bytes);
                    stream.flush();
                    stream.close();
                }
            }else if(quality == minQuality) {
                break;
            }

        } while(res);

        // Last resort at the final quality: frames of any duration may go, and a total that is
        // still too large throws.
        if (totalSize > maxSize) {
            Log.d("StickerPackFactory", String.format("Remove frames - current quality: %d", quality));
            int numberOfFrames = cacheKeys.size();
            totalSize = compressFrames(cacheKeys, outputFiles, frameTimes, totalSize, maxSize, Integer.MAX_VALUE, true);
            numberOfFrames -= cacheKeys.size();
            Log.d("StickerPackFactory", String.format("Frames removed: %d - Final size: %dKb", numberOfFrames, totalSize / 1024L));
        }

        return totalSize;
    }

    /**
     * Samples one frame per output file and writes each as a cropped PNG at maxWidth by endFrame.
     * Sampling starts at minBytes ms and moves by canvasHeight ms per file, and canvasWidth is
     * applied as a rotation in degrees. A frame that can't be fetched, or whose size after
     * rotation is not the expected one, leaves its file unwritten. The retriever is released on
     * every path, and any failure while sampling becomes AssembleException. The crop and reference
     * fields of params are overwritten.
     */
    private boolean extractVideoFrames(String videoPath, ConversionParams params, int quality, ArrayList<File> outputFiles) throws AssembleException {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            retriever.release();
            throw new AssembleException("Error getting frames from Video: " + e.getMessage());
        }
        int rotation = params.canvasWidth;
        int videoWidth;
        int videoHeight;
        try {
            videoWidth = Integer.parseInt(retriever.extractMetadata("video_width"));
            videoHeight = Integer.parseInt(retriever.extractMetadata("video_height"));
        } catch (NumberFormatException e) {
            // Fall back to the size of the first frame
            Bitmap firstFrame = retriever.getFrameAtTime();
            if (firstFrame == null) {
                retriever.release();
                throw new AssembleException("Error getting frames from Video: Can't get video size parameters");
            }
            videoWidth = firstFrame.getWidth();
            videoHeight = firstFrame.getHeight();
            firstFrame.recycle();
        }
        // A 90 or 270 degree rotation swaps the reported dimensions, so the crop is computed
        // against the upright picture.
        if (rotation == 90 || rotation == 270) {
            int swap = videoHeight;
            videoHeight = videoWidth;
            videoWidth = swap;
        }
        // The crop moves from the loopCount by heightDivisor reference to video pixels, and the
        // reference then becomes the video size. Integer division happens before Math.round, so
        // the values are truncated.
        params.cropX = Math.round(params.cropX * videoWidth / params.loopCount);
        params.cropY = Math.round(params.cropY * videoHeight / params.heightDivisor);
        params.cropWidth = Math.round(params.cropWidth * videoWidth / params.loopCount);
        params.cropHeight = Math.round(params.cropHeight * videoHeight / params.heightDivisor);
        params.loopCount = videoWidth;
        params.heightDivisor = videoHeight;
        boolean scaled = false;
        // A crop wider than maxWidth makes the retriever deliver a smaller frame, sized so the
        // crop lands exactly on maxWidth by endFrame. For a 1920 by 1080 video with a 1080 by 1080
        // crop at x 420 and a 512 target, cropX becomes 199 and the requested frame 910 by 512.
        if (params.cropWidth > params.maxWidth) {
            params.cropX = Math.round(params.maxWidth * params.cropX / params.cropWidth);
            params.cropY = Math.round(params.endFrame * params.cropY / params.cropHeight);
            params.loopCount = Math.round(params.maxWidth * params.loopCount / params.cropWidth);
            params.heightDivisor = Math.round(params.endFrame * params.heightDivisor / params.cropHeight);
            params.cropWidth = params.maxWidth;
            params.cropHeight = params.endFrame;
            scaled = true;
        }
        try {
            long timeMs = params.minBytes;
            for (File file : outputFiles) {
                Bitmap frame;
                if (scaled) {
                    int frameWidth;
                    int frameHeight;
                    // The scaled request is made before rotation, so width and height are swapped
                    // back for a rotated video.
                    if (rotation != 90 && rotation != 270) {
                        frameWidth = params.loopCount;
                        frameHeight = params.heightDivisor;
                    } else {
                        frameWidth = params.heightDivisor;
                        frameHeight = params.loopCount;
                    }
                    frame = retriever.getScaledFrameAtTime(timeMs * 1000L, 3, frameWidth, frameHeight);
                } else {
                    frame = retriever.getFrameAtTime(timeMs * 1000L, 3);
                }
                if (frame != null) {
                    Bitmap bitmap;
                    if (rotation != 0) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(rotation);
                        bitmap = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, false);
                        frame.recycle();
                    } else {
                        bitmap = frame;
                    }
                    // Only frames that came back at the expected size are cropped and written; the
                    // others are recycled and their file stays absent.
                    if (params.loopCount == bitmap.getWidth() && params.heightDivisor == bitmap.getHeight()) {
                        Bitmap cropped = fitBitmap(bitmap, params);
                        if (bitmap != cropped) {
                            bitmap.recycle();
                        }
                        FileOutputStream stream = new FileOutputStream(file);
                        cropped.compress(Bitmap.CompressFormat.PNG, quality, stream);
                        stream.flush();
                        stream.close();
                        cropped.recycle();
                    } else {
                        bitmap.recycle();
                    }
                }
                // The time moves on even for frames that were skipped, so later samples keep their
                // place on the timeline.
                timeMs += (long) params.canvasHeight;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            throw new AssembleException("Error getting frames from Video: " + e.getMessage());
        } finally {
            retriever.release();
        }
        return true;
    }

    /**
     * Flattens an animated WebP into full pictures, crops each with fitBitmap and keeps only
     * pictures that differ from the previous one. Each kept frame adds a PNG cache file, its
     * duration and its BitmapCache key to the three output lists, which stay index-aligned. A
     * frame equal to the previous one, or one that scales to zero size, only lengthens the
     * previous duration. The crop and reference fields of params are overwritten as in
     * extractVideoFrames.
     */
    private boolean extractWebPFrames(Context context, WebPImage image, ConversionParams params, int quality, ArrayList<File> outputFiles, ArrayList<Integer> frameDurations, ArrayList<String> cacheKeys) throws AssembleException {
        int frameCount = image.getFrameCount();
        int[] durations = image.getFrameDurations();
        ArrayList<Integer> keptDurations = new ArrayList<>();
        int totalDuration = 0;
        int frameIndex = 0;
        // Keep frames until the total duration limit is reached; the last one may be shortened
        while (frameIndex < frameCount) {
            int duration = Math.max(durations[frameIndex], 10);
            totalDuration += duration;
            if (totalDuration <= ConversionLimits.maxDuration) {
                // The raw duration is stored, while the running total counts it as at least 10 ms.
                keptDurations.add(durations[frameIndex]);
                frameIndex++;
                continue;
            }
            // The shortened frame gets what is left of the limit: if the limit were 3000 ms and
            // 2900 ms were already used, a 500 ms frame keeps 100 ms. Less than 10 ms left drops
            // the frame.
            int remaining = duration - (totalDuration - ConversionLimits.maxDuration);
            if (remaining >= 10) {
                frameIndex++;
                keptDurations.add(remaining);
            }
            break;
        }
        int usedFrames = frameIndex;
        int width = image.getWidth();
        int height = image.getHeight();
        params.cropX = Math.round(params.cropX * width / params.loopCount);
        params.cropY = Math.round(params.cropY * height / params.heightDivisor);
        params.cropWidth = Math.round(params.cropWidth * width / params.loopCount);
        params.cropHeight = Math.round(params.cropHeight * height / params.heightDivisor);
        params.loopCount = width;
        params.heightDivisor = height;
        if (params.cropWidth > params.maxWidth) {
            params.cropX = Math.round(params.maxWidth * params.cropX / params.cropWidth);
            params.cropY = Math.round(params.endFrame * params.cropY / params.cropHeight);
            params.loopCount = Math.round(params.maxWidth * params.loopCount / params.cropWidth);
            params.heightDivisor = Math.round(params.endFrame * params.heightDivisor / params.cropHeight);
            params.cropWidth = params.maxWidth;
            params.cropHeight = params.endFrame;
        }
        // canvasBitmap holds the composed picture at the scaled size, so each frame is drawn at
        // its offset on top of what earlier frames left behind.
        Bitmap canvasBitmap = Bitmap.createBitmap(params.loopCount, params.heightDivisor, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Bitmap previous = null;
        try {
            for (int i = 0; i < usedFrames; i++) {
                WebPFrame frame = image.getFrame(i);
                // Frame rectangles are scaled from the image size to the canvas size in integer
                // steps, so a frame can scale down to zero width or height.
                int frameWidth = Math.round(frame.getWidth() * params.loopCount / width);
                int frameX = Math.round(frame.getXOffset() * params.loopCount / width);
                int frameHeight = Math.round(frame.getHeight() * params.heightDivisor / height);
                int frameY = Math.round(frame.getYOffset() * params.heightDivisor / height);
                Bitmap last = previous;
                Bitmap current;
                boolean changed;
                if (frameWidth > 0 && frameHeight > 0) {
                    // A frame that does not blend replaces its rectangle, so that area is cleared
                    // before the frame is drawn.
                    if (!frame.isBlendWithPreviousFrame()) {
                        canvas.drawRect(frameX, frameY, frameX + frameWidth, frameY + frameHeight, clearPaint);
                    }
                    Bitmap frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    frame.renderFrame(frameWidth, frameHeight, frameBitmap);
                    canvas.drawBitmap(frameBitmap, frameX, frameY, null);
                    frameBitmap.recycle();
                    // The copy captures the picture as shown; disposal to background then clears
                    // the rectangle on the canvas, which only affects the next frame.
                    Bitmap snapshot = canvasBitmap.copy(canvasBitmap.getConfig(), true);
                    if (frame.shouldDisposeToBackgroundColor()) {
                        canvas.drawRect(frameX, frameY, frameX + frameWidth, frameY + frameHeight, clearPaint);
                    }
                    frame.dispose();
                    Bitmap cropped = fitBitmap(snapshot, params);
                    // fitBitmap may hand back its input, so the snapshot is recycled only when a
                    // new bitmap came back.
                    if (cropped != snapshot && !snapshot.isRecycled()) {
                        snapshot.recycle();
                    }
                    // sameAs compares pixels, so a repeated picture is folded into the previous
                    // frame's time instead of being stored again.
                    changed = last == null || !last.sameAs(cropped);
                    current = cropped;
                } else {
                    current = null;
                    changed = false;
                }
                if (changed) {
                    File file = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
                    FileOutputStream stream = new FileOutputStream(file);
                    current.compress(Bitmap.CompressFormat.PNG, quality, stream);
                    stream.flush();
                    stream.close();
                    outputFiles.add(file);
                    frameDurations.add(keptDurations.get(i));
                    cacheKeys.add(BitmapCache.getInstance(context).putNew(current));
                    previous = current;
                } else {
                    // Identical or empty frame: extend the duration of the last stored frame
                    int lastIndex = outputFiles.size() - 1;
                    frameDurations.set(lastIndex, frameDurations.get(lastIndex) + keptDurations.get(i));
                    if (current != null && !current.isRecycled()) {
                        current.recycle();
                    }
                    // The last stored frame stays the reference for the next comparison.
                    previous = last;
                }
            }
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            throw new AssembleException("Error getting frames from WebP: " + e.getMessage());
        }
    }

    /**
     * Selects packs by editability in the pack queries; how each value maps to rows is decided
     * inside StickerDatabase.
     */
    public enum PackFilter {
        ALL,
        EDITABLE,
        NO_EDITABLE
    }

    /**
     * Sort key handed through to queryPacksFiltered.
     */
    public enum PackSortKey {
        ID,
        NAME,
        AUTHOR,
        LAST_STICKER_ID
    }

    public enum SortDirection {
        ASC,
        DESC
    }

    /**
     * Chooses which key getRecentlyCreatedPacks sorts by, ID or LAST_STICKER_ID, both in
     * descending order.
     */
    public enum LastCreatedType {
        LAST_PACK_CREATED,
        LAST_STICKER_CREATED
    }

    /**
     * Builds a StickerPack from its row and its sticker rows, or returns null when no row has that
     * identifier. Emoji strings are split on commas into each sticker's list, and the sticker
     * order column becomes its weight. Both cursors are closed on every path, the sticker cursor
     * before the pack cursor.
     */
    public StickerPack loadPack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor packCursor = database.queryPackRow(packId);
        try {
            if (!packCursor.moveToFirst()) {
                return null;
            }
            String name = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_name"));
            String publisher = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            String icon = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_icon"));
            String androidPlayStoreLink = packCursor.getString(packCursor.getColumnIndexOrThrow("android_play_store_link"));
            String iosAppLink = packCursor.getString(packCursor.getColumnIndexOrThrow("ios_app_download_link"));
            String email = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            String website = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            String privacyPolicyWebsite = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            String licenseAgreementWebsite = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            String imageDataVersion = packCursor.getString(packCursor.getColumnIndexOrThrow("image_data_version"));
            int whatsAppWillNotCacheStickers = packCursor.getInt(packCursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers"));
            int isAnimated = packCursor.getInt(packCursor.getColumnIndexOrThrow("animated_sticker_pack"));
            // image_data_version is stored as text and parsed here, so a non-numeric value ends
            // the load with NumberFormatException.
            StickerPack pack = new StickerPack(packId, name, publisher, icon, email, website, privacyPolicyWebsite, licenseAgreementWebsite, Integer.valueOf(imageDataVersion), whatsAppWillNotCacheStickers != 0, isAnimated != 0);
            pack.setAndroidPlayStoreLink(androidPlayStoreLink);
            pack.setImageDataVersion(iosAppLink);
            List<Sticker> stickers = new ArrayList<>();
            Cursor stickersCursor = database.queryStickerPreview(packId);
            try {
                if (stickersCursor.moveToFirst()) {
                    while (!stickersCursor.isAfterLast()) {
                        String imageFileName = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_file_name"));
                        String emojisListString = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_emoji"));
                        int isStickerAnimated = stickersCursor.getInt(stickersCursor.getColumnIndexOrThrow("is_animated_sticker"));
                        List<String> emojisList = new ArrayList<>(2);
                        // String.split drops trailing empty strings, so a value of a,b, gives two
                        // emojis, while an empty column gives one empty string.
                        String[] emojis = emojisListString.split(",");
                        int length = emojis.length;
                        int i = 0;
                        while (i < length) {
                            String emoji = emojis[i];
                            emojisList.add(emoji);
                            i++;
                        }
                        float order = stickersCursor.getFloat(stickersCursor.getColumnIndexOrThrow("sticker_order"));
                        stickers.add(new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order));
                        stickersCursor.moveToNext();
                    }
                }
                stickersCursor.close();
                pack.setStickers(stickers);
                return pack;
            } catch (Throwable th) {
                stickersCursor.close();
                throw th;
            }
        } finally {
            packCursor.close();
        }
    }

    /**
     * Stores a new tray icon under pack.trayImageFile, passing the old name for the rename, and
     * points the pack at it; with a null bitmap only the pointer changes. The shortcut is
     * republished in both cases.
     */
    public void savePackTrayIcon(Context context, StickerPack pack, Bitmap trayIcon, String oldTrayIcon) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (trayIcon != null) {
            database.saveStickerBitmapRenamed(oldTrayIcon, trayIcon, pack.identifier, pack.trayImageFile, 51200L, 96);
        }
        database.updatePackIcon(pack.identifier, pack.trayImageFile);
        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Writes the flag through updateStickerFakeAnimated; the listener variant of addSticker calls
     * it with true after saving the record.
     */
    public void updatePackStickerFile(Context context, String packId, String fileName, boolean sticker) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updateStickerFakeAnimated(packId, fileName, sticker);
    }

    /**
     * Answers with the database's hasDirtyFlags for this file, the flag that updateDirtyFlags
     * writes.
     */
    public boolean hasStickerFile(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        return database.hasDirtyFlags(packId, fileName);
    }

    public void saveMetadata(Context context, StickerEntities.StickerPackData pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.savePackData(pack);
    }

    /**
     * Decodes the stored source bytes into a bitmap; IO and decode errors give null.
     */
    public Bitmap loadStickerBitmap(Context context, String packId, String fileName) {
        try {
            byte[] bs = readStickerBytes(context, packId, fileName, true);
            return BitmapTools.decodeByteArray(bs, 0, bs.length);
        } catch (IOException | BitmapTools.BitmapException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void savePack(Context context, StickerPack pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updatePackImageVersion(pack);
    }

    /**
     * Returns the source bytes, or null after an IOException or an oversized blob, which
     * readStickerBytes also deletes.
     */
    public byte[] getStickerBytes(Context context, String packId, String fileName) {
        try {
            return readStickerBytes(context, packId, fileName, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void updatePackData(Context context, StickerPack pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updatePackAnimated(pack);
    }

    /**
     * Works like getStickerBytes, except the caller chooses between source and stored bytes.
     */
    public byte[] readFileBytes(Context context, String packId, String fileName, boolean getSourceData) {
        try {
            return readStickerBytes(context, packId, fileName, getSourceData);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * files maps a sticker file name to a BitmapCache key. When it is given, the cached bitmap is
     * stored under the sticker's name, and a flagged sticker loses both flagged and animated so
     * the record saved below describes a still. The record is saved and the shortcut refreshed in
     * every case.
     */
    public void addSticker(Context context, StickerPack pack, Map<String, String> files, Sticker sticker) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (files != null) {
            Bitmap bitmap = BitmapCache.getInstance(context).get(files.get(sticker.imageFileName));
            database.saveStickerBitmap(bitmap, pack.identifier, sticker.imageFileName, 102400L, 512);
            if (sticker.flagged) {
                sticker.flagged = false;
                sticker.animated = false;
            }
        }
        database.saveSticker(sticker, pack.identifier);
        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Same as addSticker with files, except that the stored image and the record move from
     * oldImage to the sticker's current name.
     */
    public void replaceSticker(Context context, StickerPack pack, Map<String, String> files, Sticker sticker, String oldImage) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (files != null) {
            Bitmap bitmap = BitmapCache.getInstance(context).get(files.get(sticker.imageFileName));
            database.saveStickerBitmapRenamed(oldImage, bitmap, pack.identifier, sticker.imageFileName, 102400L, 512);
            if (sticker.flagged) {
                sticker.flagged = false;
                sticker.animated = false;
            }
        }
        database.saveStickerRecord(oldImage, sticker, pack.identifier);
        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Answers with isFakeAnimated for the file, the flag updatePackStickerFile writes.
     */
    public boolean hasStickerFileInPack(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        return database.isFakeAnimated(packId, fileName);
    }

    /**
     * Returns tag names in cursor order; limit goes to queryAutoTagCounts unchanged, and a pack
     * without tags gives an empty list.
     */
    public List<String> getPackTagNames(Context context, String packId, Integer limit) {
        StickerDatabase database = new StickerDatabase(context);
        List<String> tags = new ArrayList();
        database.openReadableDatabase();
        Cursor tagsCursor = database.queryAutoTagCounts(packId, limit);
        try {
            if (tagsCursor.moveToFirst()) {
                while (!tagsCursor.isAfterLast()) {
                    String tagName = tagsCursor.getString(tagsCursor.getColumnIndexOrThrow("tag_name"));
                    tags.add(tagName);
                    tagsCursor.moveToNext();
                }
            }
            return tags;
        } finally {
            tagsCursor.close();
        }
    }

    /**
     * Pages through pack identifiers with filter, sort and tag conditions and loads each pack in
     * full. lastId and maxResult go to the query for paging, and each pack costs its own two
     * queries.
     */
    public ArrayList<StickerPack> queryPacks(Context context, Long lastId, Integer maxResult, PackFilter filter, PackSortKey sortKey, SortDirection sortDirection, List<String> tagFilter) {
        ArrayList<StickerPack> stickerPacksList = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPacksFiltered(lastId, maxResult, filter, sortKey, sortDirection, tagFilter);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
                    // Each pack is loaded with its own queries. A pack that loadPack no longer
                    // finds (deleted since the ids were listed) is left out, so no entry is null.
                    StickerPack pack = loadPack(context, identifier);
                    if (pack != null) stickerPacksList.add(pack);
                    cursor.moveToNext();
                }
            }
            return stickerPacksList;
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts all packs; an empty cursor gives 0.
     */
    public int getPackCount(Context context) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.countPacks();
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts the packs matching filter; an empty cursor gives 0.
     */
    public int getPackCountByFilter(Context context, PackFilter filter) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPackCount(filter);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Lists editable packs, ordered by pack or by latest sticker, both descending. Each pack gets
     * its stored metadata attached, and it is kept only if that metadata marks it editable and the
     * pack either has fewer than the maximum stickers or still holds a default one.
     */
    public ArrayList<StickerPack> getRecentlyCreatedPacks(Context context, Long packLastId, Integer maxResult, LastCreatedType type) {
        ArrayList<StickerPack> stickerPacksList = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor;
        switch (type) {
            case LAST_PACK_CREATED:
                cursor = database.queryPacksFiltered(packLastId, maxResult, PackFilter.EDITABLE, PackSortKey.ID, SortDirection.DESC, null);
                break;
            case LAST_STICKER_CREATED:
                cursor = database.queryPacksFiltered(packLastId, maxResult, PackFilter.EDITABLE, PackSortKey.LAST_STICKER_ID, SortDirection.DESC, null);
                break;
            default:
                // Both constants are handled above, so this branch runs only for a constant not
                // listed here.
                throw new IncompatibleClassChangeError();
        }
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
                    StickerPack pack = loadPack(context, identifier);
                    StickerEntities.StickerPackData metadata = findSticker(context, identifier);
                    if (metadata == null) {
                        // A pack with no stored metadata gets a fresh StickerPackData, so the
                        // editable check below reads its default value.
                        metadata = new StickerEntities.StickerPackData(identifier);
                    }
                    pack.setMetadata(metadata);
                    if (pack.getMetadata().editable) {
                        // Full packs are only listed while they still hold a default sticker
                        if (pack.getStickers().size() >= StickerPackValidator.MAX_STICKERS) {
                            Iterator<Sticker> it = pack.getStickers().iterator();
                            while (it.hasNext()) {
                                Sticker sticker = it.next();
                                if (isDefaultSticker(sticker.imageFileName)) {
                                    stickerPacksList.add(pack);
                                    break;
                                }
                            }
                        } else {
                            stickerPacksList.add(pack);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            return stickerPacksList;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the sharing and payment references, the editable flag and the custom tags of each pack
     * the shared-link query returns.
     */
    public ArrayList<StickerEntities.StickerPackData> getPackMetadataList(Context context) {
        ArrayList<StickerEntities.StickerPackData> metadatas = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPacksWithSharedLink();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndex("sticker_pack_identifier"));
                    StickerEntities.StickerPackData metadata = new StickerEntities.StickerPackData(identifier);
                    metadata.firestoreReference = cursor.getString(cursor.getColumnIndex("firestore_reference"));
                    metadata.paymentReference = cursor.getString(cursor.getColumnIndex("payment_reference"));
                    metadata.firestoreProcessReference = cursor.getString(cursor.getColumnIndex("firestore_process_reference"));
                    metadata.firestoreSharedLinkReference = cursor.getString(cursor.getColumnIndex("firestore_shared_link_reference"));
                    metadata.editable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0;
                    metadata.parseCustomTags(cursor.getString(cursor.getColumnIndex("custom_tags")));
                    metadatas.add(metadata);
                    cursor.moveToNext();
                }
            }
            return metadatas;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the first matching sticker row, or returns null when there is none; emojis and order
     * are read as in loadPack.
     */
    public Sticker getSticker(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor stickerCursor = database.queryFirstSticker(packId, fileName);
        try {
            if (stickerCursor.moveToFirst()) {
                String imageFileName = stickerCursor.getString(stickerCursor.getColumnIndex("sticker_file_name"));
                String emojisListString = stickerCursor.getString(stickerCursor.getColumnIndex("sticker_emoji"));
                int isStickerAnimated = stickerCursor.getInt(stickerCursor.getColumnIndexOrThrow("is_animated_sticker"));
                List<String> emojisList = new ArrayList<>(2);
                String[] emojis = emojisListString.split(",");
                int length = emojis.length;
                int i = 0;
                while (i < length) {
                    String emoji = emojis[i];
                    emojisList.add(emoji);
                    i++;
                }
                float order = stickerCursor.getFloat(stickerCursor.getColumnIndexOrThrow("sticker_order"));
                return new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order);
            }
            return null;
        } finally {
            stickerCursor.close();
        }
    }

    public List<String> getStickerTags(Context context, String packId, String fileName) {
        return getStickerTagNames(context, packId, fileName, null);
    }

    /**
     * maxLength goes to queryAutoTags unchanged; getStickerTags passes null.
     */
    public List<String> getStickerTagNames(Context context, String packId, String fileName, Integer maxLength) {
        StickerDatabase database = new StickerDatabase(context);
        List<String> tags = new ArrayList();
        database.openReadableDatabase();
        Cursor tagsCursor = database.queryAutoTags(packId, fileName, maxLength);
        try {
            if (tagsCursor.moveToFirst()) {
                while (!tagsCursor.isAfterLast()) {
                    String tagName = tagsCursor.getString(tagsCursor.getColumnIndexOrThrow("tag_name"));
                    tags.add(tagName);
                    tagsCursor.moveToNext();
                }
            }
            return tags;
        } finally {
            tagsCursor.close();
        }
    }

    /**
     * Same row mapping as loadPack, without reading the pack row.
     */
    public List<Sticker> getStickersForPack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        List<Sticker> stickers = new ArrayList<>();
        Cursor stickersCursor = database.queryStickerPreview(packId);
        try {
            if (stickersCursor.moveToFirst()) {
                while (!stickersCursor.isAfterLast()) {
                    String imageFileName = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_file_name"));
                    String emojisListString = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_emoji"));
                    int isStickerAnimated = stickersCursor.getInt(stickersCursor.getColumnIndexOrThrow("is_animated_sticker"));
                    List<String> emojisList = new ArrayList<>(2);
                    String[] emojis = emojisListString.split(",");
                    int length = emojis.length;
                    int i = 0;
                    while (i < length) {
                        String emoji = emojis[i];
                        emojisList.add(emoji);
                        i++;
                    }
                    float order = stickersCursor.getFloat(stickersCursor.getColumnIndexOrThrow("sticker_order"));
                    stickers.add(new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order));
                    stickersCursor.moveToNext();
                }
            }
            return stickers;
        } finally {
            stickersCursor.close();
        }
    }

    public WebPImage getAnimatedSticker(Context context, String packId, String fileName) {
        return loadAnimatedSticker(context, packId, fileName, false);
    }

    /**
     * Decodes the stored or source bytes as WebP; missing bytes and IO errors give null. The
     * caller owns the returned image and must dispose it.
     */
    public WebPImage loadAnimatedSticker(Context context, String packId, String fileName, boolean getSourceData) {
        try {
            byte[] bytes = readStickerBytes(context, packId, fileName, getSourceData);
            if (bytes != null) {
                return WebPUtils.decodeWebP(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts one frame at chunk.frameNumber. shiftFrameNumbers is first called with that number
     * and an offset of 1 to make room, and the transaction makes the shift and the insert take
     * effect together or not at all. Returns the id insertFrameBitmap gives the new row.
     */
    public long insertStickerRecord(Context context, String packId, String fileName, StickerPayload.Chunk chunk) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            database.shiftFrameNumbers(packId, fileName, chunk.frameNumber, 1);
            Bitmap bitmap = BitmapCache.getInstance(context).get(chunk.bitmapKey);
            long frame = database.insertFrameBitmap(bitmap, packId, fileName, chunk.duration, chunk.frameNumber, 81920L, 512);
            database.markTransactionSuccessful();
            return frame;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Hands the sticker to updateStickerOrder with the target pack and an order value, tells the
     * content resolver it left packId and joined pack, then tops packId up with placeholders. All
     * database writes share one transaction, and the shortcut is republished after it ends.
     */
    public void addStickerAndFillDefaults(Context context, String packId, String fileName, StickerPack pack, String excluded) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            float baselineOrder;
            // With excluded, the order is that sticker's stored weight, falling back to the value
            // stickerSortKey gives its name; without it, one above the highest weight in pack, so
            // weights 1, 2 and 5 give 6.
            if (excluded != null) {
                Sticker original = getSticker(context, pack.identifier, excluded);
                baselineOrder = original != null ? original.weight : stickerSortKey(excluded).floatValue();
            } else {
                Iterator<Sticker> it = pack.getStickers().iterator();
                float max = 0.0f;
                while (it.hasNext()) {
                    max = Math.max(max, it.next().weight);
                }
                baselineOrder = 1.0f + max;
            }
            database.updateStickerOrder(packId, fileName, pack.identifier, baselineOrder, excluded);
            Uri stickerUri = StickerPackLoader.buildStickerUri(packId, fileName);
            context.getContentResolver().delete(stickerUri, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("isIcon", Boolean.FALSE);
            contentValues.put("isSticker", Boolean.TRUE);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, fileName), contentValues);
            StickerPack structuredPack = loadPack(context, packId);
            int stickerCount = structuredPack.getStickers().size();
            List<String> defStickerNames = new ArrayList<>();
            if (stickerCount < StickerPackValidator.MIN_STICKERS) {
                List<String> emojis = new ArrayList();
                int existing = 0;
                // Fill the source pack back up to three stickers, skipping default names already in use
                while (stickerCount < existing + StickerPackValidator.MIN_STICKERS) {
                    // The name follows the running count, and a taken name raises existing so the
                    // loop runs once more. A source left with only def_sticker2.webp starts at 1,
                    // finds that name taken, then adds def_sticker3.webp and def_sticker4.webp.
                    String defStickerFile = stickerCount != 0 ? stickerCount != 1 ? stickerCount != 2 ? stickerCount != 3 ? String.format("def_sticker_%s.webp", ImageFileUtils.randomAlphanumeric(10)) : "def_sticker4.webp" : "def_sticker3.webp" : "def_sticker2.webp" : "def_sticker1.webp";
                    Iterator<Sticker> it2 = structuredPack.getStickers().iterator();
                    boolean overwrite = false;
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        Sticker sticker = it2.next();
                        if (sticker.imageFileName.equals(defStickerFile)) {
                            overwrite = true;
                            break;
                        }
                    }
                    if (overwrite) {
                        existing++;
                    } else {
                        float order1 = stickerSortKey(defStickerFile);
                        Sticker newSticker = new Sticker(defStickerFile, emojis, false, order1);
                        structuredPack.getStickers().add(newSticker);
                        byte[] raw = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.PLACEHOLDER);
                        database.addStickerFileBytes(raw, structuredPack.identifier, defStickerFile, 102400L, 512);
                        database.saveSticker(newSticker, structuredPack.identifier);
                        defStickerNames.add(defStickerFile);
                    }
                    stickerCount++;
                }
            }
            // Notifications go out after the loop, still inside the transaction, one insert per
            // new name.
            if (defStickerNames.size() > 0) {
                ContentValues notificationContentValues = new ContentValues();
                notificationContentValues.put("isIcon", Boolean.FALSE);
                notificationContentValues.put("isSticker", Boolean.TRUE);
                Iterator<String> it3 = defStickerNames.iterator();
                while (it3.hasNext()) {
                    Uri templateUri = StickerPackLoader.buildStickerUri(structuredPack.identifier, it3.next());
                    context.getContentResolver().insert(templateUri, notificationContentValues);
                }
            }
            database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Deletes the pack's data and removes its shortcuts.
     */
    public void deletePack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.deletePack(packId);
        ShortcutHelper.removeShortcutsFor(context, packId);
    }

    /**
     * Deletes one stored file of the pack and republishes the pack's shortcut.
     */
    public void deleteSticker(Context context, StickerPack pack, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.deleteStickerFile(pack.identifier, fileName);
        ShortcutHelper.publishShortcut(context, pack);
    }

    public StickerPack createPack(Context context, String name, String publisher) {
        // The identifier comes from newUniquePackIdentifier, and the duplicate check is skipped.
        return createDefaultPack(context, name, publisher, newUniquePackIdentifier(context), true, false);
    }

    /**
     * Creates a pack with the default icon and three placeholder stickers ordered 1, 2 and 3,
     * writes the pack, the icon and the sticker files, and registers them with the content
     * resolver. With verifyDuplicate set, an existing identifier throws SQLiteConstraintException
     * before anything is written. When parseFolder is false, a StickerPackData marked not editable
     * is stored and attached to the pack.
     */
    public StickerPack createDefaultPack(Context context, String name, String publisher, String identifier, boolean parseFolder, boolean verifyDuplicate) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (!verifyDuplicate || !database.hasPackRow(identifier)) {
            StickerPack pack = new StickerPack(identifier, name, publisher, "def_icon.png", "", "", "", "", 1, false, false);
            List<Sticker> stickers = new ArrayList<>();
            List<String> emojis = new ArrayList<>();
            Sticker sticker1 = new Sticker("def_sticker1.webp", emojis, false, 1.0f);
            Sticker sticker2 = new Sticker("def_sticker2.webp", emojis, false, 2.0f);
            Sticker sticker3 = new Sticker("def_sticker3.webp", emojis, false, 3.0f);
            stickers.add(sticker1);
            stickers.add(sticker2);
            stickers.add(sticker3);
            pack.setStickers(stickers);
            database.addPack(pack);
            Bitmap bitmap = BitmapTools.decodeResource(context.getResources(), ImageResources.ICON);
            database.addStickerFileFromBitmap(bitmap, pack.identifier, "def_icon.png", 51200L, 96);
            // The three placeholders share one byte array read once from the raw resource.
            byte[] stickerBytes = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.PLACEHOLDER);
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker1.webp", 102400L, 512);
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker2.webp", 102400L, 512);
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker3.webp", 102400L, 512);
            if (!parseFolder) {
                StickerEntities.StickerPackData metadata = new StickerEntities.StickerPackData(identifier);
                metadata.editable = false;
                pack.setMetadata(metadata);
                database.addPackData(metadata);
            }
            Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, "def_icon.png");
            ContentValues iconContentValues = new ContentValues();
            iconContentValues.put("isIcon", true);
            iconContentValues.put("isSticker", false);
            context.getContentResolver().insert(stickerUri, iconContentValues);
            ContentValues stickerContentValues = new ContentValues();
            stickerContentValues.put("isIcon", false);
            stickerContentValues.put("isSticker", true);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker1.webp"), stickerContentValues);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker2.webp"), stickerContentValues);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker3.webp"), stickerContentValues);
            ShortcutHelper.publishShortcut(context, pack);
            return pack;
        }
        throw new SQLiteConstraintException(String.format("Duplicated pack %s", identifier));
    }

    /**
     * Adds each tag that is not null or empty, lowercased, in one transaction; null or empty input
     * opens no database at all.
     */
    public void addTags(Context context, String packId, String fileName, String[] value) {
        if (!(value == null || value.length <= 0)) {
            StickerDatabase database = new StickerDatabase(context);
            database.openWritableDatabase();
            database.beginTransaction();
            try {
                int length = value.length;
                int i = 0;
                while (i < length) {
                    String tag = value[i];
                    if (tag != null && !tag.isEmpty()) {
                        database.addAutoTag(packId, fileName, tag.toLowerCase());
                    }
                    i++;
                }
                database.markTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Stores the bytes with the icon budget of 50 KB and size 96, the values the tray icon methods
     * use, and makes fileName the pack icon; both steps commit together.
     */
    public void addStickerImage(Context context, String packId, String fileName, String stickerName, byte[] array) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            database.saveStickerFileBytesAware(stickerName, array, packId, fileName, 51200L, 96);
            database.updatePackIcon(packId, fileName);
            database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Puts the bundled icon back under def_icon.png, renaming from oldIcon, changes
     * pack.trayImageFile in memory to match and registers the icon with the content resolver.
     */
    public void setDefaultTrayIcon(Context context, StickerPack pack, String oldIcon) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        Bitmap trayIcon = BitmapTools.decodeResource(context.getResources(), ImageResources.ICON);
        pack.trayImageFile = "def_icon.png";
        database.saveStickerBitmapRenamed(oldIcon, trayIcon, pack.identifier, "def_icon.png", 51200L, 96);
        database.updatePackIcon(pack.identifier, pack.trayImageFile);
        Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, "def_icon.png");
        ContentValues iconContentValues = new ContentValues();
        iconContentValues.put("isIcon", true);
        iconContentValues.put("isSticker", false);
        context.getContentResolver().insert(stickerUri, iconContentValues);
        ShortcutHelper.publishShortcut(context, pack);
    }

  /**
   * Stores already-encoded bytes under the sticker's name, renaming from listName, together with
   * the sticker record, in one transaction.
   */
  public void addSticker(Context context, StickerPack stickerPack, Sticker sticker,
      String listName, byte[] bitmapData) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      stickerDatabase.saveStickerFileRenamed(listName, new StickerPayload(0, null, bitmapData),
          stickerPack.identifier,
          sticker.imageFileName, ConversionLimits.maxSizeKb * 1024L, 512);
      stickerDatabase.saveStickerRecord(listName, sticker, stickerPack.identifier);
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  /**
   * Deletes the stored file listName, then tops the in-memory pack up to the minimum with
   * placeholders, choosing names the way addStickerAndFillDefaults does. Each new name gets the
   * raw placeholder bytes and a record, and the content resolver hears of all of them after the
   * loop.
   */
  public void addDefaultStickers(Context context, StickerPack stickerPack, String listName) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.deleteStickerFile(stickerPack.identifier, listName);

    // Adds default stickers while the pack holds fewer than three; names already present are skipped
    int count = stickerPack.getStickers().size();
    List<Uri> uriCacheClean=new ArrayList<>();
    if (count < StickerPackValidator.MIN_STICKERS) {
      List<String> emojis = new ArrayList<>();
      int skipped = 0;
      while (count < skipped + StickerPackValidator.MIN_STICKERS) {
        String sfn;
        switch (count) {
          case 0:
            sfn = "def_sticker1.webp";
            break;
          case 1:
            sfn = "def_sticker2.webp";
            break;
          case 2:
            sfn = "def_sticker3.webp";
            break;
          case 3:
            sfn = "def_sticker4.webp";
            break;
          default:
            sfn = String.format("def_sticker_%s.webp", ImageFileUtils.randomAlphanumeric(10));
        }
        boolean all = true;
        for (Sticker item : stickerPack.getStickers()) {
          if (item.imageFileName.equals(sfn)) {
            skipped++;
            all = false;
            break;
          }
        }
        if (all) {
          float sortKey = stickerSortKey(sfn);
          Sticker sticker = new Sticker(sfn, emojis, false, sortKey);

          stickerPack.getStickers().add(sticker);
          stickerDatabase.addStickerFileBytes(
              WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.PLACEHOLDER),
              stickerPack.identifier, sfn, 100 * 1024L, 512);

          stickerDatabase.saveSticker(sticker, stickerPack.identifier);
          uriCacheClean.add(StickerPackLoader.buildStickerUri(stickerPack.identifier, sfn));
        }
        count++;
      }
    }

    if(uriCacheClean.size()>0) {
      ContentValues cv = new ContentValues();
      cv.put("isIcon", false);
      cv.put("isSticker", true);
      for (Uri u : uriCacheClean) {
        context.getContentResolver().insert(u, cv);
      }
    }

    ShortcutHelper.publishShortcut(context, stickerPack);
  }


  /**
   * Overwrites the stored bytes and the record of an existing sticker, keeping its file name, in
   * one transaction.
   */
  public void updateSticker(Context context, StickerPack stickerPack, Sticker sticker,
                         byte[] bitmapData) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      stickerDatabase.saveStickerFile(new StickerPayload(0, null, bitmapData), stickerPack.identifier,
          sticker.imageFileName, ConversionLimits.maxSizeKb * 1024L, 512);
      stickerDatabase.saveSticker(sticker, stickerPack.identifier);
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  /**
   * Replaces the file's tags in one transaction; null or empty tags just clear them.
   */
  public void replaceTags(Context context, String identifier, String fileName, String[] tags) {
    StickerDatabase stickerDatabase = new StickerDatabase(context);
    stickerDatabase.openWritableDatabase();
    stickerDatabase.beginTransaction();
    try {
      stickerDatabase.deleteAutoTagsByFile(identifier, fileName);
      if(tags!=null && tags.length>0){
        for(String tag:tags){
          if(tag==null||tag.isEmpty()) continue;
          stickerDatabase.addAutoTag(identifier, fileName,tag.toLowerCase());
        }
      }
      stickerDatabase.markTransactionSuccessful();
    } finally {
      stickerDatabase.endTransaction();
    }
  }

  /**
   * Renders each frame of webPImage at 512 by 512, caches a copy and hands the frames to
   * saveCompressedSticker to store under listName. The render bitmap and the cached copies are
   * released whether saving succeeds or not.
   */
  public void addAnimatedStickers(Context context, String stickerPackIdentifier, String listName,
      int maxTotalDuration, WebPImage webPImage,
      ProgressListener progressListener) throws StickerException {

    ArrayList<FrameHolder> frameHolders = new ArrayList<>();
    Bitmap frameBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    int totalDuration = 0;
    for (int i = 0; i < webPImage.getFrameCount(); i++) {
      WebPFrame frame = webPImage.getFrame((i));
      int duration = frame.getDurationMs();

      // Trim the last frame so the total duration stays within the limit
      if (frameHolders.size() > 1 && (totalDuration + duration) > maxTotalDuration) {
        duration = maxTotalDuration - totalDuration;
        // The limit is checked only once two frames are held, so the first two always keep their
        // full length; a trim that would leave 10 ms or less ends the loop instead.
        if (duration <= 10) {
          break;
        }
      }

      frame.renderFrame(frameBitmap.getWidth(), frameBitmap.getHeight(), frameBitmap);
      frame.dispose();

      FrameHolder frameHolder = new FrameHolder();
      frameHolder.duration = duration;
      try {
        frameHolder.data = BitmapCache.getInstance(context, 0.2F).putNew(frameBitmap.copy(Bitmap.Config.ARGB_8888, false));
      } catch (OutOfMemoryError e) {
        // One retry after a short pause; a second OutOfMemoryError is not caught.
        try {
          Thread.sleep(200);
        } catch (InterruptedException interruptedException) {
          interruptedException.printStackTrace();
        }
        frameHolder.data = BitmapCache.getInstance(context, 0.2F).putNew(frameBitmap.copy(Bitmap.Config.ARGB_8888, false));

      }
      frameHolders.add(frameHolder);
      totalDuration += duration;
    }
    // Covers the case where the first two frames alone pass the limit: with a limit of 1000 ms and
    // frames of 800 and 600 ms, the total is 1400 and the first frame is cut to 400 ms.
    if (totalDuration > maxTotalDuration) {
      FrameHolder holder = frameHolders.get(0);
      holder.duration -= (totalDuration - maxTotalDuration);
    }

    try {
      saveCompressedSticker(context, stickerPackIdentifier, listName, frameHolders,
          progressListener);
    } finally {

      if (!frameBitmap.isRecycled()) {
        frameBitmap.recycle();
      }
      for (FrameHolder data : frameHolders) {
        BitmapCache.getInstance(context).removeAndRecycle(data.data, true);
      }
    }
  }

  /**
   * Re-encodes a stored sticker from its frame rows. The two-frame rule of addAnimatedStickers
   * trims the durations, writing the trimmed value back into the chunk, and every frame bitmap the
   * payload loaded is removed from the cache at the end, including frames past the cut.
   */
  public void rebuildStickers(Context context, String stickerPackIdentifier, String listName,
                             int maxTotalDuration,
                             ProgressListener progressListener) throws StickerException {

    StickerPayload payload = getInstance().getStickerPayload(context, stickerPackIdentifier, listName);
    if (payload == null) {
      throw new StickerException("Error reading sticker frames");
    }

    ArrayList<FrameHolder> frameHolders = new ArrayList<>();

    int totalDuration = 0;
    for (StickerPayload.Chunk chunk : payload.items) {
      int duration = chunk.duration;

      if (frameHolders.size() > 1 && (totalDuration + duration) > maxTotalDuration) {
        duration = maxTotalDuration - totalDuration;
        if (duration <= 10) {
          break;
        }
        chunk.duration = duration;
      }


      FrameHolder frameHolder = new FrameHolder();
      frameHolder.duration = chunk.duration;
      frameHolder.data = chunk.bitmapKey;
      frameHolders.add(frameHolder);
      totalDuration += chunk.duration;
    }

    try {
      saveCompressedSticker(context, stickerPackIdentifier, listName, frameHolders,
              progressListener);
    } finally {

     for(StickerPayload.Chunk holder:payload.items){
       BitmapCache.getInstance(context).remove(holder.bitmapKey);
     }
    }
  }

  /**
   * Runs rebuildStickers with the global duration limit.
   */
  public void rebuildStickersDefault(Context context, String stickerPackIdentifier, String listName,
                                    ProgressListener progressListener) throws StickerException {
    rebuildStickers(context, stickerPackIdentifier, listName, ConversionLimits.maxDuration, progressListener);
  }

    /**
     * Pairs a BitmapCache key, data, with a display time in ms; buildWebP reads both.
     */
    public static class FrameHolder {
        public String data;
        public int duration;

        public FrameHolder() {
        }

        public FrameHolder(int duration, String data) {
            this.data = data;
            this.duration = duration;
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
        // running ends every poller at the end. stageRef moves through 0 for the native
        // conversion, 1 for frame extraction, 2 for frame encoding, 3 for assembly and 5 when
        // done, and each poller stops when its stage is over.
        AtomicBoolean running = new AtomicBoolean(true);
        AtomicInteger stageRef = new AtomicInteger(0);
        File webpOutput = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
        // The stage 0 poller reads a frame count from this file, whose path is handed to Gif2WebP.
        File progressFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
        ArrayList<String> frameList = null;
        boolean success = false;

        try {
            webpOutput.createNewFile();
            progressFile.createNewFile();
            FileInputStream is = new FileInputStream(uri);
            GifImage gifImage;
            try {
                gifImage = GifImage.decode(is, null);
            } finally {
                is.close();
            }

            int frameCount = gifImage.getFrameCount();
            // GifImage supplies the frame count and per-frame times, Movie the total duration and
            // canvas size.
            Movie movie = Movie.decodeFile(uri);

            if (frameCount == 0 || movie == null) throw new StickerException("GIF file corrupted");

            int totalDuration = movie.duration();
            // This cut only affects progress: frameCount becomes the number of frames that fit the
            // limit, each counted as at least 10 ms, and serves as the stage 0 poller's
            // denominator.
            if (totalDuration > ConversionLimits.maxDuration) {
                int elapsed = 0;
                for (int gifi = 0; gifi < frameCount; gifi++) {
                    int dur = Math.max(gifImage.getFrameDuration(gifi), 10);
                    elapsed += dur;
                    if (elapsed > ConversionLimits.maxDuration) {
                        if (elapsed - ConversionLimits.maxDuration >= 10) {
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
            // The crop is scaled from the loopCount by heightDivisor reference to GIF pixels and
            // then clamped to the image: with a 1000 wide reference and a 500 wide GIF, cropX 100
            // becomes 50. The last two slots stay zero.
            cropRect[0] = (params.cropX * srcWidth) / params.loopCount;
            cropRect[1] = (params.cropY * srcHeight) / params.heightDivisor;
            cropRect[2] = (params.cropWidth * srcWidth) / params.loopCount;
            cropRect[3] = (params.cropHeight * srcHeight) / params.heightDivisor;
            cropRect[4] = 0;
            cropRect[5] = 0;

            cropRect[0] = Math.max(0, cropRect[0]);
            cropRect[1] = Math.max(0, cropRect[1]);
            cropRect[2] = Math.min(srcWidth - cropRect[0], cropRect[2]);
            cropRect[3] = Math.min(srcHeight - cropRect[1], cropRect[3]);

            final int progressFrameCount = frameCount;
            if (listener != null) {
                // Polls the number of converted frames that the converter writes to the progress file
                RunnableTask.create().executeAll(() -> {
                    int fileCount = 0;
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
                            // A line that is not a number keeps the previous count.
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
            // The intermediate WebP goes into webpOutput, which the assembly step later overwrites
            // with the final file.
            int webpSuccess = Gif2WebP.convert(uri, webpOutput.getAbsolutePath(), cropRect, quality,
                    ConversionLimits.maxDuration, progressFile.getAbsolutePath());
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
            // Moving to stage 1 ends the stage 0 poller; extractFrames runs its own poller for
            // this stage.
            stageRef.set(1);

            // Each frame of the intermediate file gets a chunk with its duration and index; the
            // bitmap keys are filled in after extraction.
            ArrayList<Integer> durations = new ArrayList<>();
            WebPImage webPImage = WebPUtils.decodeWebP(webpBytes);
            int totalFrame = webPImage.getFrameCount();
            for (int fi = 0; fi < totalFrame; fi++) {
                WebPFrame frame = webPImage.getFrame(fi);
                int duration = frame.getDurationMs();
                durations.add(duration);
                frameDurations.add(new StickerPayload.Chunk(null, frame.getDurationMs(), fi));
            }
            webPImage.dispose();
            Log.d("StickerPackFactory", "Get frames and sacle...");

            ArrayList frameSelection;
            int keepCount = ConversionLimits.maxFrames;
            // Over the frame limit, pickFramesToRemove shortens frameDurations and durations
            // together and returns the frame numbers extractFrames must skip.
            if (totalFrame <= keepCount) {
                frameSelection = new ArrayList<>();
            } else {
                frameSelection = pickFramesToRemove(frameDurations, durations, keepCount);
            }
            frameList = extractFrames(context, webpOutput, totalFrame, frameSelection, params, listener);
            stageRef.set(2);

            ArrayList<File> frameFiles = new ArrayList<>();
            // This indexes frameDurations and durations by position, so frameList must not hold
            // more entries than the decoded WebP has frames.
            for (int i = 0; i < frameList.size(); i++) {
                StickerPayload.Chunk frameData = frameDurations.get(i);
                // Frame numbers are reset to positions, so they run 0, 1, 2 without gaps after
                // removals.
                frameData.frameNumber = i;
                frameData.duration = durations.get(i);
                frameData.bitmapKey = frameList.get(i);
                frameFiles.add(new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp"));
            }

            if (listener != null) {
                ArrayList<File> watchedFiles = new ArrayList<>(frameFiles);
                // Counts the frame files that have already been written
                RunnableTask.create().executeAll(() -> {
                    int readyCount = 0;
                    int lastProgress = 0;
                    // Only increases are reported, and the loop ends when stageRef leaves 2.
                    while (running.get() && stageRef.get() == 2 && readyCount <= watchedFiles.size()) {
                        for (File f : watchedFiles.subList(readyCount, watchedFiles.size())) {
                            if (f == null || !f.exists() || f.length() <= 0L) {
                                break;
                            }
                            readyCount++;
                        }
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
                        frameList.get((int) ((double) frameList.size() * 0.2)),
                        frameList.get((int) ((double) frameList.size() * 0.5)),
                        frameList.get((int) ((double) frameList.size() * 0.8))
                );
                long sampleTotal = 0L;
                for (String samplePath : samplePaths) {
                    Bitmap bmp = BitmapCache.getInstance(context).get(samplePath);
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    BitmapTools.compressBitmap(bmp, quality, bs);
                    bs.flush();
                    bs.close();
                    sampleTotal += bs.size();
                }
                // Three samples at 20, 50 and 80 percent of the list stand for every frame: with
                // 10 frames they are indices 2, 5 and 8. An empty list fails here with
                // IndexOutOfBoundsException.
                long estimatedSize = (sampleTotal / samplePaths.size()) * frameList.size();
                int maxQuality = quality;
                int effectiveMinQuality = minQuality;
                // The budget sits 5 KB below the size limit.
                int iterationThreshold = ConversionLimits.maxSizeKb - 5;
                long maxSizeBytes = (long) iterationThreshold * 1024L;
                float sizeRatio = (float) estimatedSize / (float) maxSizeBytes;

                // When the estimate exceeds the budget, both qualities shrink with the ratio: an
                // estimate three times the budget turns 80 into 40 / 3 + 30, or 43, and the floor
                // 15 into 16 / 3 - 1, or 4. The results stay at least 40 and 1.
                if (sizeRatio > 1.0f) {
                    float normalizedRatio = 1.0f / sizeRatio;
                    maxQuality = Math.max((int) (((float) (quality - 40)) * normalizedRatio + 30.0f), 40);
                    effectiveMinQuality = Math.max((int) (((float) (minQuality + 1)) * normalizedRatio - 1.0f), 1);
                }

                encodeWithinSizeLimit(context, frameList, frameFiles, durations, maxQuality, effectiveMinQuality,
                        maxSizeBytes, params.paddingX, params.paddingY);
                stageRef.set(3);

                if (listener != null) {
                    RunnableTask.create().executeAll(() -> {
                        while (running.get() && stageRef.get() == 3) {
                            long currentSize = webpOutput.length();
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
                assembledCount = durations.size();
                remaining = 0;
                for (int ti = 0; ti < durations.size(); ti++) {
                    int dur = Math.max(durations.get(ti), 10);
                    remaining += dur;
                    if (remaining > ConversionLimits.maxDuration) {
                        // If the limit were 10000 ms with frames of 4000 ms each, the third brings
                        // the total to 12000; 2000 ms are left, so it stays and is clamped to 2000
                        // below. Less than 10 ms left drops it instead, and a single frame is
                        // always kept.
                        if (ConversionLimits.maxDuration - (remaining - dur) >= 10) {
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

                for (int ti = 0; ti < assembledCount; ti++) {
                    assembledPaths[ti] = currentFramePaths.get(ti);
                    assembledDurations[ti] = Math.max(durations.get(ti), 10);
                    if (assembledDurations[ti] + remaining > ConversionLimits.maxDuration) {
                        assembledDurations[ti] = ConversionLimits.maxDuration - remaining;
                    }
                    remaining += assembledDurations[ti];
                }

                Log.d("StickerPackFactory", "assembling...");
                // 0 is passed as the third argument here; the video path passes p.frameCount.
                if (WebPMux.assembleWebP(assembledPaths, assembledDurations, 0, webpOutput.getAbsolutePath()) != 1) {
                    throw new StickerException("Error encoding frames");
                }

                wsize = (int) webpOutput.length();
                finalWebP = new byte[wsize];
                fileStream = new FileInputStream(webpOutput);
                bis = new BufferedInputStream(fileStream);
                bis.read(finalWebP, 0, finalWebP.length);
                bis.close();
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
            // The success path cleans up before returning, and the finally block repeats these
            // steps behind the same exists checks.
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
            // Frames stay cached on success because the returned chunks hold their keys.
            if (!success && frameList != null) {
                for (String path : frameList) {
                    BitmapCache.getInstance(context).remove(path);
                }
            }
        }
    }

    /**
     * Writes the pack to the database and publishes its shortcut.
     *
     * @param context Android context
     * @param pack    the sticker pack
     */
    public void updatePack(Context context, StickerPack pack) {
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
        // The same bitmap is used twice at 100 ms each. In these chunks, duration is the
        // frame duration and frameNumber is the frame index.
        frames.add(new StickerPayload.Chunk(bitmapKey, 100, 0));
        frames.add(new StickerPayload.Chunk(bitmapKey, 100, 1));
        sticker.animated = true;
        sticker.flagged = true;
        ArrayList<FrameHolder> holders = new ArrayList<>();
        // Each holder copies duration as its duration and bitmapKey as its data.
        for (StickerPayload.Chunk fd : frames) {
            FrameHolder fh = new FrameHolder();
            fh.duration = fd.duration;
            fh.data = fd.bitmapKey;
            holders.add(fh);
        }
        // With null files, addSticker saves the record only, so it is stored with animated and
        // flagged both true before the frames are encoded and stored.
        addSticker(context, pack, null, sticker);
        updatePackStickerFile(context, pack.identifier, sticker.imageFileName, true);
        try {
            saveCompressedSticker(context, pack.identifier, sticker.imageFileName, holders, listener);
        } finally {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            BitmapCache.getInstance(context).remove(bitmapKey);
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
        List<StickerPack> packs = StickerPackLoader.readStickerPacks(db);
        for (StickerPack pack : packs) {
            // The version is raised in memory and each pack is written separately, without a
            // transaction.
            pack.version++;
            db.updatePackImageVersion(pack);
        }
    }

  /**
   * Converts the frames of a video into an animated WebP sticker.
   */
  public StickerPayload createVideoSticker(final Context context,
                                           String url,
                                           final ConversionParams p,
                                           final ProgressListener listener)
          throws StickerException {


    ArrayList<StickerPayload.Chunk> chunks = new ArrayList<>();
    ArrayList<String> filePaths = new ArrayList<>();
    final AtomicBoolean running = new AtomicBoolean(true);
    // status moves through 0 for sampling, 2 for encoding, 3 for assembly and 5 when done; each
    // poller loops only during its own stage.
    final AtomicInteger status = new AtomicInteger(0);
    File webpOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
    File framesOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
    boolean success = false;
    // ret holds one output file per sample, p.alpha in all; none of them exists until
    // extractVideoFrames writes it.
    ArrayList<File> ret = new ArrayList<>();

    try {
      webpOutFile.createNewFile();
      framesOutFile.createNewFile();
      for (int i = 0; i < p.alpha; i++) {
        ret.add(new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin"));
      }

      if (!ret.isEmpty()) {
        if (listener != null) {
          RunnableTask.create().executeAll(() -> {
            int cf = 0;
            while (running.get() && status.get() == 0 && cf <= ret.size()) {
              for (File f : ret.subList(cf, ret.size())) {
                if (f != null && f.exists() && f.length() > 0) {
                  cf++;
                } else {
                  break;
                }
              }
              listener.onProgress(0, Math.min(cf * 100 / ret.size(), 99));
              try {
                Thread.sleep(200);
              } catch (InterruptedException e) {
                // Disregard
                e.printStackTrace();
              }
            }

            listener.onProgress(0, 100);
          });
        }

        Log.d("StickerPackFactory", "Converting Video to files (scaled and cropped for source)");
        // Frames are written as PNG with quality 100, already scaled and cropped.
        if (extractVideoFrames(url, p, 100, ret)) {
          Log.d("StickerPackFactory", "Get frames and scale (for webP)");
          ArrayList<Integer> durations = new ArrayList<>();
          Bitmap lb = null;
          int dequeue = 0;
          ArrayList<File> removeable = new ArrayList<>();
          for (int i = 0, l = ret.size(); i < l; i++) {
            File ff = ret.get(i);

            Bitmap b = null;
            // The first file is always decoded, later ones only if they were written.
            if (ff.exists() || i == 0) {
              try {
                b = BitmapTools.decodeFile(ff);
              } catch (BitmapTools.BitmapException e) {
                e.printStackTrace();
                throw new StickerException("Error getting frames from Video: Can't decode frames");
              }
            }
            // sameAs compares pixels with the last kept frame and is false while none has been
            // kept, so the first decoded frame is always kept.
            if (b != null && !b.sameAs(lb)) {
              String newUri = BitmapCache.getInstance(context).putNew(b);
              filePaths.add(newUri);
              durations.add(p.canvasHeight);
              // The frame number is the frame's index among kept frames. For example, with source frames
              // 0, 1 (a repeat) and 2, the kept frame numbers are 0 and 1.
              chunks.add(new StickerPayload.Chunk(newUri, p.canvasHeight, i - dequeue));
              lb = b;
            } else {
              // missing or repeated frame: the previous frame is shown longer
              dequeue++;
              int l2 = durations.size() - 1;
              if (l2 >= 0) {
                if (l2 < durations.size()
                        && l2 < chunks.size()) {

                  int duration = p.canvasHeight + durations.get(l2);
                  durations.set(l2, duration);
                  chunks.get(l2).duration += p.canvasHeight;
                  if (b != null && !b.isRecycled()) {
                    b.recycle();
                  }
                }
              }
              removeable.add(ff);
            }
            // With a listener each file is emptied after decoding, so the stage 2 poller, which
            // counts non-empty files, sees them fill again as the encoder rewrites them.
            if (listener != null) {
              FileOutputStream fos = new FileOutputStream(ff);
              fos.write("".getBytes());
              fos.close();
            }
          }
          // Dropped files leave both ret and the disk; durations already absorbed their time.
          if (!removeable.isEmpty()) {
            ret.removeAll(removeable);
            for (File ff : removeable) {
              if (ff.exists()) {
                ff.delete();
              }
            }
          }

          ArrayList<String> newFilePaths = filePaths;
          ArrayList<File> newFrames = ret;
          // Thinning fills new lists, so chunks still list every kept frame while only the
          // encoder's lists shrink.
          if (filePaths.size() > ConversionLimits.maxFrames) {
            newFilePaths = new ArrayList<>();
            newFrames = new ArrayList<>();
            reduceFrames(filePaths, ret, newFilePaths, newFrames, durations, ConversionLimits.maxFrames);
          }

          status.set(2);
          if (!newFrames.isEmpty()) {
            if (listener != null) {
              ArrayList<File> rret = new ArrayList<>(newFrames);
              RunnableTask.create().executeAll(() -> {
                int cf = 0;
                int lastProgress = 0;
                while (running.get() && status.get() == 2 && cf <= rret.size()) {
                  for (File f : rret.subList(cf, rret.size())) {
                    if (f != null && f.exists() && f.length() > 0) {
                      cf++;
                    } else {
                      break;
                    }
                  }
                  int progress = Math.min(cf * 100 / rret.size(), 99);
                  if (progress > lastProgress) {
                    listener.onProgress(2, progress);
                    lastProgress = progress;
                  }
                  try {
                    Thread.sleep(200);
                  } catch (InterruptedException e) {
                    // Disregard
                    e.printStackTrace();
                  }
                }
                listener.onProgress(2, 100);
              });
            }
            try {
              // estimate the encoded size from three sample frames
              List<String> samples = Lists.listOf(
                      newFilePaths.get((int) (newFilePaths.size() * 0.2)),
                      newFilePaths.get((int) (newFilePaths.size() * 0.5)),
                      newFilePaths.get((int) (newFilePaths.size() * 0.8)));
              long sampleBytes = 0L;
              for (String sample : samples) {
                Bitmap sampleBitmap = BitmapCache.getInstance(context).get(sample);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                BitmapTools.compressBitmap(sampleBitmap, quality, stream);
                stream.flush();
                stream.close();
                sampleBytes += stream.size();
              }
              // Same sampling and quality scaling as convertGif.
              long estimatedSize = sampleBytes / samples.size() * newFilePaths.size();
              int sizeLimit = ConversionLimits.maxSizeKb - 5;
              long minFileSize = sizeLimit * 1024L;
              float scale = (float) estimatedSize / minFileSize;

              int mq;
              int mmq;
              if (scale > 1.0F) {
                mq = Math.max((int) ((quality - 40) * (1.0F / scale) + 30.0F), 40);
                mmq = Math.max((int) ((minQuality + 1) * (1.0F / scale) - 1.0F), 1);
              } else {
                mq = quality;
                mmq = minQuality;
              }

              encodeWithinSizeLimit(context, newFilePaths, newFrames, durations, mq, mmq, minFileSize, p.paddingX, p.paddingY);
              status.set(3);
              if (listener != null) {
                RunnableTask.create().executeAll(new Runnable() {
                  @Override
                  public void run() {
                    while (running.get() && status.get() == 3) {
                      // Progress is the output file's size against the budget, capped at 99.
                      listener.onProgress(3, (int) Math.min(webpOutFile.length() * 100L / minFileSize, 99L));
                      try {
                        Thread.sleep(200);
                      } catch (InterruptedException e) {
                        // Disregard
                        e.printStackTrace();
                      }
                    }
                    listener.onProgress(3, 100);
                  }
                });
              }

              ArrayList<String> nFileStrings = new ArrayList<>();

              for (File f : newFrames) {
                nFileStrings.add(f.getAbsolutePath());
              }
              // cut the animation where the total duration exceeds the limit
              int currentDuration = 0;
              int l;
              for (l = 0; l < durations.size(); l++) {
                int duration = Math.max(durations.get(l), 10);
                currentDuration += duration;
                if (currentDuration > ConversionLimits.maxDuration) {
                  if (ConversionLimits.maxDuration - (currentDuration - duration) >= 10) {
                    l++;
                  } else if (l <= 0) {
                    // l ends as the number of frames to keep; when no cut is needed the loop runs
                    // out and l equals the frame count.
                    l = 1;
                  }
                  break;
                }
              }
              int[] timestamps = new int[l];
              String[] framePaths = new String[l];
              currentDuration = 0;
              for (l = 0; l < timestamps.length; l++) {
                framePaths[l] = nFileStrings.get(l);
                timestamps[l] = Math.max(durations.get(l), 10);
                if (currentDuration + timestamps[l] > ConversionLimits.maxDuration) {
                  timestamps[l] = ConversionLimits.maxDuration - currentDuration;
                }
                currentDuration += timestamps[l];
              }

              Log.d("StickerPackFactory", "assembling...");
              // p.frameCount goes to assembleWebP and into the payload unchanged.
              if (WebPMux.assembleWebP(framePaths, timestamps, p.frameCount, webpOutFile.getAbsolutePath()) == 1) {
                byte[] data = new byte[(int) webpOutFile.length()];
                FileInputStream fis = new FileInputStream(webpOutFile);
                BufferedInputStream bif = new BufferedInputStream(fis);
                bif.read(data, 0, data.length);
                bif.close();
                status.set(5);
                success = true;
                return new StickerPayload(p.frameCount, chunks, data);
              } else {
                throw new StickerException("Error encoding frames");
              }
            } finally {
              // The sample files are deleted in the background on success and on failure.
              RunnableTask.create().executeAll(new Runnable() {
                @Override
                public void run() {
                  for (File f : ret) {
                    if (f.exists()) {
                      f.delete();
                    }
                  }
                }
              });
            }

          } else {
            throw new StickerException("Error converting Video to Sticker: no frames [Err 2]");
          }

        } else {
          throw new StickerException("Error converting Video to Sticker");
        }
      } else {
        throw new StickerException("Error converting Video to Sticker: no frames [Err 1]");
      }

    } catch (IOException e) {
      e.printStackTrace();
      throw new StickerException("Error converting Video to Sticker");
    } catch (AppExecutors.CompressException | AssembleException e) {
      e.printStackTrace();
      throw new StickerException("Error converting Video to Sticker: " + e.getMessage());
    } finally {
      running.set(false);
      if (webpOutFile.exists()) {
        webpOutFile.delete();
      }
      if (framesOutFile.exists()) {
        framesOutFile.delete();
      }

      // On success, the cached bitmaps stay, because addStickers loads them by chunk bitmapKey.
      if (!success) {
        for (String s : filePaths) {
          BitmapCache.getInstance(context).remove(s);
        }
      }
    }
  }

  /**
   * Stores the frames and the encoded file of a sticker in the database.
   */
  public void addStickers(
          final Context context,
          final String packId,
          final String identifier,
          final StickerPayload sticker,
          final ProgressListener listener) {
    StickerDatabase stickerDb = new StickerDatabase(context);
    stickerDb.openWritableDatabase();
    AtomicInteger storedCount = new AtomicInteger(0);
    final AtomicBoolean running = new AtomicBoolean(true);
    if (listener != null) {
      RunnableTask.create().executeAll(new Runnable() {
        @Override
        public void run() {
          while (running.get()) {
            // Progress is the share of chunks stored so far, capped at 99 until the flag drops.
            listener.onProgress(4, Math.min(storedCount.get() * 100 / sticker.items.size(), 99));
            try {
              Thread.sleep(200);
            } catch (InterruptedException e) {
              // Disregard
              e.printStackTrace();
            }
          }
          listener.onProgress(4, 100);
        }
      });
    }
    long chunkSize = 80 * 1024;
    int thumbSize = 512;

    stickerDb.beginTransaction();
    try {

      // Old frame rows go first, so the sticker ends up with exactly the chunks below; the
      // animated flag is set and updateStickerFakeAnimated cleared in the same transaction.
      stickerDb.deleteFramesByFile(packId, identifier);
      stickerDb.updateStickerAnimated(packId, identifier, true);
      stickerDb.updateStickerFakeAnimated(packId, identifier, false);
      long frameId;
      for (StickerPayload.Chunk chunk : sticker.items) {
        Bitmap bitmap = BitmapCache.getInstance(context).get(chunk.bitmapKey);
        frameId = stickerDb.insertFrameBitmap(bitmap, packId, identifier, chunk.duration, chunk.frameNumber, chunkSize, thumbSize);
        // The new row id is written back into the chunk, so the caller's payload can address each
        // stored frame afterwards.
        chunk.frameId = frameId;
        storedCount.incrementAndGet();
      }

      // A payload without encoded data stores frame rows only.
      if (sticker.data != null) {
        long size = ConversionLimits.maxSizeKb * 1024L;
        stickerDb.saveStickerFile(sticker, packId, identifier, size, thumbSize);
      }

      stickerDb.markTransactionSuccessful();
    } finally {
      stickerDb.endTransaction();
      // The flag drops after the transaction ends, so the poller's final 100 comes after the
      // commit or rollback.
      running.set(false);
    }

  }

    public StickerPayload convertWebp(Context context, String webpImageUrl,
                                      ConversionParams params, ProgressListener progressTracker)
            throws StickerException {
        ArrayList<StickerPayload.Chunk> chunks = new ArrayList<>();
        AtomicBoolean token = new AtomicBoolean(true);
        AtomicInteger stage = new AtomicInteger(0); // 0 - extracting frames, 2 - writing frames, 3 - assembling, 5 - done
        byte[] stickerOutput = null;
        boolean success = false;

        File resultWebPFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<File> files = new ArrayList<>();
        ArrayList<Integer> delays = new ArrayList<>();
        WebPImage webPImage = null;

        try {
            resultWebPFile.createNewFile();

            int loopCount = params.loopCount;
            int heightDivisor = params.heightDivisor;
            // Decoding is capped at the size where the crop still covers 512 pixels: with a 1000
            // wide reference and a 500 wide crop, 1000 * 512 / 500 gives 1024.
            float factor = (float) Math.max(loopCount * 512 / params.cropWidth, heightDivisor * 512 / params.cropHeight);
            ImageDecodeOptionsBuilder option = new ImageDecodeOptionsBuilder().setMaxDimensionPx((int) factor)
                    .setMinDecodeIntervalMs(10);
            FileInputStream inputStream = new FileInputStream(webpImageUrl);
            try {
                webPImage = WebPUtils.decodeWebPWithOptions(
                        ByteStreams.toByteArray(inputStream), option.build());
            } catch (IOException e) {
                throw new StickerException("Can't read WebP file");
            } finally {
                inputStream.close();
            }
            int frameCount;
            // An image without frames is rejected before any poller starts.
            if ((frameCount = webPImage.getFrameCount()) == 0) {

                throw new StickerException("WebP file corrupted");

            }

            if (progressTracker != null) {
                RunnableTask.create().executeAll(() -> {
                    while(token.get() && stage.get() == 0) {
                        // Progress is the number of frames stored so far against the image's frame
                        // count.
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
            // PNG cache files are written with quality 100.
            int frameScaler = 100;
            if (extractWebPFrames(context, webPImage, params, frameScaler,
                    files, delays, keys)) {
                if (!files.isEmpty()) {
                    int size = keys.size();
                    for (int i = 0; i < size; i++) {
                        // Chunks are taken before thinning, so every distinct frame is in the
                        // payload, with its position as frame number.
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
                            ArrayList<File> fUseFiles = new ArrayList<>(useFiles);
                            RunnableTask.create().executeAll(() -> {
                                int c = 0, per = 0;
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
                                Bitmap bitmap = BitmapCache.getInstance(context).get(key);
                                ByteArrayOutputStream os = new ByteArrayOutputStream();
                                BitmapTools.compressBitmap(bitmap, quality, os);

                                os.flush();
                                os.close();
                                estimatedSize += os.size();
                            }
                            // Same estimate and quality scaling as convertGif; bitmapQuality and
                            // ml stay at quality and minQuality when the estimate fits.
                            estimatedSize = estimatedSize / sampleKeys.size() * useKeys.size();
                            int maxKB = ConversionLimits.maxSizeKb - 5;
                            long maxSize = maxKB * 1024L;
                            int ml = minQuality;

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
                            // alter becomes the number of frames to keep; each step within the
                            // limit sets it to the full size, so it holds that value when no cut
                            // is needed.
                            int sum = 0;
                            for (int i = 0; i < delayList.size(); i++) {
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
                                    // files is the list before thinning, so frames left out by
                                    // reduceFrames are deleted too.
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


        } catch (CompressException | AssembleException | IOException e) {
            e.printStackTrace();

            throw new StickerException("Error converting WebP to Sticker: " + e.getMessage());
        } finally {
            token.set(false);
            if (resultWebPFile.exists()) resultWebPFile.delete();
            if (webPImage != null) webPImage.dispose();

            // On success the cached frames stay, because the returned chunks point at them.
            if (!success) {
                for (String key : keys) {
                    BitmapCache.getInstance(context).remove(key);
                }
            }
        }

        // Reached only on success, since every failure above throws.
        return new StickerPayload(0, chunks, stickerOutput);
    }

    /**
     * Stores the payload's frames and encoded file under the sticker's name and saves its record,
     * in one transaction. Each chunk receives the id of its new frame row, and the payload's
     * bitmaps must still be in the cache.
     */
    public void addAnimatedSticker(Context context, StickerPack pack, StickerPayload payload, Sticker sticker, ProgressListener listener) {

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
                Bitmap frame = BitmapCache.getInstance(context).get(data.bitmapKey);
                // Frames are inserted as they are; unlike addStickers, existing frame rows are not
                // deleted first.
                data.frameId = db.insertFrameBitmap(frame, pack.identifier,
                        sticker.imageFileName, data.duration, data.frameNumber, 81920L, 512);
                processed.incrementAndGet();
            }
            if (payload.data != null) {
                db.saveStickerFile(payload,
                        pack.identifier, sticker.imageFileName, ConversionLimits.maxSizeKb * 1024L, 512);
            }
            db.saveSticker(sticker, pack.identifier);
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
            working.set(false);
        }

        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * This works like addAnimatedSticker, but stores the file under the given filename and also writes the
     * sticker's flagged value.
     */
    public void replaceAnimatedSticker(Context context, StickerPack pack, StickerPayload payload, Sticker sticker, String filename, ProgressListener listener) {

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
                Bitmap frame = BitmapCache.getInstance(context).get(data.bitmapKey);
                data.frameId = db.insertFrameBitmap(frame, pack.identifier,
                        sticker.imageFileName, data.duration, data.frameNumber, 81920L, 512);
                processed.incrementAndGet();
            }
            if (payload.data != null) {
                db.saveStickerFileRenamed(filename,
                        payload, pack.identifier, sticker.imageFileName, ConversionLimits.maxSizeKb * 1024L, 512);
                // The flag is written only when encoded data is present.
                db.updateStickerFakeAnimated(pack.identifier,
                        sticker.imageFileName, sticker.flagged);
            }
            db.saveStickerRecord(filename, sticker, pack.identifier);
            db.markTransactionSuccessful();
        } finally {
            db.endTransaction();
            working.set(false);
        }

        ShortcutHelper.publishShortcut(context, pack);
    }

    /**
     * Builds a one-frame sticker of 100 ms from a 1 by 1 bitmap scaled to 512 by 512, and returns
     * it with that frame's cache key.
     */
    public StickerPayload createBlankStickerPayload(Context context) throws StickerException {
        ArrayList<StickerPayload.Chunk> frameData = new ArrayList<>();

        File stickerWebP = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");

        File bitmapFrame = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");

        byte[] webpData;
        try {
            try {
                stickerWebP.createNewFile();
                bitmapFrame.createNewFile();

                FileOutputStream frameStream = new FileOutputStream(bitmapFrame);

                Bitmap frameBitmap = Bitmap.createScaledBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 512, 512, true);
                BitmapTools.compressBitmap(frameBitmap, 50, frameStream);

                frameStream.flush();
                frameStream.close();

                String label = BitmapCache.getInstance(context).putNew(frameBitmap);
                frameData.add(new StickerPayload.Chunk(label, 100, 0));

                String[] frameList = {bitmapFrame.getAbsolutePath()};
                // One frame of 100 ms; the 10 ms floor is the one every assembly path applies.
                int[] frameDurations = {Math.max(100 / frameList.length, 10)};
                Log.d("StickerPackFactory", "assembling...");
                if (WebPMux.assembleWebP(frameList, frameDurations, 0, stickerWebP.getAbsolutePath()) != 1)
                    throw new StickerException("Error encoding frames");

                int stickerSize = (int) stickerWebP.length();
                webpData = new byte[stickerSize];
                BufferedInputStream stickerData = new BufferedInputStream(new FileInputStream(stickerWebP));
                stickerData.read(webpData, 0, stickerSize);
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
                BitmapCache.getInstance(context).remove(data.bitmapKey);
            }
            throw e;
        }

        // On success only the temporary files go; the cached frame stays for the payload's chunk.
        if (stickerWebP.exists())
            stickerWebP.delete();
        if (bitmapFrame.exists())
            bitmapFrame.delete();
        return new StickerPayload(0, frameData, webpData);
    }

    /**
     * Writes dirtyState for the file; hasStickerFile reads the flag back through hasDirtyFlags.
     */
    public void updateDirtyFlags(Context context, String packId, String fileName, int dirtyState) {
        StickerDatabase requestDatabase = new StickerDatabase(context);
        requestDatabase.openWritableDatabase();
        requestDatabase.updateDirtyFlags(packId, fileName, dirtyState);
    }

    /**
     * Encodes the cached frames into one animated WebP and returns its bytes. With useLimit, the
     * frame count is thinned to the limit and the size budget is maxSize less 5 KB; without it, no
     * frames are dropped for count and the budget is unbounded, though the starting quality is
     * still scaled by the estimate. The duration limit applies in both cases. Frame files and the
     * output are deleted in the background afterwards, and every failure becomes StickerException.
     */
    public byte[] buildWebP(final Context context, final ArrayList<FrameHolder> frames, final boolean useLimit, final long maxSize, final ProgressListener listener) throws StickerException {
        final File outFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");
        ArrayList<File> frameFiles = new ArrayList<>();
        ArrayList<File> convertedFrames;
        ArrayList<Integer> frameDurations;
        ArrayList<String> frameData;
        // Starts at 2 because the frames are already decoded; only the encoding and assembly
        // stages are reported.
        final AtomicInteger stage = new AtomicInteger(2);
        final AtomicBoolean running = new AtomicBoolean(true);
        try {
            outFile.createNewFile();
            frameData = new ArrayList<>();
            // convertedFrames starts as frameFiles and is replaced by a thinned copy only when
            // frames are dropped.
            convertedFrames = frameFiles;
            frameDurations = new ArrayList<>();
            for (int i = 0, j = frames.size(); i < j; i++) {
                FrameHolder frame = frames.get(i);
                File webpWrapper = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
                frameData.add(frame.data);
                frameFiles.add(webpWrapper);
                frameDurations.add(frame.duration);
            }
            if (useLimit && frameData.size() > ConversionLimits.maxFrames) {
                ArrayList<String> reducedFrameData = new ArrayList<>();
                convertedFrames = new ArrayList<>();
                reduceFrames(frameData, frameFiles, reducedFrameData, convertedFrames, frameDurations, ConversionLimits.maxFrames);
                frameData = reducedFrameData;
            }
            if(listener!=null) {
                final ArrayList<File> tempFiles = new ArrayList<>(convertedFrames);
                RunnableTask.create().executeAll(new Runnable() {
                    @Override
                    public void run() {
                        int progress = 0, done = 0;
                        while (running.get() && stage.get()==2 && done <= tempFiles.size()) {
                            for (File file : tempFiles.subList(done, tempFiles.size())) {
                                if (file == null || !file.exists() || (file.length() > 0) == false) break;
                                ++done;
                            }
                            // The old progress is read before the assignment, so an update is
                            // reported only when the value grows.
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
            List<String> samples = Lists.listOf(frameData.get((int)(frameData.size()*0.2)), frameData.get((int)(frameData.size()*0.5)), frameData.get((int)(frameData.size()*0.8)));
            for (String sample : samples) {
                Bitmap sampleBitmap = BitmapCache.getInstance(context).get(sample);
                ByteArrayOutputStream compressedStream = new ByteArrayOutputStream();
                BitmapTools.compressBitmap(sampleBitmap, quality, compressedStream);
                compressedStream.flush();
                compressedStream.close();
                averageSizeEstimate += compressedStream.size();
            }
            averageSizeEstimate = (averageSizeEstimate/samples.size()) * frameData.size();
            // maxSize is cut to whole KB and lowered by 5: 102400 bytes give 95 KB, or 97280
            // bytes.
            long expectedSizeLimit = maxSize/1024 - 5;
            expectedSizeLimit *= 1024;
            final float sizeRatio = averageSizeEstimate/(float) expectedSizeLimit;
            if (sizeRatio > 1) {
                currentQuality = Math.max((int) ((1f / sizeRatio) * (quality - 40) + 30), 40);
                currentMinQuality = Math.max((int) ((1f / sizeRatio) * (minQuality + 1) - 1), 1);
            }
            Log.d("StickerPackFactory", "compressing...");
            expectedSizeLimit = useLimit?expectedSizeLimit:Long.MAX_VALUE;
            final long animatedImageSize = encodeWithinSizeLimit(context, frameData, convertedFrames, frameDurations, currentQuality, currentMinQuality, expectedSizeLimit, 512, 512);
            stage.set(3);
            if (listener != null) {
                RunnableTask.create().executeAll(new Runnable() {
                    @Override
                    public void run() {
                        while(running.get() && stage.get()==3) {
                            // Without a limit the bar measures against the encoded frames' total
                            // instead of maxSize.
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
            int keptCount = frameDurations.size();
            int[] frameDelays = new int[frameDurations.size()];
            int totalDuration = 0;
            for(int i=0; i<frameDelays.length; i++) {
                frameDelays[i] = Math.max(frameDurations.get(i),10);
                totalDuration += frameDelays[i];
                if(totalDuration > ConversionLimits.maxDuration) {
                    int lastFramePossible = (ConversionLimits.maxDuration - (totalDuration-frameDelays[i]));
                    if(lastFramePossible >= 10) {
                        keptCount = i+1;
                    }else if(i>0)keptCount=i;
                    else keptCount = 1;
                    break;
                }
            }
            String[] framePaths = new String[keptCount];
            int[] validDurations = new int[keptCount];
            int totalValid = 0;
            for(int i=0; i<validDurations.length; i++) {
                framePaths[i] = frameFilePaths.get(i);
                validDurations[i] = Math.max(frameDurations.get(i),10);
                if((validDurations[i]+totalValid)>ConversionLimits.maxDuration) validDurations[i] = ConversionLimits.maxDuration-totalValid;
                totalValid += validDurations[i];
            }
            Log.d("StickerPackFactory", "assembling...");
            if((WebPMux.assembleWebP(framePaths, validDurations, 0, outFile.getAbsolutePath())) != 1) throw new StickerException("Error encoding frames");
            byte[] outputBytes = new byte[(int) outFile.length()];
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(outFile));
            inputStream.read(outputBytes, 0, outputBytes.length);
            inputStream.close();
            stage.set(5);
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
            // The original list is cleaned, which also covers files dropped by reduceFrames.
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

    /**Stickers**/

    public void swapOrder(final Context context, final long itemA, final long itemB, final int posItemA, final int posItemB) {
        // Each frame row takes the other's position; both updates commit together, so a failure
        // changes neither.
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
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
     * Sets one duration on every frame of the stored file through writeEncodedSticker.
     */
    public void changeDuration(final Context context, final String authority, final String fileName, final int duration) throws AppExecutors.StickerException {
        writeEncodedSticker(context, authority, fileName, new WebPMux.FileProcessor() {
            @Override
            public boolean process(String input, String output) {
                return WebPMux.changeDurationAllFrames(input, output,duration)==1;
            }
        });
    }

    /**
     * Writes duration to the frame rows from fromFrame to toFrame; only the database rows change,
     * not the encoded file.
     */
    public void updateFrameDuration(final Context context, String authority, String fileName, int fromFrame, final int toFrame, int duration) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        stickerDatabase.updateFrameDuration(authority, fileName, fromFrame, toFrame, duration);
    }

    public StickerPayload.Chunk getFrame(final Context context, long id) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        return stickerDatabase.getFrameById(id);
    }

    /**
     * A decode failure in the database layer gives null; rebuildStickers turns that into
     * StickerException.
     */
    public StickerPayload getStickerPayload(final Context context, final String authority, final String fileName) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        try {
            return stickerDatabase.getStickerPayload(authority, fileName);
        } catch (BitmapTools.BitmapException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Overwrites the frame row frame.frameId with the cached bitmap, its duration and its number.
     */
    public void addStickerFrame(Context context, String authority, String fileName, StickerPayload.Chunk frame) {
        final StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        stickerDatabase.updateFrame(BitmapCache.getInstance(context).get(frame.bitmapKey), authority, fileName, frame.duration, frame.frameNumber, 80*1024L, 512, frame.frameId);
    }

    /**
     * Deletes the frame rows from deletePos to pos and closes the gap: frames from pos + 1 on move
     * back by pos + 1 - deletePos, so for deletePos 2 and pos 4 frame 5 becomes frame 2. Both
     * steps share a transaction.
     */
    public void moveSticker(final Context context, final String authority, String fileName, final int deletePos, int pos) {
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openWritableDatabase();
        stickerDatabase.beginTransaction();
        try {
            stickerDatabase.deleteFrameRangeByFile(authority, fileName, deletePos, pos);
            stickerDatabase.shiftFrameNumbers(authority, fileName, pos+1, -((pos+1)-deletePos));
            stickerDatabase.markTransactionSuccessful();
        } finally{
            stickerDatabase.endTransaction();
        }
    }

    /**
     * Shared pool for background work that may wait on other background work (the backup service
     * runs its progress pollers beside the job they watch), so it is not limited to one thread.
     */
    public static class BackgroundExecutor implements java.util.concurrent.Executor {
        private static final BackgroundExecutor INSTANCE = new BackgroundExecutor();
        /**
         * A cached pool starts threads on demand and reuses idle ones, so a poller and the job it
         * watches can run at the same time.
         */
        private final java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newCachedThreadPool();

        public static BackgroundExecutor getInstance() {
            return INSTANCE;
        }

        @Override
        public void execute(Runnable command) {
            pool.execute(command);
        }
    }

    /**
     * Re-encodes a stored still sticker within the size budget (the pack list's repair).
     */
    public void fixStaticSticker(Context context, String packId, String fileName, ProgressListener listener) {
        // Passes the stored source bytes back through replaceStickerFileBytes with the sticker
        // size budget; missing bytes end the call without error.
        byte[] bytes = getStickerBytes(context, packId, fileName);
        if (bytes == null) {
            return;
        }
        StickerDatabase db = new StickerDatabase(context);
        db.openWritableDatabase();
        db.replaceStickerFileBytes(bytes, packId, fileName, ConversionLimits.maxSizeKb * 1024L, 512);
    }

    /**
     * Converts a stored animated sticker again within the limits and stores it under its own name
     * (the pack list's repair).
     */
    public void fixAnimatedSticker(Context context, String packId, String fileName, ConversionParams limits, WebPImage image, ProgressListener listener) throws StickerException {
        // image is only checked for null; the conversion reads the stored bytes from a temporary
        // file instead.
        byte[] bytes = getStickerBytes(context, packId, fileName);
        if (bytes == null || image == null) {
            return;
        }
        File source = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".webp");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new StickerException(e.getMessage());
        }
        try {
            // The converted frames and file replace the stored ones under the same name, and the
            // temporary file is deleted whatever the outcome.
            addStickers(context, packId, fileName, convertWebp(context, source.getAbsolutePath(), limits, listener), listener);
        } finally {
            source.delete();
        }
    }
}
