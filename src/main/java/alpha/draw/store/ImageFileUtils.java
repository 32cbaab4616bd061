/*
 * Generates random alphanumeric strings, decides whether an image file is static or animated, and
 * picks app storage directories. readImageInfo detects the MIME type through FileMimeInfo, then
 * decodes WebP or GIF data to count frames; a two-frame WebP is rendered and compared pixel by
 * pixel. The directory helpers use the app-specific external directory when storage is mounted or
 * built in, and otherwise fall back to internal storage. Both random string methods draw from one
 * shared static Random.
 */
package alpha.draw.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

import gif.GifImage;
import mime.FileMimeInfo;
import com.facebook.common.internal.ByteStreams;

public abstract class ImageFileUtils {
    /**
     * Shared by both string generators; java.util.Random is not a cryptographic generator, so
     * these strings are fit for names, not secrets.
     */
    private static Random random = new Random();

    /**
     * Each of the 128 characters comes from a 62-symbol alphabet of digits, uppercase and
     * lowercase letters, and nextInt(62) covers exactly those indices.
     */
    public static String randomAlphanumeric128() {
        StringBuilder sb = new StringBuilder(128);
        for (int i = 0; i < 128; i++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(62)));
        }

        return sb.toString();
    }

    /**
     * The result always has exactly maxLength characters, not at most, drawn from digits and
     * uppercase letters only (36 symbols); zero gives an empty string and a negative value makes
     * the StringBuilder constructor throw.
     */
    public static String randomAlphanumeric(int maxLength) {
        StringBuilder sb = new StringBuilder(maxLength);
        for (int i = 0; i < maxLength; i++) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(random.nextInt(36)));
        }

        return sb.toString();
    }

    /**
     * Result of readImageInfo; frameCount is stored alongside, but only staticImage is exposed.
     */
    public static class ImageInfo {
        private boolean staticImage;
        private int frameCount;

        public ImageInfo(int frameCount, boolean staticImage) {
            this.frameCount = frameCount;
            this.staticImage = staticImage;
        }

        public boolean getStaticImage() {
            return staticImage;
        }
    }

    /**
     * The MIME type is lowercased so the switch matches any case; a null type becomes the empty
     * string and, like any unrecognised type, yields 0 frames and static.
     */
    public static ImageInfo readImageInfo(File file) {
        FileMimeInfo mime = FileMimeInfo.fromFile(file);
        String mimeType = "";
        if (mime.getMimeType() != null) {
            mimeType = mime.getMimeType();
            mimeType = mimeType.toLowerCase();
        }
        switch (mimeType) {
            case "image/webp": {
                WebPImage webp = null;
                // The whole file is read into memory before decoding.
                try (FileInputStream fis = new FileInputStream(file)) {
                    webp = WebPImage.createFromByteArray(ByteStreams.toByteArray(fis), null);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                    return new ImageInfo(0, false);
                }
                boolean staticImage = true;
                int frameCount = webp.getFrameCount();
                // Example: 1 frame stays static, 2 frames are compared, 3 or more frames are
                // always animated; 0 frames also stays static.
                if (frameCount == 2) {
                    // Two frames count as static only when they render identically
                    staticImage = false;
                    Bitmap bmpFrame0 = null;
                    Bitmap bmpFrame1 = null;
                    WebPFrame frame0 = webp.getFrame(0);
                    WebPFrame frame1 = webp.getFrame(1);
                    // Frames differing in size or offset are never rendered and stay non-static.
                    if (frame0.getHeight() == frame1.getHeight() && frame0.getWidth() == frame1.getWidth() && frame0.getXOffset() == frame1.getXOffset() && frame0.getYOffset() == frame1.getYOffset()) {
                        try {
                            // Each ARGB_8888 bitmap needs width × height × 4 bytes, so a 512×512
                            // frame takes 1 MiB; the OutOfMemoryError guard covers this.
                            bmpFrame0 = Bitmap.createBitmap(frame0.getWidth(), frame0.getHeight(), Bitmap.Config.ARGB_8888);
                            bmpFrame1 = Bitmap.createBitmap(frame1.getWidth(), frame1.getHeight(), Bitmap.Config.ARGB_8888);
                            frame0.renderFrame(frame0.getWidth(), frame0.getHeight(), bmpFrame0);
                            frame1.renderFrame(frame1.getWidth(), frame1.getHeight(), bmpFrame1);
                            // sameAs is true only when size, config and every pixel match.
                            staticImage = bmpFrame0.sameAs(bmpFrame1);
                        } catch (OutOfMemoryError e) {
                            // Frames that cannot be compared are treated as different
                        } finally {
                            // Recycling in finally releases pixel memory even when rendering ran
                            // out of memory.
                            if (bmpFrame0 != null && !bmpFrame0.isRecycled()) bmpFrame0.recycle();
                            if (bmpFrame1 != null && !bmpFrame1.isRecycled()) bmpFrame1.recycle();
                        }
                    }
                    // Frames are disposed whether or not they were compared, before the image
                    // itself is disposed.
                    frame0.dispose();
                    frame1.dispose();
                } else if (frameCount >= 2) {
                    staticImage = false;
                }
                webp.dispose();
                return new ImageInfo(frameCount, staticImage);
            }
            case "image/gif": {
                GifImage gif = null;
                try (FileInputStream fis = new FileInputStream(file)) {
                    // Only IOException is caught here, so any other failure from decoding reaches
                    // the caller.
                    gif = GifImage.decode(fis, null);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new ImageInfo(0, true);
                }
                // Zero or one frame counts as static.
                boolean staticImage = gif.getFrameCount() >= 2 ? false : true;
                return new ImageInfo(gif.getFrameCount(), staticImage);
            }
            default: {
                return new ImageInfo(0, true);
            }
        }
    }

    /**
     * getExternalCacheDir can return null even when storage looks available, so the internal cache
     * directory is the fallback.
     */
    public static File getCacheDirectory(Context context) {
        File cacheDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalCacheDir() != null) {
                cacheDir = context.getExternalCacheDir();
            }
        }
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }

        return cacheDir;
    }

    public static String getCacheDirectoryPath(Context context) {
        return getCacheDirectory(context).getAbsolutePath();
    }

    /**
     * type selects a subdirectory of the external files area; the internal fallback getFilesDir
     * ignores type and returns the root of internal files.
     */
    public static File getFilesDirectory(Context context, String type) {
        File filesDir = null;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (context.getExternalFilesDir(type) != null) {
                filesDir = context.getExternalFilesDir(type);
            }
        }
        if (filesDir == null) {
            filesDir = context.getFilesDir();
        }

        return filesDir;
    }

    public static String getFilesDirectoryPath(Context context, String type) {
        return getFilesDirectory(context, type).getAbsolutePath();
    }

    /**
     * True on API levels below 26.
     */
    public static boolean isBelowOreo() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }
}
