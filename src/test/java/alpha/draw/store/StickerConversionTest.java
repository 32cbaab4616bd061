/*
 * Builds input files in the test: GIFs with javax.imageio, animated WebPs from stills through
 * WebPMux, and an MP4 with JCodec. They run through convertGif, convertWebp and
 * createVideoSticker, and assertSticker checks each StickerPayload. It checks ConversionLimits
 * size and duration, 512x512 frames, and first and last colours, and returns the frame durations
 * read straight from the ANMF chunks. A file that is not a GIF must throw StickerException.
 */
package alpha.draw.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alpha.webp.lib.WebPMux;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GIF, animated WebP and video files converted into animated WebP stickers within WhatsApp's limits. */
@RunWith(RobolectricTestRunner.class)
public class StickerConversionTest {
    /**
     * Frame i takes COLORS[i % 6], so expected colours follow this order, e.g. six frames end on
     * CYAN and three on BLUE.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA, Color.CYAN};
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppExecutors store = AppExecutors.getInstance();

    /** A 64x64 GIF, one colour a frame (only its bottom right quarter, on background, if one is given), each shown delayMs. */
    private File gif(int frames, int delayMs, Integer background) throws Exception {
        // Every call overwrites the same in.gif in the cache directory.
        File file = new File(context.getCacheDir(), "in.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                // With a background, only pixels with x and y both at least 32 take the frame
                // colour; without one, the whole frame does.
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, background == null || (x >= 32 && y >= 32) ? COLORS[i % COLORS.length] : background);
                ImageWriteParam param = writer.getDefaultWriteParam();
                IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
                String format = metadata.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                // GIF delays count hundredths of a second, so 100 ms becomes 10. Integer division
                // drops any remainder below 10 ms.
                control.setAttribute("delayTime", String.valueOf(delayMs / 10));
                // Disposal "none" leaves each frame in place under the next.
                control.setAttribute("disposalMethod", "none");
                metadata.setFromTree(format, root);
                writer.writeToSequence(new IIOImage(image, null, metadata), param);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    /** The ANMF durations of an animated WebP file, in order. */
    private static List<Integer> frameDurations(byte[] webp) {
        // An animated WebP starts with "RIFF", a 4-byte size and "WEBP", so chunks begin at offset
        // 12.
        assertEquals("RIFF", new String(webp, 0, 4, StandardCharsets.ISO_8859_1));
        assertEquals("WEBP", new String(webp, 8, 4, StandardCharsets.ISO_8859_1));
        List<Integer> durations = new ArrayList<>();
        for (int pos = 12; pos + 8 <= webp.length; ) {
            // Each chunk has a 4-byte tag, then a 4-byte little-endian payload size.
            int size = (webp[pos + 4] & 255) | (webp[pos + 5] & 255) << 8 | (webp[pos + 6] & 255) << 16 | (webp[pos + 7] & 255) << 24;
            if ("ANMF".equals(new String(webp, pos, 4, StandardCharsets.ISO_8859_1))) {
                // The ANMF payload holds X, Y, width and height in 3 bytes each, so its 24-bit
                // duration starts 12 bytes into the payload, at pos + 20.
                durations.add((webp[pos + 20] & 255) | (webp[pos + 21] & 255) << 8 | (webp[pos + 22] & 255) << 16);
            }
            // Payloads are padded to even length: a 13-byte payload advances 8 + 13 + 1 = 22
            // bytes.
            pos += 8 + size + (size & 1);
        }
        return durations;
    }

    private static int sum(List<Integer> values) {
        int total = 0;
        for (int value : values) total += value;
        return total;
    }

    /**
     * The centre pixel may differ by under 40 per channel, allowing for lossy encoding. The hex
     * value becomes the failure message.
     */
    private static void assertColor(int color, Bitmap frame) {
        assertEquals(512, frame.getWidth());
        assertEquals(512, frame.getHeight());
        int pixel = frame.getPixel(256, 256);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 40
                && Math.abs(Color.green(pixel) - Color.green(color)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40);
    }

    /** A 512x512 sticker within WhatsApp's size and duration limits, showing first and then last. */
    private static List<Integer> assertSticker(StickerPayload payload, int first, int last) {
        // BitmapFactory decodes the file's first frame, while the last frame is decoded on its own
        // through WebPMux.
        assertTrue(payload.data.length <= ConversionLimits.maxSizeKb * 1024);
        List<Integer> durations = frameDurations(payload.data);
        assertTrue(sum(durations) <= ConversionLimits.maxDuration);
        assertColor(first, BitmapFactory.decodeByteArray(payload.data, 0, payload.data.length));
        List<WebPMux.Frame> frames = WebPMux.Image.parse(payload.data).frames;
        assertColor(last, frames.get(frames.size() - 1).decode());
        return durations;
    }

    @Test
    public void gifBecomesAnimatedSticker() throws Exception {
        // Crop (0,0) size 64x64 in a 64x64 reference space, output 512x512, with no progress
        // callback.
        StickerPayload payload = store.convertGif(context, gif(6, 100, null).getAbsolutePath(),
                new AppExecutors.ConversionParams(0, 0, 64, 64, 64, 64, 512, 512, 512, 512), null);

        List<Integer> durations = assertSticker(payload, Color.RED, Color.CYAN);
        assertEquals(6, durations.size());
        // Six frames of 100 ms give 600 ms, and all six are kept.
        assertEquals(600, sum(durations));
        assertEquals(6, payload.items.size());
    }

    @Test
    public void gifLongerThanTheLimitIsCutToIt() throws Exception {
        // Four 4000 ms frames make 16000 ms, above the limit. The output has three frames ending
        // on BLUE and sums to exactly maxDuration.
        StickerPayload payload = store.convertGif(context, gif(4, 4000, null).getAbsolutePath(),
                new AppExecutors.ConversionParams(0, 0, 64, 64, 64, 64, 512, 512, 512, 512), null);

        List<Integer> durations = assertSticker(payload, Color.RED, Color.BLUE);
        assertEquals(ConversionLimits.maxDuration, sum(durations));
        assertEquals(3, durations.size());
    }

    @Test
    public void gifCropKeepsOnlyTheCroppedPart() throws Exception {
        // the bottom right quarter of a 64x64 GIF, given in a 128x128 reference space
        StickerPayload payload = store.convertGif(context, gif(2, 100, Color.BLACK).getAbsolutePath(),
                new AppExecutors.ConversionParams(64, 64, 64, 64, 128, 128, 512, 512, 512, 512), null);

        assertSticker(payload, Color.RED, Color.GREEN);
    }

    @Test
    public void animatedWebPBecomesSticker() throws Exception {
        String[] frames = new String[3];
        for (int i = 0; i < frames.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            frames[i] = new File(context.getCacheDir(), "frame" + i + ".webp").getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(frames[i])) {
                // Each still is written with BitmapTools at quality 90, so colours are checked
                // within assertColor's tolerance.
                BitmapTools.compressBitmap(bitmap, 90, out);
            }
        }
        File input = new File(context.getCacheDir(), "in.webp");
        // Durations 200, 300 and 400 ms sum to 900, and the conversion must keep all three frames.
        assertEquals(1, WebPMux.assembleWebP(frames, new int[]{200, 300, 400}, 0, input.getAbsolutePath()));

        StickerPayload payload = store.convertWebp(context, input.getAbsolutePath(),
                new AppExecutors.ConversionParams(0, 0, 256, 256, 256, 256, 512, 512, 512, 512), null);

        List<Integer> durations = assertSticker(payload, Color.RED, Color.BLUE);
        assertEquals(3, durations.size());
        assertEquals(900, sum(durations));
    }

    @Test
    public void videoBecomesSticker() throws Exception {
        File video = new File(context.getCacheDir(), "in.mp4");
        // 10 frames at 10 frames per second give a one-second video.
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(video, 10);
        for (int i = 0; i < 10; i++) {
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            // i / 4 colours frames 0–3 RED, 4–7 GREEN and 8–9 BLUE.
            int color = COLORS[i / 4];
            for (int p = 0; p < rgb.length; p += 3) {
                // JCodec's RGB plane holds signed bytes offset by 128, hence the subtraction.
                rgb[p] = (byte) (Color.red(color) - 128);
                rgb[p + 1] = (byte) (Color.green(color) - 128);
                rgb[p + 2] = (byte) (Color.blue(color) - 128);
            }
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();

        // frames from 0 ms, one each 100 ms, 10 of them
        StickerPayload payload = store.createVideoSticker(context, video.getAbsolutePath(),
                new AppExecutors.ConversionParams(0, 0, 64, 64, 64, 64, 512, 512, 512, 512, 0, 0, 0, 100, 10, 0), null);

        List<Integer> durations = assertSticker(payload, Color.RED, Color.BLUE);
        // repeated frames are merged into the one before: three colours, 1000 ms
        assertEquals(1000, sum(durations));
        assertEquals(3, durations.size());
    }

    @Test
    public void fileThatIsNoGifIsRefused() throws Exception {
        File file = new File(context.getCacheDir(), "bad.gif");
        // Plain ASCII text fails as a GIF. Only StickerException is caught, so any other
        // exception, or none, fails the test.
        Files.write(file.toPath(), "not a gif".getBytes(StandardCharsets.US_ASCII));
        try {
            store.convertGif(context, file.getAbsolutePath(), new AppExecutors.ConversionParams(0, 0, 64, 64, 64, 64, 512, 512, 512, 512), null);
            fail();
        } catch (AppExecutors.StickerException expected) {
        }
    }
}
