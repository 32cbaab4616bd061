/*
 * Handles the image load for the second sticker of a sticker-pair row. A successful load hides
 * that slot's loader. A failure whose message contains the 403 text starts an anonymous sign-in
 * with a FileUrlCallback, which fetches a new URL and reloads the same view. Any other failure
 * shows the slot's error view. The showError and hideLoader runnables built on each failure close
 * over this holder and are handed to the callback, so the retry updates the same slot.
 */
package app.drarevio;

import alpha.sticker.maker.StickerTools;

import android.graphics.drawable.Animatable;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import com.facebook.imagepipeline.image.ImageInfo;

class FileListener implements StickerTools.ImageLoadListener {
    /**
     * Holder, pair and view are read later by FileUrlCallback to find the sticker to report and
     * the view to reload.
     */
    final StickerPreviewViewHolder holder;
    final SharedListAdapter.StickerPair pair;
    final SimpleDraweeView view;

    FileListener(
            SharedListAdapter adapter,
            StickerPreviewViewHolder holder,
            SharedListAdapter.StickerPair pair,
            SimpleDraweeView view
    ) {
        this.holder = holder;
        this.pair = pair;
        this.view = view;
    }

    @Override
    public void onImageFailed(String id, Throwable throwable) {
        Runnable showError = () -> {
            holder.secondLoader.setVisibility(View.INVISIBLE);
            holder.secondError.setVisibility(View.VISIBLE);
        };

        Runnable hideLoader = () -> {
            holder.secondLoader.setVisibility(View.INVISIBLE);
        };

        // A 403 response leads to a sign-in and a request for a new file URL
        if (throwable != null
                && throwable.getMessage() != null
                && throwable.getMessage().contains("returned HTTP code 403")) {
            StickerTools.INSTANCE.signInAnonymously(
                    new FileUrlCallback(this, showError, hideLoader)
            );
        } else {
            showError.run();
        }
    }

    @Override
    public void onImageLoaded(String id, ImageInfo imageInfo, Animatable animatable) {
        holder.secondLoader.setVisibility(View.INVISIBLE);
    }
}
