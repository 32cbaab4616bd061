/*
 * Cleans up when the sticker list of a shared pack can't be queried. The local pack created just
 * before the query is deleted by identifier, the error is shown as a toast and the progress view
 * is hidden.
 */
package alpha.sticker.maker;

import alpha.sticker.model.StickerPack;

import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;

import alpha.draw.store.AppExecutors;

class SharedPackFailureListener implements OnFailureListener {

    final SharedPackSuccessListener packListener;

    final StickerPack stickerPack;

    SharedPackFailureListener(SharedPackSuccessListener listener, StickerPack stickerPack) {
        packListener = listener;
        this.stickerPack = stickerPack;
    }

    @Override
    public void onFailure(Exception e) {
        AppExecutors.getInstance().deletePack(packListener.linkListener.activity, stickerPack.identifier);
        Toast.makeText(packListener.linkListener.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        packListener.linkListener.activity.hideProgress();
    }
}
