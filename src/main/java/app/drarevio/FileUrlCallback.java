/*
 * Finishes the retry that FileListener starts after an anonymous sign-in. onSignedIn reports the
 * second sticker as inaccessible, giving its shared link id and sticker reference id, and waits
 * for the returned URL. A failed report or an auth error runs showError. On success the URL
 * becomes the second sticker's file URL and is loaded into the same view through a
 * FileLoadListener, which maps success to hideLoader and failure to showError.
 */
package app.drarevio;

import alpha.sticker.maker.StickerTools;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.auth.FirebaseUser;

class FileUrlCallback extends StickerTools.AuthCallback {
    final FileListener listener;
    final Runnable showError;
    final Runnable hideLoader;

    FileUrlCallback(
            FileListener listener,
            Runnable showError,
            Runnable hideLoader
    ) {
        this.listener = listener;
        this.showError = showError;
        this.hideLoader = hideLoader;
    }

    private void setUrlAndLoad(
            SharedListAdapter.StickerPair pair,
            SimpleDraweeView view,
            Runnable hideLoader,
            Runnable showError,
            String url
    ) {
        // Because the URL is stored on the sticker, a later bind reads it, but only when
        // preferThumbnail is off or the thumbnail URL is null, since loadStickerImages tries the
        // thumbnail first.
        SharedListAdapter.StickerPair.pickSecond(pair)
                .setFileUrl(url);
        StickerTools.INSTANCE.setImage(
                view,
                Uri.parse(url),
                new FileLoadListener(this, hideLoader, showError)
        );
    }

    @Override
    public void onError(Exception exc) {
        showError.run();
    }

    @Override
    public void onSignedIn(FirebaseUser firebaseUser) {
        StickerTools.INSTANCE
                .reportInaccessibleSticker(
                        SharedListAdapter.StickerPair.pickSecond(this.listener.pair)
                                .getSharedLinkId(),
                        SharedListAdapter.StickerPair.pickSecond(this.listener.pair)
                                .getStickerRef().getId()
                )
                .addOnFailureListener(e -> showError.run())
                .addOnSuccessListener(
                        url -> setUrlAndLoad(
                                this.listener.pair,
                                this.listener.view,
                                this.hideLoader,
                                this.showError,
                                url
                        )
                );
    }
}
