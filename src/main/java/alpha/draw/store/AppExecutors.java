package alpha.draw.store;

import app.ads.SuspendTask;

import alpha.sticker.model.Sticker;
import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;
import com.facebook.animated.webp.WebPImage;
import com.google.android.gms.common.util.ArrayUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppExecutors {
    private static final Pattern DEF_STICKER_PATTERN = Pattern.compile("def_sticker([0-9])\\-?\\.webp");
    private static final Pattern STICKER_PATTERN = Pattern.compile("sticker_([0-9]+)_[a-zA-Z0-9]+\\.webp");
    private static final AppExecutors INSTANCE = new AppExecutors();
    public static int minQuality = 15;
    public static int quality = 80;
    public static int batchSize = 20;
    private static Random random = new Random();
    /**
     * Freshly created ARGB_8888 bitmaps are fully transparent. These two are only compared against
     * with sameAs and are never drawn into.
     */
    private static final Bitmap placeholderThumb = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
    private static final Bitmap blankBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    private AppExecutors() {
    }

    public interface ProgressListener {
        void onProgress(int stage, int percent);
    }

    public static Float stickerSortKey(String fileName) {
        try {
            Pattern pattern = isDefaultSticker(fileName) ? DEF_STICKER_PATTERN : STICKER_PATTERN;
            Matcher matcher = pattern.matcher(fileName);
            if (matcher.find()) {
                // Default stickers get 1000 added so they sort after numbered ones. For example,
                // "sticker_12_ab3.webp" gives 12.0 and "def_sticker2.webp" gives 1002.0. A name
                // that does not match, or any parse failure, gives 0.
                return Float.parseFloat(matcher.group(1)) + (isDefaultSticker(fileName) ? 1000.0f : 0.0f);
            }
            return 0.0f;
        } catch (Exception e) {
            return 0.0f;
        }
    }

    public static boolean isDefaultIcon(String fileName) {
        return fileName.equals("def_icon.png");
    }

    public static boolean isDefaultSticker(String fileName) {
        return fileName.equals("def_sticker1.webp") || fileName.equals("def_sticker1-.webp") || fileName.equals("def_sticker2.webp") || fileName.equals("def_sticker3.webp") || fileName.equals("def_sticker4.webp") || fileName.startsWith("def_sticker_");
    }

    public static boolean isPlaceholderSticker(Context context, String packageName, String fileName) {
        Bitmap thumb = null;
        WebPImage webpImage = null;
        try {
            byte[] bytes = getInstance().readFileBytes(context, packageName, fileName, false);
            WebPImage mover = WebPImage.createFromByteArray(bytes, null);
            webpImage = mover;
            thumb = WebPUtils.renderFirstFrame(webpImage, 96, 96);
            // A sticker counts as a placeholder only when its first frame, rendered at 96x96, is
            // pixel-identical to the transparent reference.
            boolean isPlaceholder = thumb.sameAs(placeholderThumb);
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            return isPlaceholder;
        } catch (Exception e) {
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            return false;
        } catch (Throwable th) {
            if (thumb != null && !thumb.isRecycled()) {
                thumb.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            throw th;
        }
    }

    public static boolean isBlankAnimation(Context context, String packageName, Sticker sticker) {
        Bitmap bmp = null;
        WebPImage webpImage = null;
        try {
            byte[] bytes = getInstance().readFileBytes(context, packageName, sticker.imageFileName, false);
            WebPImage mover = WebPImage.createFromByteArray(bytes, null);
            webpImage = mover;
            bmp = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            // Animated, unflagged stickers are blank only if every frame matches the transparent
            // 512x512 reference, and the first differing frame returns false. All other stickers
            // are judged by their first frame alone.
            if (sticker.animated && !sticker.flagged) {
                int frameCount = webpImage.a();
                for (int i = 0; i < frameCount; i++) {
                    webpImage.k(i).a(512, 512, bmp);
                    if (!bmp.sameAs(blankBitmap)) {
                        if (bmp != null && !bmp.isRecycled()) {
                            bmp.recycle();
                        }
                        if (webpImage != null) {
                            webpImage.n();
                        }
                        return false;
                    }
                }
                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
                if (webpImage != null) {
                    webpImage.n();
                }
                return true;
            }
            WebPUtils.drawFirstFrame(webpImage, bmp);
            boolean isBlank = bmp.sameAs(blankBitmap);
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            return isBlank;
        } catch (Exception e) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            return false;
        } catch (Throwable th) {
            if (bmp != null && !bmp.isRecycled()) {
                bmp.recycle();
            }
            if (webpImage != null) {
                webpImage.n();
            }
            throw th;
        }
    }

    public static class ConversionParams {
        public int alpha;
        public int canvasHeight;
        public int canvasWidth;
        public int cropHeight;
        public int cropWidth;
        public int cropX;
        public int cropY;
        public int endFrame;
        public int frameCount;
        public int frameLimit;
        public int initialQuality;
        public int lowestQuality;
        public long maxBytes;
        public int maxWidth;
        public long minBytes;
        public int qualityStep;

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int frameCount, int canvasWidth, int canvasHeight, int loopCount, int maxWidth, int endFrame) {
            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;
            this.frameCount = frameCount;
            this.canvasWidth = canvasWidth;
            this.canvasHeight = canvasHeight;
            // The loop count is stored in alpha. maxWidth and endFrame are used as the target
            // width and height of each frame.
            this.alpha = loopCount;
            this.maxWidth = maxWidth;
            this.endFrame = endFrame;
        }

        public ConversionParams(int cropX, int cropY, int cropWidth, int cropHeight, int frameCount, int canvasWidth, int canvasHeight, int loopCount, int maxWidth, int endFrame, long minBytes, long maxBytes, int initialQuality, int lowestQuality, int qualityStep, int frameLimit) {
            this(cropX, cropY, cropWidth, cropHeight, frameCount, canvasWidth, canvasHeight, loopCount, maxWidth, endFrame);
            this.minBytes = minBytes;
            this.maxBytes = maxBytes;
            this.initialQuality = initialQuality;
            this.lowestQuality = lowestQuality;
            this.qualityStep = qualityStep;
            this.frameLimit = frameLimit;
        }
    }

    private static byte[] readStickerBytes(Context context, String packageName, String fileName, boolean appendWebpImageMagic) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        try {
            return database.getStickerImageBytes(packageName, fileName, appendWebpImageMagic);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }catch (SQLiteBlobTooBigException e){
            // A row too large to read is deleted so it is not read again. Callers must handle the
            // null returned on either failure.
            database.deleteStickerFile(packageName,fileName);
            return null;
        }
    }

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

    public static class RunnableTask extends SuspendTask<Runnable,Void,Boolean> {
        private RunnableTask() {
        }

        @Override
        protected Boolean doInBackground(Runnable... params) {
            for(Runnable task:params){
                task.run();
            }
            return Boolean.TRUE;
        }

        public RunnableTask executeAll(Runnable... params){
            start(params);
            return this;
        }

        public static RunnableTask create(){
            return new RunnableTask();
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

    }

    /**
     * This is an inner class, so it needs an AppExecutors instance to be created. The same holds
     * for CompressException.
     */
    public class AssembleException extends Exception {
        public AssembleException(String message) {
            super(message);
        }
    }

    private ArrayList extractFrames(Context context, File file, int numFrames, ArrayList<Integer> skippedFrames, ConversionParams stickerParams, final ProgressListener listener) throws AssembleException {
        File temp;
        int skipped[] = ArrayUtils.toPrimitiveArray(skippedFrames);
        ArrayList<String> paths = new ArrayList<>();
        final ArrayList<File> tempFiles = new ArrayList<>();
        final AtomicBoolean run = new AtomicBoolean(true);
        try {
            try {
                String[] outPaths = new String[numFrames];
                for (int i = 0; i < numFrames; i++) {
                    // One uniquely named empty file per frame is created up front, so the decoder
                    // and the progress watcher share the same paths.
                    temp = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".png");
                    tempFiles.add(temp);
                    temp.createNewFile();
                    outPaths[i] = temp.getAbsolutePath();
                }
                if (listener != null) {
                    // reports progress by counting the frame files already written by the decoder
                    RunnableTask.create().executeAll(()->{
                        int index = 0;
                        // Counts only the unbroken run of non-empty files from the start, so a
                        // frame written out of order is not counted until the ones before it
                        // exist.
                        while (run.get() && index <= tempFiles.size()) {
                            for (File f : tempFiles.subList(index, tempFiles.size())) {
                                if (f != null && f.exists() && f.length() > 0) {
                                    index++;
                                } else {
                                    break;
                                }
                            }
                            // Decoding counts as the first half and caching as the second, capped
                            // at 99 until the watcher stops. For example, 10 frames with 6 written
                            // and none cached report (0 + 6) * 100 / 20 = 30.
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
                // The decoder writes one PNG per frame into the pre-created files, and only a
                // return of 1 is treated as success.
                if (WebPMux.frame2PngArray(file.getAbsolutePath(), outPaths) == 1) {
                    for (int i = 0; i < tempFiles.size(); i++) {
                        // Skipped indices are neither decoded nor cached, so the returned paths
                        // list only the kept frames, in order.
                        if (!ArrayUtils.contains(skipped,i)) {
                            File f = tempFiles.get(i);
                            Bitmap bitmap = null;
                            try {
                                bitmap = BitmapTools.decodeScaledFile(f, stickerParams.maxWidth, stickerParams.endFrame);
                            } catch (BitmapTools.BitmapException e) {
                                e.printStackTrace();
                                throw new AssembleException("Error decoding frames: no source bitmap");
                            }
                            Bitmap frame;
                            // Ratios are compared at four decimal places. For example, 512/512 and
                            // 300/300 both round to 10000, so the frame is simply scaled.
                            if(Math.round((float) stickerParams.maxWidth/stickerParams.endFrame * 10000) == Math.round((float)bitmap.getWidth()/bitmap.getHeight() * 10000)) {
                                frame = Bitmap.createScaledBitmap(bitmap, stickerParams.maxWidth, stickerParams.endFrame, true);
                            }
                            else {
                                int cropX = Math.min(0, stickerParams.cropX), cropY = Math.min(0, stickerParams.cropY);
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
                            // Android's createScaledBitmap can hand back its input when the size
                            // already matches, so the source is recycled only when a new bitmap
                            // was made.
                            if (frame != bitmap) {
                                bitmap.recycle();
                            }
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
                // Runs on success and failure alike: the watcher stops, reports 100, and the temp
                // PNGs are deleted on a background task.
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

    private ArrayList pickFramesToRemove(ArrayList<StickerPayload.Chunk> frames, ArrayList<Integer> sizes, int endFrame) {
        ArrayList<Integer> chunksToRemove = new ArrayList<>();
        // Removes entries until at most endFrame remain. Each pass takes the smallest size among
        // indices 1 to the end, so index 0 is never chosen. Equal smallest sizes are picked at
        // random.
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
            // frames and sizes must stay index-aligned, and the returned list holds the lengths of
            // the removed chunks in removal order.
            chunksToRemove.add(frames.remove(index).length);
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

    private void reduceFrames(ArrayList<String> inFrames, ArrayList<String> inPaths, ArrayList<String> frames, ArrayList<String> paths, ArrayList<Integer> sizes, int endFrame) {
        // Works on copies of the input lists. Only sizes is changed in place, and it must stay
        // index-aligned with frames and paths.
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
            frames.remove(index);
            paths.remove(index);
            // Same neighbour merge as in pickFramesToRemove, so the sum of sizes is preserved.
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

    private long compressFrames(ArrayList<String> paths, ArrayList<File> files, ArrayList<Integer> frameSizes, long dataSize, long maxSize, int minSize, boolean throwException) throws CompressException {
        long totalSize = dataSize;
        boolean hasExtraFrames = frameSizes.size() > 1;

        while (hasExtraFrames && totalSize > maxSize) {
            int index = frameSizes.size() - 1, last = frameSizes.get(index);
            ArrayList<Pair<Integer, Integer>> similarSizes = new ArrayList<>();

            // The scan stops at the first frame, counting down from the end, whose file is missing
            // or empty, and it never reaches index 0.
            for (int i = index; i > 0 && files.get(i).exists() && files.get(i).length() != 0; i--) {
                int size = frameSizes.get(i);
                if (size == last) {
                    similarSizes.add(new Pair<>(size, i));
                }
                // Only frames below minSize can replace the default candidate, which is the last
                // frame.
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
            // Frames are only removed while the chosen size is under minSize. Otherwise removal
            // stops even if totalSize is still above maxSize.
            if (last < minSize) {
                // totalSize is lowered by the file's byte length on disk, not by its entry in
                // frameSizes.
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
                hasExtraFrames = false;
            }
        }
        // Without throwException the caller gets a total that may still exceed maxSize.
        if (totalSize > maxSize && throwException) {
            throw new CompressException("Error compressing: Can't remove more frames");
        }
        return totalSize;
    }

    public class CompressException extends Exception {
        public CompressException(String message) {
            super(message);
        }
    }
}
