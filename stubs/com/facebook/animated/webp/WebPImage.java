// Stand-in for Fresco's animated-webp WebPImage (com.facebook.fresco:animated-webp), whose libwebp JNI
// can't load on the JVM. Parses the WebP container with alpha.webp.lib.WebPMux; frames decode through
// BitmapFactory.
package com.facebook.animated.webp;

import alpha.webp.lib.WebPMux;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.common.ImageDecodeOptions;

public class WebPImage {
    private final WebPMux.Image image;
    private final int sizeInBytes;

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
