/*
 * Static image helpers: decoders for byte arrays, files and resources that retry after
 * OutOfMemoryError with a doubled inSampleSize, up to 16, and fall back to the WebPImage decoder,
 * rendering its first frame, when the platform decoder fails or the file is WebP. Encoding goes to
 * platform WEBP compression or, where ImageFileUtils.isBelowOreo() holds, to the native
 * WebPEncoder over raw pixel bytes. compressToSize chains scaling and encoding, lowering quality
 * until the output fits a byte limit.
 */
package alpha.draw.store;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.animated.webp.WebPImage;

import com.facebook.imagepipeline.common.ImageDecodeOptionsBuilder;
import mime.FileMimeInfo;
import webp.WebPEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public abstract class BitmapTools {

    static {
        try {
            // Runs once, on first use of the class; a failure is only logged, so the class still
            // loads.
            System.loadLibrary("webp");
        } catch (UnsatisfiedLinkError e) {
            Log.e("BitmapTools", "can't load library");
            e.printStackTrace();
        }
    }

    /**
     * Checked failure for images that no decoder could turn into a bitmap.
     */
    public static class BitmapException extends Exception {
        public BitmapException(String message) { super(message); }
    }

    /**
     * Needs outWidth and outHeight from a bounds-only decode. For 4000x3000 with a request of
     * 1000x750 the halves are 2000x1500: factor 1 passes, factor 2 passes (750 and 1000 still meet
     * the request), factor 4 gives 375 and stops, so 4 is returned for a 1000x750 result. An image
     * that already fits returns 1.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }


    public static boolean compressBitmap(Bitmap bitmap, int quality, OutputStream outputStream) {
        if (!ImageFileUtils.isBelowOreo()) {
            return bitmap.compress(Bitmap.CompressFormat.WEBP, quality, outputStream);
        } else {
            return compressWebp(bitmap, quality, outputStream);
        }
    }


    /**
     * Copies the raw pixels into a heap buffer of getByteCount bytes; stride is bytes per row, so
     * a 100x50 ARGB_8888 bitmap gives 20000 bytes and a stride of 400. Returns false only when
     * writing fails, and the stream is left open.
     */
    public static boolean compressWebp(Bitmap bitmap, int quality, OutputStream outputStream) {

        int bytes = bitmap.getByteCount();

        ByteBuffer buffer = ByteBuffer.allocate(bytes);
        bitmap.copyPixelsToBuffer(buffer);
        byte[] content = buffer.array();

        final int stride = bytes / bitmap.getHeight();

        byte[] output = WebPEncoder.encode(content,
                bitmap.getWidth(),
                bitmap.getHeight(),
                stride,
                quality);
        try {
            outputStream.write(output);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public static Bitmap decodeByteArray(byte[] image, int offset, int length) throws BitmapException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return decodeByteArray(image, offset, length, options);
    }

    /**
     * Tries the platform decoder, then WebPImage at full size, which ignores opts. On
     * OutOfMemoryError, any bitmap from the attempt is recycled and the sample size doubles,
     * giving tries at 1, 2, 4, 8 and 16; the caller's opts is left with the final value.
     */
    public static Bitmap decodeByteArray(byte[] image, int offset, int length, BitmapFactory.Options opts) throws BitmapException {

        Bitmap bitmap = null;
        boolean loaded = false;
        while (!loaded && opts.inSampleSize <= 16) {
            try {
                bitmap = BitmapFactory.decodeByteArray(image, offset, length, opts);
                if (bitmap == null) {
                    WebPImage webpImage;
                    try {
                        webpImage = WebPImage.createFromByteArray(image, new ImageDecodeOptionsBuilder().setDecodeAllFrames(true).build());
                    } catch (IllegalArgumentException e) {
                        throw new BitmapException("Error creating bitmap from byte[]");
                    }
                    try {
                        bitmap = WebPUtils.renderFirstFrame(webpImage, webpImage.getWidth(), webpImage.getHeight());
                    } finally {
                        // Disposes the native image even when rendering throws.
                        webpImage.dispose();
                    }
                }
                if (bitmap == null) {
                    // The OutOfMemoryError handler doesn't catch it, so it ends the loop.
                    throw new BitmapException("Error creating bitmap from byte[]");
                }
                loaded = true;
            } catch (OutOfMemoryError e) {
                opts.inSampleSize *= 2;
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
        // Reached only when the retry at sample size 16 also ran out of memory.
        if (!loaded) {
            throw new OutOfMemoryError("Error creating bitmap from byte[]");
        }
        return bitmap;
    }


    public static Bitmap decodeFile(File itemFile) throws BitmapException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return decodeFile(itemFile, options);
    }

    /**
     * The bounds pass returns no bitmap but fills in the dimensions. A computed sample size above
     * 16 fails the loop test in decodeFile, which then throws OutOfMemoryError without any decode
     * attempt.
     */
    public static Bitmap decodeScaledFile(File itemFile, int reqWidth, int reqHeight) throws BitmapException {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(itemFile.getAbsolutePath(), options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return decodeFile(itemFile, options);
    }

    /**
     * The MIME type is read again on every attempt. The WebP path renders at full size regardless
     * of opts, and only an IllegalArgumentException from it falls back to the platform decoder
     * with opts.
     */
    public static Bitmap decodeFile(File itemFile, BitmapFactory.Options opts) throws BitmapException {
        Bitmap bitmap = null;
        boolean loaded = false;
        while (!loaded && opts.inSampleSize <= 16) {
            try {
                FileMimeInfo mimeInfo = FileMimeInfo.fromFile(itemFile);
                if (mimeInfo.getMimeType() != null && mimeInfo.getMimeType().equalsIgnoreCase("image/webp")) {
                    try {
                        WebPImage webpImage = WebPUtils.decodeWebPFile(itemFile, new ImageDecodeOptionsBuilder().setDecodeAllFrames(true).build());
                        try {
                            bitmap = WebPUtils.renderFirstFrame(webpImage, webpImage.getWidth(), webpImage.getHeight());
                        } finally {
                            webpImage.dispose();
                        }
                    } catch (IllegalArgumentException e) {
                        // fall back to the platform decoder
                        bitmap = BitmapFactory.decodeFile(itemFile.getAbsolutePath(), opts);
                    }
                } else {
                    bitmap = BitmapFactory.decodeFile(itemFile.getAbsolutePath(), opts);
                }

                if (bitmap == null) {
                    throw new BitmapException("Error creating bitmap from byte[]");
                }
                loaded = true;
            } catch (OutOfMemoryError e) {
                opts.inSampleSize *= 2;
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
        if (!loaded) {
            throw new OutOfMemoryError("Error creating bitmap from " + itemFile.getAbsolutePath());
        }
        return bitmap;
    }

    public static Bitmap decodeResource(Resources res, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return decodeResource(res, resId, options);
    }

    /**
     * A null decode leaves the loop at once and surfaces as OutOfMemoryError, like running out of
     * memory at sample size 16.
     */
    public static Bitmap decodeResource(Resources res, int resId, BitmapFactory.Options opts) {
        Bitmap bitmap = null;
        boolean loaded = false;
        while (!loaded && opts.inSampleSize <= 16) {
            try {
                bitmap = BitmapFactory.decodeResource(res, resId, opts);
                loaded = bitmap != null;
                if (!loaded) {
                    break;
                }
            } catch (OutOfMemoryError e) {
                opts.inSampleSize *= 2;
                if (bitmap != null)
                    bitmap.recycle();
            }
        }
        if (!loaded) {
            throw new OutOfMemoryError("Error creating bitmap from Resource");
        }
        return bitmap;
    }

    /**
     * Scales to exactly reqWidth by reqHeight, then scales quality by size over output length:
     * with a limit of 100000, output of 250000 gives quality 40, and then 120000 gives 33. The
     * long arithmetic avoids int overflow. The loop stops at quality 0 even if the output still
     * exceeds size, and the returned stream holds the last attempt.
     */
    public static ByteArrayOutputStream compressToSize(Bitmap bitmap, long size, int reqWidth, int reqHeight) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);

        int quality = 100;
        compressBitmap(thumbnail, quality, outputStream);

        // lower the quality until the output fits
        while (outputStream.size() > size && quality > 0) {
            quality = (int) (quality * size / outputStream.size());
            outputStream.reset();
            BitmapTools.compressBitmap(thumbnail, quality, outputStream);
        }

        return outputStream;
    }

}
