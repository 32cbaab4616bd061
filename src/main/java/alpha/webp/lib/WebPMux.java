/*
 * Reads a WebP file into an Image of Frames, edits frame fields, and writes the frames back as
 * ANMF chunks in a new animated file. parse and toAnimatedWebP are the two ends of every public
 * edit. A still file parses into one frame, so still and animated input take the same path. Each
 * frame is decoded with BitmapFactory by wrapping its chunks as a still file, and composite
 * replays the frames on a canvas for PNG export.
 */
package alpha.webp.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The WebP container operations the sticker pipeline needs: assembling an animated WebP from still
 * frame files, writing every frame of an animation out as PNG, and rewriting frame durations.
 * Frames keep their VP8/VP8L bitstreams (and ALPH chunks) as they are; only the RIFF chunks around
 * them are rewritten. Each file operation returns 1 on success and 0 on failure.
 */
public class WebPMux {

    public interface FileProcessor {
        boolean process(String in, String out);
    }

    /** One frame of a WebP file: its place on the canvas, timing and image chunks (ALPH, VP8, VP8L). */
    public static class Frame {
        /**
         * The file stores x and y halved, so an odd offset loses its low bit when written: x=5 is
         * written as 2 and reads back as 4.
         */
        public int x, y, width, height, duration;
        /**
         * blend false clears the frame's rectangle before drawing it; disposeToBackground clears
         * it before the next frame is drawn.
         */
        public boolean blend = true, disposeToBackground;
        /**
         * Raw chunks with their headers and padding (optional ALPH, then VP8 or VP8L), without any
         * RIFF header.
         */
        public byte[] data;

        /** A still WebP file holding this frame alone, for BitmapFactory. */
        public byte[] toStillWebP() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Per the WebP container format, an ALPH chunk needs a VP8X chunk with the alpha flag
            // (0x10) before it. Its canvas size is stored minus one. VP8 or VP8L alone needs no
            // header chunk.
            if (hasChunk(data, "ALPH")) {
                byte[] vp8x = new byte[10];
                vp8x[0] = 0x10;
                put24(vp8x, 4, width - 1);
                put24(vp8x, 7, height - 1);
                writeChunk(out, "VP8X", vp8x);
            }
            out.write(data, 0, data.length);
            return riff(out.toByteArray());
        }

        public Bitmap decode() {
            byte[] still = toStillWebP();
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            opts.inMutable = true;
            // Returns null when BitmapFactory cannot decode the frame; composite turns that into
            // an IOException.
            return BitmapFactory.decodeByteArray(still, 0, still.length, opts);
        }
    }

    /** A parsed WebP file, still or animated. */
    public static class Image {
        /**
         * loopCount is written as 16 bits, where 0 means loop forever in the format;
         * backgroundColor is kept as read and is not used by composite.
         */
        public int width, height, loopCount, backgroundColor;
        public final List<Frame> frames = new ArrayList<>();

        public static Image parse(byte[] bytes) {
            // Needs at least the 12-byte RIFF/WEBP header plus one 8-byte chunk header.
            if (bytes == null || bytes.length < 20 || !"RIFF".equals(fourCC(bytes, 0)) || !"WEBP".equals(fourCC(bytes, 8))) {
                throw new IllegalArgumentException("Not a WebP file");
            }
            Image image = new Image();
            // The RIFF size counts from byte 8, so the walk stops at the declared end or the array
            // end, whichever comes first; trailing bytes are ignored.
            int end = Math.min(bytes.length, 8 + get32(bytes, 4));
            ByteArrayOutputStream still = new ByteArrayOutputStream();
            boolean extended = false;
            for (int pos = 12; pos + 8 <= end; ) {
                String id = fourCC(bytes, pos);
                int size = get32(bytes, pos + 4);
                int body = pos + 8;
                // The size is read as a signed int, so values of 2^31 and above turn negative and
                // are rejected here.
                if (size < 0 || body + size > end) {
                    throw new IllegalArgumentException("Truncated WebP chunk " + id);
                }
                // Chunk bodies are padded to an even length: size 7 moves on 8 bytes past the body
                // start.
                int next = body + size + (size & 1);
                switch (id) {
                    case "VP8X":
                        extended = true;
                        image.width = get24(bytes, body + 4) + 1;
                        image.height = get24(bytes, body + 7) + 1;
                        break;
                    case "ANIM":
                        image.backgroundColor = get32(bytes, body);
                        image.loopCount = get16(bytes, body + 4);
                        break;
                    case "ANMF": {
                        Frame frame = new Frame();
                        // ANMF stores offsets halved and sizes minus one, so a stored width of 99
                        // gives 100 pixels.
                        frame.x = get24(bytes, body) * 2;
                        frame.y = get24(bytes, body + 3) * 2;
                        frame.width = get24(bytes, body + 6) + 1;
                        frame.height = get24(bytes, body + 9) + 1;
                        frame.duration = get24(bytes, body + 12);
                        // Flag value 2 means do not blend and value 1 means dispose to background.
                        int flags = bytes[body + 15];
                        frame.blend = (flags & 2) == 0;
                        frame.disposeToBackground = (flags & 1) != 0;
                        // Only the ALPH, VP8 and VP8L sub-chunks of the frame are kept.
                        frame.data = imageChunks(bytes, body + 16, body + size);
                        image.frames.add(frame);
                        break;
                    }
                    case "ALPH":
                    case "VP8 ":
                    case "VP8L":
                        // Top-level image chunks are collected with their headers so a still file
                        // can become one frame; the min covers a missing final pad byte.
                        still.write(bytes, pos, Math.min(next, end) - pos);
                        break;
                    default:
                        break;
                }
                pos = next;
            }
            // Top-level image chunks are used only when no ANMF chunk was found.
            if (image.frames.isEmpty()) {
                if (still.size() == 0) {
                    throw new IllegalArgumentException("WebP file without image data");
                }
                Frame frame = new Frame();
                frame.data = still.toByteArray();
                int[] size = bitstreamSize(frame.data);
                frame.width = size[0];
                frame.height = size[1];
                // With a VP8X chunk the canvas size comes from it; otherwise the canvas takes the
                // bitstream size.
                if (!extended) {
                    image.width = frame.width;
                    image.height = frame.height;
                }
                image.frames.add(frame);
            }
            return image;
        }

        public byte[] toAnimatedWebP() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] vp8x = new byte[10];
            // The animation (0x02) and alpha (0x10) flags are set whatever the frames contain.
            vp8x[0] = 0x02 | 0x10;
            put24(vp8x, 4, width - 1);
            put24(vp8x, 7, height - 1);
            writeChunk(out, "VP8X", vp8x);
            byte[] anim = new byte[6];
            put32(anim, 0, backgroundColor);
            // Little-endian 16 bits, so loop counts above 65535 lose their high bits.
            anim[4] = (byte) loopCount;
            anim[5] = (byte) (loopCount >> 8);
            writeChunk(out, "ANIM", anim);
            for (Frame frame : frames) {
                byte[] anmf = new byte[16 + frame.data.length];
                // Halved as the format requires; odd offsets round down.
                put24(anmf, 0, frame.x / 2);
                put24(anmf, 3, frame.y / 2);
                put24(anmf, 6, frame.width - 1);
                put24(anmf, 9, frame.height - 1);
                // 24 bits, so durations above 16777215 ms lose their high bits.
                put24(anmf, 12, frame.duration);
                anmf[15] = (byte) ((frame.blend ? 0 : 2) | (frame.disposeToBackground ? 1 : 0));
                System.arraycopy(frame.data, 0, anmf, 16, frame.data.length);
                writeChunk(out, "ANMF", anmf);
            }
            return riff(out.toByteArray());
        }

        /**
         * Draws the frames in order onto a canvas-sized bitmap and hands each state to the
         * callback, honouring each frame's blending and the previous frame's disposal.
         */
        public void composite(FrameCallback callback) throws IOException {
            // Starts fully transparent; a zero width or height makes createBitmap throw, which the
            // callers turn into 0.
            Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBitmap);
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            Frame previous = null;
            try {
                for (int i = 0; i < frames.size(); i++) {
                    Frame frame = frames.get(i);
                    // The previous frame's disposal runs before this frame is drawn and clears
                    // only that frame's rectangle.
                    if (previous != null && previous.disposeToBackground) {
                        canvas.drawRect(previous.x, previous.y, previous.x + previous.width, previous.y + previous.height, clear);
                    }
                    Bitmap bitmap = frame.decode();
                    if (bitmap == null) {
                        throw new IOException("Cannot decode frame " + i);
                    }
                    // Non-blending frames replace their rectangle, transparent pixels included,
                    // instead of being drawn over it.
                    if (!frame.blend) {
                        canvas.drawRect(frame.x, frame.y, frame.x + frame.width, frame.y + frame.height, clear);
                    }
                    canvas.drawBitmap(bitmap, frame.x, frame.y, null);
                    bitmap.recycle();
                    // Each call gets the same mutable bitmap, valid only during the call, because
                    // it is recycled when the loop ends or throws.
                    callback.onFrame(i, canvasBitmap);
                    previous = frame;
                }
            } finally {
                canvasBitmap.recycle();
            }
        }
    }

    public interface FrameCallback {
        void onFrame(int index, Bitmap canvas) throws IOException;
    }

    /** Writes each frame, composited on the full canvas, as a PNG to outPngs[i]. */
    public static int frame2PngArray(String webp, String[] outPngs) {
        try {
            Image image = Image.parse(readFile(webp));
            image.composite((index, canvas) -> {
                // Frames beyond outPngs are still composited but not written, so a short array
                // receives only the first frames.
                if (index < outPngs.length) {
                    try (OutputStream out = new FileOutputStream(outPngs[index])) {
                        canvas.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            });
            return 1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** Sets the duration of one frame (0-based index). */
    public static int changeDurationFrame(String in, String out, int frame, int duration) {
        // A one-frame range: frame 2 becomes start 2, end 3.
        return changeDurationRangeFrame(in, out, frame, frame + 1, duration);
    }

    /** Sets the duration of frames from start (inclusive) to end (exclusive). */
    public static int changeDurationRangeFrame(String in, String out, int start, int end, int duration) {
        try {
            Image image = Image.parse(readFile(in));
            // Rejects empty or out-of-range ranges and negative durations; with 3 frames, start 1
            // and end 3 change frames 1 and 2.
            if (start < 0 || start >= end || end > image.frames.size() || duration < 0) {
                return 0;
            }
            for (int i = start; i < end; i++) {
                image.frames.get(i).duration = duration;
            }
            // The input is fully read before writing, so in and out may name the same file. The
            // output is animated even for a still input.
            writeFile(out, image.toAnimatedWebP());
            return 1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static int changeDurationAllFrames(String in, String out, int duration) {
        try {
            Image image = Image.parse(readFile(in));
            // Parses here only to count the frames; the range call reads and parses the file
            // again.
            return changeDurationRangeFrame(in, out, 0, image.frames.size(), duration);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Assembles still WebP frame files (as Bitmap.compress writes them) into one animated WebP,
     * each frame at the canvas origin; the canvas takes the largest frame size.
     */
    public static int assembleWebP(String[] paths, int[] durations, int loopCount, String out) {
        try {
            // Durations beyond paths.length are ignored.
            if (paths.length == 0 || durations.length < paths.length) {
                return 0;
            }
            Image animation = new Image();
            animation.loopCount = loopCount;
            for (int i = 0; i < paths.length; i++) {
                // Only the first frame of each file is used, so an animated input gives its first
                // frame alone.
                Frame frame = Image.parse(readFile(paths[i])).frames.get(0);
                frame.x = 0;
                frame.y = 0;
                frame.duration = durations[i];
                frame.blend = false;
                frame.disposeToBackground = false;
                // The canvas takes the largest width and the largest height separately: 512x256
                // and 256x512 frames give 512x512.
                animation.width = Math.max(animation.width, frame.width);
                animation.height = Math.max(animation.height, frame.height);
                animation.frames.add(frame);
            }
            writeFile(out, animation.toAnimatedWebP());
            return 1;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return 0;
        }
    }

    static byte[] readFile(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream reports its end (-1).
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    static void writeFile(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    private static byte[] imageChunks(byte[] bytes, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int pos = start; pos + 8 <= end; ) {
            String id = fourCC(bytes, pos);
            int size = get32(bytes, pos + 4);
            // Clamped to the ANMF body end, so a large sub-chunk size cannot walk into the next
            // top-level chunk.
            int next = Math.min(end, pos + 8 + size + (size & 1));
            if ("ALPH".equals(id) || "VP8 ".equals(id) || "VP8L".equals(id)) {
                out.write(bytes, pos, next - pos);
            }
            pos = next;
        }
        return out.toByteArray();
    }

    private static boolean hasChunk(byte[] chunks, String wanted) {
        // Walks chunk headers from the start and stops when fewer than 8 bytes remain.
        for (int pos = 0; pos + 8 <= chunks.length; ) {
            if (wanted.equals(fourCC(chunks, pos))) {
                return true;
            }
            int size = get32(chunks, pos + 4);
            pos += 8 + size + (size & 1);
        }
        return false;
    }

    /** Width and height from the VP8 or VP8L bitstream header. */
    private static int[] bitstreamSize(byte[] chunks) {
        // Returns the size from the first VP8 or VP8L chunk found.
        for (int pos = 0; pos + 8 <= chunks.length; ) {
            String id = fourCC(chunks, pos);
            int size = get32(chunks, pos + 4);
            int body = pos + 8;
            if ("VP8 ".equals(id)) {
                // The VP8 key frame header has a 3-byte frame tag and a 3-byte start code, then
                // 14-bit width and height; the top two bits hold scaling and are masked off.
                return new int[]{get16(chunks, body + 6) & 0x3fff, get16(chunks, body + 8) & 0x3fff};
            }
            if ("VP8L".equals(id)) {
                // After the VP8L signature byte, 14 bits of width minus one and 14 bits of height
                // minus one follow, little-endian.
                int bits = get32(chunks, body + 1);
                return new int[]{(bits & 0x3fff) + 1, ((bits >> 14) & 0x3fff) + 1};
            }
            pos = body + size + (size & 1);
        }
        throw new IllegalArgumentException("WebP frame without bitstream");
    }

    private static byte[] riff(byte[] chunks) {
        byte[] file = new byte[12 + chunks.length];
        file[0] = 'R'; file[1] = 'I'; file[2] = 'F'; file[3] = 'F';
        // The RIFF size covers the WEBP tag and the chunks, not the first 8 bytes.
        put32(file, 4, 4 + chunks.length);
        file[8] = 'W'; file[9] = 'E'; file[10] = 'B'; file[11] = 'P';
        System.arraycopy(chunks, 0, file, 12, chunks.length);
        return file;
    }

    private static void writeChunk(ByteArrayOutputStream out, String id, byte[] body) {
        byte[] header = new byte[8];
        for (int i = 0; i < 4; i++) header[i] = (byte) id.charAt(i);
        put32(header, 4, body.length);
        out.write(header, 0, 8);
        out.write(body, 0, body.length);
        // The pad byte keeps the next chunk on an even offset and is not counted in the size
        // field.
        if ((body.length & 1) != 0) out.write(0);
    }

    private static String fourCC(byte[] b, int pos) {
        // ISO-8859-1 maps each byte to one char, so any four bytes give a four-character id to
        // compare.
        return new String(b, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private static int get16(byte[] b, int pos) {
        // Little-endian, as all WebP and RIFF integers are.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
    }

    private static int get24(byte[] b, int pos) {
        return get16(b, pos) | (b[pos + 2] & 0xff) << 16;
    }

    private static int get32(byte[] b, int pos) {
        return get24(b, pos) | (b[pos + 3] & 0xff) << 24;
    }

    private static void put24(byte[] b, int pos, int v) {
        b[pos] = (byte) v;
        b[pos + 1] = (byte) (v >> 8);
        b[pos + 2] = (byte) (v >> 16);
    }

    private static void put32(byte[] b, int pos, int v) {
        put24(b, pos, v);
        b[pos + 3] = (byte) (v >> 24);
    }
}
