// Stand-in for FFmpegMediaMetadataRetriever (wseemann; FFmpeg JNI, not served here). Hands the work to
// jcodec (org.jcodec:jcodec, pure Java): reads an H.264 MP4's size, duration and rotation and decodes
// its frames into Bitmaps.
package wseemann.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

/**
 * Opens a local file with jcodec, or first copies a content Uri into a temporary file in the cache
 * directory, and holds the channel, grabber and track metadata until release closes them and
 * deletes that copy. Unlike the FFmpeg library, which also opens network URLs, a path here must
 * name a readable local file; any decode failure, or a frame request before setDataSource, prints
 * the stack trace and returns null.
 */
public class FFmpegMediaMetadataRetriever {
    private FileChannelWrapper channel;
    private FrameGrab grab;
    private DemuxerTrackMeta meta;
    private File tempFile;

    public FFmpegMediaMetadataRetriever() {
    }

    public void setDataSource(String path) throws IllegalArgumentException {
        try {
            channel = NIOUtils.readableChannel(new File(path));
            grab = FrameGrab.createFrameGrab(channel);
            meta = grab.getVideoTrack().getMeta();
        } catch (Exception e) {
            release();
            throw new IllegalArgumentException("Cannot read video " + path + ": " + e);
        }
    }

    public void setDataSource(Context context, Uri uri) throws IllegalArgumentException {
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            setDataSource(uri.getPath());
            return;
        }
        try {
            tempFile = File.createTempFile("video", ".mp4", context.getCacheDir());
            try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            release();
            throw new IllegalArgumentException("Cannot read video " + uri + ": " + e);
        }
        setDataSource(tempFile.getAbsolutePath());
    }

    /** Knows "video_width", "video_height", "duration" (ms) and "rotate" (degrees); null for others. */
    public String extractMetadata(String key) {
        if (meta == null) {
            return null;
        }
        switch (key) {
            case "video_width":
                return meta.getVideoCodecMeta() == null ? null : String.valueOf(meta.getVideoCodecMeta().getSize().getWidth());
            case "video_height":
                return meta.getVideoCodecMeta() == null ? null : String.valueOf(meta.getVideoCodecMeta().getSize().getHeight());
            case "duration":
                return String.valueOf(Math.round(meta.getTotalDuration() * 1000));
            case "rotate":
                DemuxerTrackMeta.Orientation orientation = meta.getOrientation();
                return orientation == null ? "0" : orientation.name().substring(2);
            default:
                return null;
        }
    }

    public Bitmap getFrameAtTime() {
        return getFrameAtTime(0, 0);
    }

    /** The frame shown at timeUs (microseconds); null when there is none. The option is not used. */
    public Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            grab.seekToSecondPrecise(timeUs / 1000000.0);
            Picture picture = grab.getNativeFrame();
            return picture == null ? null : toBitmap(picture);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null || (frame.getWidth() == width && frame.getHeight() == height)) {
            return frame;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        frame.recycle();
        return scaled;
    }

    public void release() {
        NIOUtils.closeQuietly(channel);
        channel = null;
        grab = null;
        meta = null;
        if (tempFile != null) {
            tempFile.delete();
            tempFile = null;
        }
    }

    private static Bitmap toBitmap(Picture picture) {
        Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
        org.jcodec.scale.ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
        Rect crop = picture.getCrop();
        int left = crop == null ? 0 : crop.getX(), top = crop == null ? 0 : crop.getY();
        int width = picture.getCroppedWidth(), height = picture.getCroppedHeight();
        byte[] data = rgb.getPlaneData(0);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = ((top + y) * rgb.getWidth() + left + x) * 3;
                pixels[y * width + x] = 0xff000000 | (data[i] + 128) << 16 | (data[i + 1] + 128) << 8 | (data[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
