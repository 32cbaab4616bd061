/*
 * Decodes WebP images from bytes, files, URLs and raw resources, checks whether bytes form a WebP,
 * fingerprints an image, and renders its first frame into a bitmap. computeChecksum packs frame
 * metadata and the pixels of two sampled frames into a byte stream and hashes it, so identical
 * animations give the same string. drawFirstFrame scales a first frame that covers only part of
 * the canvas to the target bitmap's size.
 */
package alpha.draw.store;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Base64;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.common.internal.ByteStreams;

public abstract class WebPUtils {

    private static boolean hasImageBounds(byte[] imageData) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only the header is parsed and no pixels are allocated; outWidth and outHeight stay at -1
        // when the data cannot be decoded.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(imageData, 0, imageData.length, opts);

        return opts.outWidth > 0 && opts.outHeight > 0;
    }

    public static WebPImage decodeWebP(byte[] imageData) {
        return WebPImage.createFromByteArray(imageData, null);
    }

    public static WebPImage decodeWebPWithOptions(byte[] imageData, ImageDecodeOptions decodeOptions) {
        return WebPImage.createFromByteArray(imageData, decodeOptions);
    }

    /**
     * Returns null when the file cannot be read; exceptions from decoding itself are not caught.
     */
    public static WebPImage decodeWebPFile(File file, ImageDecodeOptions decodeOptions) {
        WebPImage webp = null;
        try (FileInputStream fis = new FileInputStream(file)) {
            webp = WebPImage.createFromByteArray(ByteStreams.toByteArray(fis), decodeOptions);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return webp;
    }

    /**
     * Any failure, including MalformedURLException and IOException, is rethrown unchecked, so the
     * method declares nothing; the input stream is closed by try-with-resources.
     */
    public static WebPImage decodeWebPUrl(String urlString) {
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.setDoInput(true);
            urlConnection.connect();
            try (InputStream inputStream = urlConnection.getInputStream()) {
                return decodeWebP(ByteStreams.toByteArray(inputStream));
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public static byte[] readRawResourceBytes(Resources resources, int resourceId) {
        byte[] imageData = null;
        try (InputStream inputStream = resources.openRawResource(resourceId)) {
            imageData = ByteStreams.toByteArray(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageData;
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so counts, durations and sizes
     * enter the hash modulo 256; for example, a 300 ms duration writes 44.
     */
    public static String computeChecksum(WebPImage webpImage) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {

            // Write frame count, frame durations and loop count
            outputStream.write(webpImage.getFrameCount());
            int[] frameDurations = webpImage.getFrameDurations();
            for (int duration : frameDurations) {
                outputStream.write(duration);
            }
            outputStream.write(webpImage.getLoopCount());

            // Write WebPFrames
            WebPFrame frame = null;
            Bitmap frameBmp = null;
            ByteBuffer frameImgBuffer = null;
            for (int i = 0; i < webpImage.getFrameCount(); i++) {

                // Pixels come only from frame 0 and frame count / 2 (integer division): 5 frames
                // sample 0 and 2, while 1 frame samples only 0, because both tests then pick index
                // 0.
                if (i == 0 || i == Math.floor(webpImage.getFrameCount() / 2)) {
                    try {
                        frame = webpImage.getFrame(i);
                        frameBmp = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
                        frame.renderFrame(frame.getWidth(), frame.getHeight(), frameBmp);
                        frameImgBuffer = ByteBuffer.allocate(frameBmp.getByteCount());
                        frameBmp.copyPixelsToBuffer(frameImgBuffer);

                        byte[] frameImgBytes = frameImgBuffer.array();
                        outputStream.write(frameImgBytes, 0, frameImgBytes.length);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } finally {
                        if (frameBmp != null && !frameBmp.isRecycled()) frameBmp.recycle();
                        if (frameImgBuffer != null) frameImgBuffer.clear();
                        if (frame != null) {
                            frame.dispose();
                            // Resetting to null stops a later finally from disposing this frame
                            // again if getFrame throws before reassigning it.
                            frame = null;
                        }
                    }
                }

                // Layout metadata is written for every frame, sampled or not.
                AnimatedDrawableFrameInfo frameInfo = webpImage.getFrameInfo(i);
                outputStream.write(frameInfo.height);
                outputStream.write(frameInfo.width);
                outputStream.write(frameInfo.xOffset);
                outputStream.write(frameInfo.yOffset);
                // Ordinals depend on the enum declaration order, so reordering those enums changes
                // every checksum.
                outputStream.write(frameInfo.blendOperation.ordinal());
                outputStream.write(frameInfo.disposalMethod.ordinal());
            }

            byte[] checksumBytes;
            try {
                // MD5 is a required MessageDigest algorithm on Java platforms; the final fallback
                // returns a random 30-character string that will not match any other result.
                checksumBytes = MessageDigest.getInstance("MD5").digest(outputStream.toByteArray());
            } catch (NoSuchAlgorithmException e) {
                try {
                    checksumBytes = MessageDigest.getInstance("MD2").digest(outputStream.toByteArray());
                } catch (NoSuchAlgorithmException e2) {
                    return ImageFileUtils.randomAlphanumeric(30);
                }
            }
            // Base64.DEFAULT appends a newline, so a 16-byte MD5 digest becomes 24 characters
            // followed by "\n".
            return Base64.encodeToString(checksumBytes, Base64.DEFAULT);

        } finally {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Bitmap renderFirstFrame(WebPImage webpImage, int frameWidth, int frameHeight) {
        // The caller owns the returned bitmap and must recycle it.
        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        drawFirstFrame(webpImage, result);
        return result;
    }

    private static boolean isWebPHeader(byte[] header) {
        // Bytes 0–3 must be "RIFF" and 8–11 "WEBP"; bytes 4–7 hold the chunk size and are not
        // checked. Input shorter than 12 bytes is rejected.
        byte[] webPHeader = new byte[12];
        int bytesRead;
        try (ByteArrayInputStream bais = new ByteArrayInputStream(header)) {
            bytesRead = bais.read(webPHeader);
            if (bytesRead < 12) return false;

            boolean startsWithRiff = (webPHeader[0] & 0xFF) == 'R'
                    && (webPHeader[1] & 0xFF) == 'I'
                    && (webPHeader[2] & 0xFF) == 'F'
                    && (webPHeader[3] & 0xFF) == 'F';

            boolean endsWithWebP = (webPHeader[8] & 0xFF) == 'W'
                    && (webPHeader[9] & 0xFF) == 'E'
                    && (webPHeader[10] & 0xFF) == 'B'
                    && (webPHeader[11] & 0xFF) == 'P';

            return startsWithRiff && endsWithWebP;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * False for null, a wrong header, or data the platform decoder cannot size.
     */
    public static boolean isValidWebP(byte[] bytes) {
        if (bytes == null) return false;
        if (!isWebPHeader(bytes)) return false;

        return hasImageBounds(bytes);
    }

    public static void drawFirstFrame(WebPImage webpImage, Bitmap bmp) {
        WebPFrame frame = webpImage.getFrame(0);
        // Only a frame of the full image size with x and y offsets both zero is rendered straight into
        // bmp.
        final boolean canDraw = frame.getWidth() == webpImage.getWidth()
                && frame.getHeight() == webpImage.getHeight()
                && frame.getXOffset() == 0
                && frame.getYOffset() == 0;
        if (canDraw) {
            // Rendered at bmp's own size, so the frame is scaled to fit bmp.
            frame.renderFrame(bmp.getWidth(), bmp.getHeight(), bmp);
        } else {
            Canvas tempBmpCanvas = new Canvas(bmp);

            // Example: a 512×512 image with a 256×128 frame at offset (64, 32), drawn into a
            // 128×128 bitmap, gives a 64×32 frame placed at (16, 8).
            int drawWidth = frame.getWidth() * bmp.getWidth() / webpImage.getWidth();
            int drawHeight = frame.getHeight() * bmp.getHeight() / webpImage.getHeight();
            int drawLeft = frame.getXOffset() * bmp.getWidth() / webpImage.getWidth();
            int drawTop = frame.getYOffset() * bmp.getHeight() / webpImage.getHeight();

            Bitmap tempFrameBitmap = Bitmap.createBitmap(drawWidth, drawHeight, Bitmap.Config.ARGB_8888);
            frame.renderFrame(tempFrameBitmap.getWidth(), tempFrameBitmap.getHeight(), tempFrameBitmap);

            // Clearing first stops earlier contents of bmp from showing around a frame that covers
            // only part of the canvas.
            tempBmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            tempBmpCanvas.drawBitmap(tempFrameBitmap, drawLeft, drawTop, null);

            tempFrameBitmap.recycle();
        }
        // The frame is disposed on both paths; webpImage itself stays with the caller.
        frame.dispose();
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
