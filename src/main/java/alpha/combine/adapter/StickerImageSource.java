/*
 * Wraps a Fresco AnimationBackend and forwards all calls to it except the loop count, which is
 * fixed at 0, Fresco's value for looping forever.
 */
package alpha.combine.adapter;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;

public final class StickerImageSource extends AnimationBackendDelegate<AnimationBackend> {
    @Override
    public int getLoopCount() {
        return 0;
    }

    /**
     * Passes source straight to AnimationBackendDelegate; getLoopCount() always returns 0.
     */
    public StickerImageSource(AnimationBackend source) {
        super(source);
    }
}
