package alpha.webp.lib;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Converts an animated GIF into an animated WebP: each frame, composited on the GIF's canvas, is
 * cropped, encoded as lossy WebP at the given quality and assembled with its GIF delay.
 */
public class Gif2WebP {

    /**
     * crop holds x, y, width and height in GIF pixels (a width or height of 0 keeps the whole
     * canvas). Frames stop once maxDurationMs is used up; the last one is cut to what is left.
     * After each frame the number of frames done is written to progressFile. Returns 1 on success.
     */
    public static int convert(String gifPath, String outWebp, int[] crop, int quality, int maxDurationMs, String progressFile) {
        try {
            byte[] data = WebPMux.readFile(gifPath);
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
                return 0;
            }
            StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider(), header, ByteBuffer.wrap(data));
            decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
            int width = decoder.getWidth(), height = decoder.getHeight();
            int x = Math.max(0, Math.min(crop[0], width - 1)), y = Math.max(0, Math.min(crop[1], height - 1));
            int cropWidth = crop[2] > 0 ? Math.min(crop[2], width - x) : width - x;
            int cropHeight = crop[3] > 0 ? Math.min(crop[3], height - y) : height - y;

            WebPMux.Image animation = new WebPMux.Image();
            animation.width = cropWidth;
            animation.height = cropHeight;
            int total = 0;
            for (int i = 0; i < decoder.getFrameCount() && (maxDurationMs <= 0 || total < maxDurationMs); i++) {
                decoder.advance();
                Bitmap frameBitmap = decoder.getNextFrame();
                if (frameBitmap == null) {
                    return 0;
                }
                Bitmap cropped = Bitmap.createBitmap(frameBitmap, x, y, cropWidth, cropHeight);
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                cropped.compress(Bitmap.CompressFormat.WEBP, quality, encoded);
                if (cropped != frameBitmap) {
                    cropped.recycle();
                }
                WebPMux.Frame frame = WebPMux.Image.parse(encoded.toByteArray()).frames.get(0);
                frame.duration = decoder.getDelay(i);
                if (maxDurationMs > 0) {
                    frame.duration = Math.min(frame.duration, maxDurationMs - total);
                }
                frame.blend = false;
                total += frame.duration;
                animation.frames.add(frame);
                WebPMux.writeFile(progressFile, String.valueOf(animation.frames.size()).getBytes(StandardCharsets.US_ASCII));
            }
            decoder.clear();
            WebPMux.writeFile(outWebp, animation.toAnimatedWebP());
            return 1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    private static class BitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] array) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
