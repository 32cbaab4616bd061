// Stand-in for Fresco's animated-gif GifImage (com.facebook.fresco:animated-gif), whose libgif JNI can't
// load on the JVM. Fresco's animated-base loads it by name to show animated GIFs in Drawee views; frames
// come from Glide's pure-Java gifdecoder, each composited on the full canvas.
package com.facebook.animated.gif;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedImage;
import com.facebook.imagepipeline.animated.factory.AnimatedImageDecoder;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import java.nio.ByteBuffer;

public class GifImage implements AnimatedImage, AnimatedImageDecoder {
    private final StandardGifDecoder decoder;
    private final int sizeInBytes;
    private Bitmap current;

    /** The decoder instance Fresco creates by reflection. */
    public GifImage() {
        this(null, 0);
    }

    private GifImage(StandardGifDecoder decoder, int sizeInBytes) {
        this.decoder = decoder;
        this.sizeInBytes = sizeInBytes;
    }

    @Override
    public AnimatedImage decodeFromByteBuffer(ByteBuffer buffer, ImageDecodeOptions options) {
        // The options argument is ignored, so forceStaticImage still keeps every frame, whereas
        // Fresco's GifImage passes it on to its native decoder.
        ByteBuffer data = buffer.duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        GifHeader header = new GifHeaderParser().setData(bytes).parseHeader();
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IllegalArgumentException("Not a readable GIF");
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new gif.HeapBitmapProvider(), header, ByteBuffer.wrap(bytes));
        decoder.setDefaultBitmapConfig(Bitmap.Config.ARGB_8888);
        return new GifImage(decoder, bytes.length);
    }

    /** Native memory is not readable from Java: Fresco runs on Java memory here. */
    @Override
    public AnimatedImage decodeFromNativeMemory(long nativePtr, int sizeInBytes, ImageDecodeOptions options) {
        throw new UnsupportedOperationException("GIF in native memory");
    }

    /** The frame composited on the canvas; decoding runs forward, so an earlier frame restarts it. */
    synchronized Bitmap composited(int index) {
        if (current == null || index < decoder.getCurrentFrameIndex()) {
            decoder.resetFrameIndex();
            current = null;
        }
        while (current == null || decoder.getCurrentFrameIndex() < index) {
            decoder.advance();
            current = decoder.getNextFrame();
        }
        return current;
    }

    @Override
    public void dispose() {
    }

    @Override
    public int getWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getHeight() {
        return decoder.getHeight();
    }

    @Override
    public int getFrameCount() {
        return decoder.getFrameCount();
    }

    @Override
    public int getDuration() {
        int total = 0;
        for (int duration : getFrameDurations()) total += duration;
        return total;
    }

    @Override
    public int[] getFrameDurations() {
        int[] durations = new int[getFrameCount()];
        for (int i = 0; i < durations.length; i++) durations[i] = decoder.getDelay(i);
        return durations;
    }

    @Override
    public int getLoopCount() {
        return decoder.getTotalIterationCount();
    }

    @Override
    public GifFrame getFrame(int index) {
        return new GifFrame(this, index);
    }

    @Override
    public boolean doesRenderSupportScaling() {
        return true;
    }

    @Override
    public int getSizeInBytes() {
        return sizeInBytes;
    }

    @Override
    public AnimatedDrawableFrameInfo getFrameInfo(int index) {
        // Every frame is reported at the full canvas with no blending and no disposal, as frames
        // here come composited; Fresco's GifImage reads each frame's own rectangle, blend and
        // disposal from the GIF.
        return new AnimatedDrawableFrameInfo(index, 0, 0, getWidth(), getHeight(),
                AnimatedDrawableFrameInfo.BlendOperation.NO_BLEND, AnimatedDrawableFrameInfo.DisposalMethod.DISPOSE_DO_NOT);
    }

    @Override
    public Bitmap.Config getAnimatedBitmapConfig() {
        return Bitmap.Config.ARGB_8888;
    }
}
