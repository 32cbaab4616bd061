/*
 * decodeFile rejects data whose Glide header parse fails or has no frames. It decodes the rest
 * with gif.GifImage only to sum frame durations. Size and total duration are stored on the shadow
 * extracted from a Movie built by reflection, and width, height and duration return those fields.
 */
package alpha.draw.store;

import android.graphics.Movie;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.GifHeader;
import java.io.File;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for Android's native GIF decoder android.graphics.Movie, which Robolectric lacks
 * (its Movie.decodeFile returns null): a Movie with the GIF's size and total duration, read with
 * Glide's gifdecoder. Registered for every run under the host in robolectric.properties.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
    private int width, height, duration;

    @Implementation
    protected static Movie decodeFile(String path) {
        try {
            byte[] data = Files.readAllBytes(new File(path).toPath());
            GifHeader header = new GifHeaderParser().setData(data).parseHeader();
            // A bad status or zero frames returns null before any full decode is attempted.
            if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() == 0) {
                return null;
            }
            gif.GifImage image = gif.GifImage.decode(new java.io.ByteArrayInputStream(data), null);
            // Movie is created through its long-argument constructor by reflection; the shadow
            // extracted from it holds the values.
            Movie movie = ReflectionHelpers.callConstructor(Movie.class, ReflectionHelpers.ClassParameter.from(long.class, 1L));
            ShadowGifMovie shadow = Shadow.extract(movie);
            shadow.width = header.getWidth();
            shadow.height = header.getHeight();
            // duration starts at 0 on the new shadow, so summing gives the total, e.g. six frames
            // of 100 ms give 600.
            for (int i = 0; i < image.getFrameCount(); i++) shadow.duration += image.getFrameDuration(i);
            return movie;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Implementation
    protected int width() {
        return width;
    }

    @Implementation
    protected int height() {
        return height;
    }

    @Implementation
    protected int duration() {
        return duration;
    }
}
