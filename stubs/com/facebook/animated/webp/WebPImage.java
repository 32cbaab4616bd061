// Stand-in for Fresco's animated-webp WebPImage (com.facebook.fresco:animated-webp), whose libwebp JNI
// can't load on the JVM. Parses the WebP container with alpha.webp.lib.WebPMux; frames decode through
// BitmapFactory. Like the real one it is also the AnimatedImage(Decoder) that Fresco's animated-base
// loads by name to show animated WebP in Drawee views.
package com.facebook.animated.webp;

import alpha.webp.lib.WebPMux;
import android.graphics.Bitmap;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.factory.AnimatedImageDecoder;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import java.nio.ByteBuffer;

public class WebPImage implements AnimatedImage, AnimatedImageDecoder {
    private final WebPMux.Image image;
    private final int sizeInBytes;

    /** The decoder instance Fresco creates by reflection. */
    public WebPImage() {
        this(null, 0);
    }

    private WebPImage(WebPMux.Image image, int sizeInBytes) {
        this.image = image;
        this.sizeInBytes = sizeInBytes;
    }

    /** Throws IllegalArgumentException when the bytes are no WebP file. */
    public static WebPImage createFromByteArray(byte[] source, ImageDecodeOptions options) {
        WebPMux.Image image = WebPMux.Image.parse(source);
        if (options != null && options.forceStaticImage) {
            image.frames.subList(1, image.frames.size()).clear();
        }
        return new WebPImage(image, source.length);
    }

    @Override
    public AnimatedImage decodeFromByteBuffer(ByteBuffer buffer, ImageDecodeOptions options) {
        ByteBuffer data = buffer.duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return createFromByteArray(bytes, options);
    }

    /** Native memory is not readable from Java: Fresco runs on Java memory here. */
    @Override
    public AnimatedImage decodeFromNativeMemory(long nativePtr, int sizeInBytes, ImageDecodeOptions options) {
        throw new UnsupportedOperationException("WebP in native memory");
    }

    @Override
    public boolean doesRenderSupportScaling() {
        return true;
    }

    @Override
    public Bitmap.Config getAnimatedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }

    public void dispose() {
    }

    public int getWidth() {
        return image.width;
    }

    public int getHeight() {
        return image.height;
    }

    public int getFrameCount() {
        return image.frames.size();
    }

    public int getDuration() {
        int total = 0;
        for (int duration : getFrameDurations()) total += duration;
        return total;
    }

    public int[] getFrameDurations() {
        int[] durations = new int[image.frames.size()];
        for (int i = 0; i < durations.length; i++) durations[i] = image.frames.get(i).duration;
        return durations;
    }

    public int getLoopCount() {
        return image.loopCount;
    }

    public WebPFrame getFrame(int index) {
        return new WebPFrame(image.frames.get(index));
    }

    public int getSizeInBytes() {
        return sizeInBytes;
    }

    public AnimatedDrawableFrameInfo getFrameInfo(int index) {
        WebPMux.Frame frame = image.frames.get(index);
        return new AnimatedDrawableFrameInfo(index, frame.x, frame.y, frame.width, frame.height,
                frame.blend ? AnimatedDrawableFrameInfo.BlendOperation.BLEND_WITH_PREVIOUS : AnimatedDrawableFrameInfo.BlendOperation.NO_BLEND,
                frame.disposeToBackground ? AnimatedDrawableFrameInfo.DisposalMethod.DISPOSE_TO_BACKGROUND : AnimatedDrawableFrameInfo.DisposalMethod.DISPOSE_DO_NOT);
    }
}
