package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.webp.lib.WebPMux;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.Log;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import data.StickerRecord;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class AppExecutors {
    /**
     * Quality step for each restart in encodeWithinSizeLimit.
     */
    public static int batchSize =  20;

    public void saveCompressedSticker(Context context, final String identifier, final String fileName, final ArrayList<File> imageFiles, ProgressListener listener){
        // Converts a kilobyte constant to bytes; a value of 100 would give 102400.
        final long minSize = Constants.LIMIT_STICKER_SIZE * 1024L;
        final long maxSize = minSize;
        final byte[] webpData = buildWebP(context, imageFiles, true, maxSize, listener);
        // Persist converted image
        StickerDatabase db = new StickerDatabase(context);
        db.openWritable();
        db.saveStickerImage(webpData, identifier, fileName, maxSize, 512);
    }

    public StickerRecord findSticker(Context context, final String identifier) {
        StickerDatabase db = new StickerDatabase(context);
        db.openReadable();
        return db.getStickerRecord(identifier);
    }


    public void changeStickerDuration(final Context context, final String identifier,final String fileName, final int frameIndex, final int durationIndex) throws AppExecutors.StickerException {
        writeEncodedSticker(context, identifier, fileName, new WebPMux.FileProcessor() {
            @Override
            public boolean process(String inputPath, String outputPath) {
                        // WebPMux reports success only as 1. Anything else makes
                        // writeEncodedSticker throw StickerException.
                        int result = WebPMux.changeDurationFrame(inputPath, outputPath, frameIndex, durationIndex+1);
                        return result == 1;
            }
        });


    }


    /**
     * Keeps the pack between 3 and 30 stickers, either by adding placeholders or by removing them
     * and then stickers from the end. The pack is saved in every case.
     */
    public void normalizeStickerList(Context context, StickerPack pack) {


        StickerDatabase db = new StickerDatabase(context);
        db.openWritable();
        List<Sticker> stickerList = pack.getStickers();
        int totalSticker = stickerList.size();
        if(totalSticker < 3) {
            ArrayList<String> emojis = new ArrayList<>();
            int added = 0;
            int skip = 0;
            while (totalSticker + added < 3) {
                String theFile = "";
                // The name index moves past names already taken. With one sticker named
                // def_sticker2.webp, index 1 is skipped and def_sticker3 and def_sticker4 are
                // added. Past index 3 the names are random, so the loop ends.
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
                    // Each placeholder is written both to the database and through the content
                    // resolver. All placeholders share the same empty emoji list.
                    db.insertStickerImage(ResourceUtils.loadResource(context.getResources(), ImageResources.defaultSticker), pack.identifier,theFile, 102400L, 512);
                    ContentValues n = new ContentValues();
                    n.put("isIcon", false);
                    n.put("isSticker", true);
                    context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier,theFile),n);
                    added++;
                }
                else{
                    skip++;
                }
            }

        }else if(totalSticker > 30){
            // Collects the stickers first and removes them afterwards, so stickerList is not
            // changed while being iterated. Placeholders go first, then the tail is trimmed: 34
            // stickers with 2 placeholders lose those 2 and the last 2.
            List<Sticker> defaultList = new ArrayList<>();
            for(Sticker s: stickerList){
                if(isDefaultSticker(s.imageFileName)){
                    defaultList.add(s);
                }
            }
            for(Sticker s: defaultList){
                stickerList.remove(s);
                db.deleteSticker(pack.identifier,s.imageFileName);
                Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, s.imageFileName);
                context.getContentResolver().delete(stickerUri, null, null);
            }
            int maxSticker = 30;
            int toRemove = stickerList.size() - maxSticker;
            if(toRemove > 0){
                for(int i = 0; i< toRemove; i++){
                    Sticker s = stickerList.get(stickerList.size() - 1);
                    stickerList.remove(s);
                    db.deleteSticker(pack.identifier,s.imageFileName);
                    Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, s.imageFileName);
                    context.getContentResolver().delete(stickerUri, null, null);
                }
            }

        }

        db.updateStickerPack(pack);
    }

    /**
     * Runs a WebPMux file operation on a stored sticker. Its bytes go to a random cache file, the
     * processor writes a second one, and the result replaces the stored image. Only a false result
     * from the processor reaches the caller, as StickerException. IOException is printed and
     * swallowed, and both cache files are deleted in every case.
     */
    private void writeEncodedSticker(Context context, final String identifier, final String fileName, WebPMux.FileProcessor original) throws AppExecutors.StickerException {
        StickerDatabase db = new StickerDatabase(context);
        db.openWritable();

        byte[] imageBytes = null;

        File inFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");
        File tmpOutFile = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20)+".webp");

        try {

            FileOutputStream fos = new FileOutputStream(inFile);
            imageBytes = readStickerBytes(context, identifier, fileName);
            fos.write(imageBytes);
            fos.flush();
            fos.close();
            tmpOutFile.createNewFile();

            if(original.process(inFile.getAbsolutePath(), tmpOutFile.getAbsolutePath())) {

                int size = (int) tmpOutFile.length();
                byte[] bytes = new byte[size];
                BufferedInputStream buf = new BufferedInputStream(new FileInputStream(tmpOutFile));
                buf.read(bytes, 0, bytes.length);
                buf.close();

                db.saveStickerImage(bytes, identifier, fileName, 1024L * Constants.LIMIT_STICKER_SIZE, 512);


            }else{
                throw new AppExecutors.StickerException("Error encoding sticker");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            inFile.delete();
            tmpOutFile.delete();
        }
    }


    /**
     * A null bitmap keeps the stored tray image, but identifier is still set as the tray icon and
     * the shortcut is republished.
     */
    public void updateTrayIcon(Context context,final StickerPack pack, final String identifier, final Bitmap bitmap){

        StickerDatabase db = new StickerDatabase(context);
        db.openWritable();
        if(bitmap != null) {
            db.saveTrayImage(bitmap, pack.identifier, identifier, 51200L, 96);
        }
        db.setTrayIcon(pack.identifier, identifier);
        ShortcutHelper.publishShortcut(context, pack);

    }

    public String newUniqueStickerName(Context c){
        String k = ImageFileUtils.randomAlphanumeric128();
        StickerDatabase db = new StickerDatabase(c);
        db.openReadable();
        while(db.nameExists(k)){k = ImageFileUtils.randomAlphanumeric128();}
        return k;

    }


    public void changeStickerDurationRange(final Context context, final String id, final String image, final int startIndex, final int endIndex, final int durationIndex) throws AppExecutors.StickerException {
        writeEncodedSticker(context, id, image, new WebPMux.FileProcessor() {
            @Override
            public boolean process(String inFile, String outFile) {
                // endIndex and durationIndex are each passed one higher, so callers pass them
                // unshifted.
                int result = WebPMux.changeDurationRangeFrame(inFile, outFile, startIndex,endIndex+1, durationIndex+1);
                return result == 1;

            }
        });

    }



    /**
     * This is an inner, non-static class, so creating one needs an AppExecutors instance.
     * CompressException works the same way.
     */
    public class StickerException extends Exception {
        public StickerException(String message) {
            super(message);
        }
    }

    /**
     * In the extraction methods several fields carry roles other than their names. loopCount and
     * heightDivisor first hold the reference width and height the crop is expressed in, and are
     * then overwritten with the frame size to render. maxWidth and endFrame are the largest crop
     * width and the crop height used when scaling down. extractVideoFrames also reads canvasWidth
     * as rotation in degrees, minBytes as the start time and canvasHeight as the step between
     * frames, both in milliseconds.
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
        public int frameCount;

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

    public interface ProgressListener {
        public void onProgress(int value, int max);
    }


    public static class AssembleException extends Exception {
        public AssembleException(String message) {
            super(message);
        }
    }

    /**
     * Re-encodes every cached frame at the given quality into its output file, scaled to width x
     * height. It restarts at lower quality while the running size outgrows its share of maxSize.
     * Rescaled bitmaps replace their cache entries. Returns the total size of the output files
     * after the last step.
     */
    private long encodeWithinSizeLimit(Context context, ArrayList<String> cacheKeys, ArrayList<File> outputFiles, ArrayList<Integer> frameTimes, int quality, int minQuality, long maxSize,int width,int height) throws IOException, CompressException {
        Log.d("StickerPackFactory", String.format("init quality: %d", quality));
        boolean res;
        long totalSize;
        do {
            res = false;
            // compressFrames may shrink cacheKeys and outputFiles, and the final log counts the
            // drop in cacheKeys as removed frames. Each pass therefore walks copies taken at its
            // start.
            ArrayList<String> copyCacheKeys = new ArrayList<>(cacheKeys);
            ArrayList<File> copyOutputFiles = new ArrayList<>(outputFiles);
            totalSize = 0L;
            int index = 0;
            while(index<copyCacheKeys.size()){
                Bitmap bitmap = BitmapCache.getInstance(context).get2(copyCacheKeys.get(index));
                if(bitmap.getWidth()!=width || bitmap.getHeight()!=height){
                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    BitmapCache.getInstance(context).put2(copyCacheKeys.get(index), bitmap);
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
                    // Budget scaled to the share of frames done so far, in integer percent. With
                    // 20 frames and maxSize 100000, a failure at index 9 gives 10*100/20 = 50 and
                    // a target of 50000 bytes. Before this branch, index 9 passes while totalSize
                    // stays at or below 70% of maxSize.
                    long tempMaxSize = (((index + 1) * 100) / copyCacheKeys.size()) * maxSize / 100;
                    totalSize = compressFrames(cacheKeys, outputFiles, frameTimes, totalSize, tempMaxSize, 70, false);
                    if (totalSize > tempMaxSize && quality != minQuality) {
                        res = true;
                        break;
                    } else {
                        ++index;
                    }
                }
            }
            if (res) {
                // Lowers quality by batchSize, never below minQuality. For example, 80 becomes 60,
                // and 15 becomes minQuality.
                quality = Math.max(quality - Math.min(batchSize, quality), minQuality);
                Log.d("StickerPackFactory", String.format("Restart convertion - init quality: %d", quality));
                // Empties the written frame files before the next pass. Files are filled in order,
                // so the first missing or empty one marks where the last pass stopped.
                Iterator<File> iterator = outputFiles.iterator();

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

        // Still over the limit after the quality passes. The count logged as removed is how much
        // cacheKeys shrank in this call.
        if (totalSize > maxSize) {
            Log.d("StickerPackFactory", String.format("Remove frames - current quality: %d", quality));
            int numberOfFrames = cacheKeys.size();
            totalSize = compressFrames(cacheKeys, outputFiles, frameTimes, totalSize, maxSize, 2147483647, true);
            numberOfFrames -= cacheKeys.size();
            Log.d("StickerPackFactory", String.format("Frames removed: %d - Final size: %dKb", numberOfFrames, totalSize / 1024L));
        }

        return totalSize;
    }

    private boolean extractVideoFrames(String videoPath, ConversionParams params, int quality, ArrayList<File> outputFiles) throws AssembleException {
        FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new AssembleException("Error getting frames from Video: " + e.getMessage());
        }
        int rotation = params.canvasWidth;
        int videoWidth;
        int videoHeight;
        try {
            // parseInt also throws NumberFormatException on null, so missing metadata takes the
            // first-frame fallback too.
            videoWidth = Integer.parseInt(retriever.extractMetadata("video_width"));
            videoHeight = Integer.parseInt(retriever.extractMetadata("video_height"));
        } catch (NumberFormatException e) {
            // Fall back to the size of the first frame
            Bitmap firstFrame = retriever.getFrameAtTime();
            if (firstFrame == null) {
                throw new AssembleException("Error getting frames from Video: Can't get video size parameters");
            }
            videoWidth = firstFrame.getWidth();
            videoHeight = firstFrame.getHeight();
            firstFrame.recycle();
        }
        // Swaps to the displayed orientation so the crop math matches the rotated frames.
        if (rotation == 90 || rotation == 270) {
            int swap = videoHeight;
            videoHeight = videoWidth;
            videoWidth = swap;
        }
        // Maps the crop from the reference size to video pixels. The int arithmetic truncates
        // before Math.round sees it: cropX 100 on a reference width of 400 with a 1280-wide video
        // gives 320.
        params.cropX = Math.round(params.cropX * videoWidth / params.loopCount);
        params.cropY = Math.round(params.cropY * videoHeight / params.heightDivisor);
        params.cropWidth = Math.round(params.cropWidth * videoWidth / params.loopCount);
        params.cropHeight = Math.round(params.cropHeight * videoHeight / params.heightDivisor);
        params.loopCount = videoWidth;
        params.heightDivisor = videoHeight;
        boolean scaled = false;
        // Scales the frame so the crop is exactly maxWidth by endFrame, with separate factors for
        // width and height. A 1920x1080 video with a 1080x1080 crop at x 420, and maxWidth and
        // endFrame both 512, becomes a 910x512 frame with cropX 199.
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
                    // Frames are requested before rotation, so for 90 and 270 the expected size is
                    // swapped back.
                    if (rotation != 90 && rotation != 270) {
                        frameWidth = params.loopCount;
                        frameHeight = params.heightDivisor;
                    } else {
                        frameWidth = params.heightDivisor;
                        frameHeight = params.loopCount;
                    }
                    // The retriever takes microseconds. timeMs starts at minBytes and advances by
                    // canvasHeight for each output file.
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
                    // A frame whose size differs from the expected one is dropped and its file
                    // stays unwritten, but the time still advances. A null frame is handled the
                    // same way.
                    if (params.loopCount == bitmap.getWidth() && params.heightDivisor == bitmap.getHeight()) {
                        Bitmap cropped = cropFrame(bitmap, params);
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
     * Composites the frames onto one canvas, crops each result, and stores only frames that differ
     * from the last stored one. outputFiles, frameDurations and cacheKeys grow together and share
     * indexes.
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
            if (totalDuration <= Constants.LIMIT_ANIMATION_DURATION) {
                keptDurations.add(durations[frameIndex]);
                frameIndex++;
                continue;
            }
            // Each frame counts at least 10 ms toward the limit but keeps its own duration. With a
            // limit of 10000 and three 4000 ms frames, the third frame brings the total to 12000
            // and is kept at 2000 ms. A remainder under 10 ms drops the frame, and later frames
            // are never used.
            int remaining = duration - (totalDuration - Constants.LIMIT_ANIMATION_DURATION);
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
        Bitmap canvasBitmap = Bitmap.createBitmap(params.loopCount, params.heightDivisor, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        Paint clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        Bitmap previous = null;
        try {
            for (int i = 0; i < usedFrames; i++) {
                WebPFrame frame = image.getFrame(i);
                // Scales frame size and offset from the image size to the canvas size. A frame
                // that rounds to zero width or height is merged into the previous stored frame.
                int frameWidth = Math.round(frame.getWidth() * params.loopCount / width);
                int frameX = Math.round(frame.getXOffset() * params.loopCount / width);
                int frameHeight = Math.round(frame.getHeight() * params.heightDivisor / height);
                int frameY = Math.round(frame.getYOffset() * params.heightDivisor / height);
                Bitmap last = previous;
                Bitmap current;
                boolean changed;
                if (frameWidth > 0 && frameHeight > 0) {
                    // A frame that does not blend replaces its area instead of drawing over it.
                    if (!frame.isBlendWithPreviousFrame()) {
                        canvas.drawRect(frameX, frameY, frameX + frameWidth, frameY + frameHeight, clearPaint);
                    }
                    Bitmap frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                    frame.renderFrame(frameWidth, frameHeight, frameBitmap);
                    canvas.drawBitmap(frameBitmap, frameX, frameY, null);
                    frameBitmap.recycle();
                    // The snapshot is taken before the dispose-to-background clear, so that clear
                    // only shows up in the next frame.
                    Bitmap snapshot = canvasBitmap.copy(canvasBitmap.getConfig(), true);
                    if (frame.shouldDisposeToBackgroundColor()) {
                        canvas.drawRect(frameX, frameY, frameX + frameWidth, frameY + frameHeight, clearPaint);
                    }
                    frame.dispose();
                    Bitmap cropped = cropFrame(snapshot, params);
                    // cropFrame may hand back its input, so the snapshot is recycled only when a
                    // new bitmap came back.
                    if (cropped != snapshot && !snapshot.isRecycled()) {
                        snapshot.recycle();
                    }
                    // This compares against the last stored frame rather than the last decoded
                    // one, because previous is kept unchanged on merges.
                    changed = last == null || !last.sameAs(cropped);
                    current = cropped;
                } else {
                    current = null;
                    changed = false;
                }
                if (changed) {
                    File file = new File(context.getCacheDir(), ImageFileUtils.randomAlphanumeric(20) + ".bin");
                    FileOutputStream stream = new FileOutputStream(file);
                    // PNG is lossless, so quality has no effect on these files.
                    current.compress(Bitmap.CompressFormat.PNG, quality, stream);
                    stream.flush();
                    stream.close();
                    outputFiles.add(file);
                    frameDurations.add(keptDurations.get(i));
                    // The stored bitmap stays referenced by the cache and by previous, so it is
                    // not recycled here.
                    cacheKeys.add(BitmapCache.getInstance(context).add(current));
                    previous = current;
                } else {
                    // Identical or empty frame: extend the duration of the last stored frame
                    int lastIndex = outputFiles.size() - 1;
                    frameDurations.set(lastIndex, frameDurations.get(lastIndex) + keptDurations.get(i));
                    if (current != null && !current.isRecycled()) {
                        current.recycle();
                    }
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

    public class CompressException extends Exception {
        public CompressException(String message) {
            super(message);
        }
    }

}
