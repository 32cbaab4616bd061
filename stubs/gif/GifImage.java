// Stand-in for the native GIF decoder the app imports as gif.GifImage (the libgif JNI of an animated-GIF
// library, which can't load on the JVM). Reads the GIF with Glide's pure-Java gifdecoder
// (com.github.bumptech.glide:gifdecoder), which serves frame count and frame delays.
package gif;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class GifImage {
    private final StandardGifDecoder decoder;

    private GifImage(StandardGifDecoder decoder) {
        this.decoder = decoder;
    }

    /** Throws IOException when the stream holds no readable GIF. */
    public static GifImage decode(InputStream in, ImageDecodeOptions options) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        byte[] data = bytes.toByteArray();
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IOException("Not a readable GIF");
        }
        return new GifImage(new StandardGifDecoder(new HeapBitmapProvider(), header, ByteBuffer.wrap(data)));
    }

    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    /** The frame's delay in milliseconds. */
    public int getFrameDuration(int index) {
        return decoder.getDelay(index);
    }
}
