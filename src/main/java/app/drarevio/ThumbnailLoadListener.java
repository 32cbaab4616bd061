/*
 * Passes the result of the retried first-slot image load to two runnables: onLoaded on success and
 * onFailed on failure. It has no 403 handling, so a second failure leaves the slot in its error
 * state with no further retry.
 */
package app.drarevio;

import alpha.sticker.maker.StickerTools;

import android.graphics.drawable.Animatable;

import com.facebook.imagepipeline.image.ImageInfo;

class ThumbnailLoadListener implements StickerTools.ImageLoadListener {
    final Runnable onFailed;
    final Runnable onLoaded;

    ThumbnailLoadListener(
            ThumbnailUrlCallback callback,
            Runnable onLoaded,
            Runnable onFailed
    ) {
        this.onFailed = onFailed;
        this.onLoaded = onLoaded;
    }

    @Override
    public void onImageFailed(String id, Throwable throwable) {
        onFailed.run();
    }

    @Override
    public void onImageLoaded(String id, ImageInfo imageInfo, Animatable animatable) {
        onLoaded.run();
    }
}
