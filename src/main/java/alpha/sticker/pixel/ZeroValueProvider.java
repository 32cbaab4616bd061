/*
 * Wraps an AnimationBackend through AnimationBackendDelegate and overrides only getLoopCount,
 * which always reports 0 whatever the wrapped backend says.
 */
package alpha.sticker.pixel;

import com.facebook.fresco.animation.backend.AnimationBackend;
import com.facebook.fresco.animation.backend.AnimationBackendDelegate;

public final class ZeroValueProvider extends AnimationBackendDelegate<AnimationBackend> {
    public ZeroValueProvider(AnimationBackend base) {
        super(base);
    }

    @Override
    public int getLoopCount() {
        return 0;
    }
}
