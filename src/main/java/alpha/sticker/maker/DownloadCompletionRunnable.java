/*
 * Finishes a shared-pack import once every download has reported. Each call takes one count off
 * the counter it shares with DownloadFailureRunnable, and only the call that brings it to zero
 * acts. If the success flag is still set, that call settles the animated state of the pack, saves
 * it, records the download on the shared link and hands the pack to the consumer on the UI thread.
 * Otherwise it deletes the half-built local pack and hides the progress view.
 */
package alpha.sticker.maker;

import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentValues;
import android.net.Uri;

import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.AppExecutors;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

class DownloadCompletionRunnable implements Runnable {
    /**
     * Import chain back to the activity, the shared progress counter and the pack being filled.
     */
    final StickerQuerySuccessListener queryListener;
    /**
     * Starts at the number of expected downloads and is shared with the failure runnable;
     * whichever runnable takes it to zero decides how the import ends.
     */
    final AtomicInteger remaining;
    final AtomicBoolean succeeded;

    DownloadCompletionRunnable(StickerQuerySuccessListener listener,
                               AtomicInteger remaining, AtomicBoolean succeeded) {
        queryListener = listener;
        this.remaining = remaining;
        this.succeeded = succeeded;
    }

    @Override
    public void run() {
        // This runs from the download workers as well as from task listeners, so every UI change
        // below is posted with runOnUiThread.
        if (remaining.decrementAndGet() == 0) {
            if (succeeded.get()) {
                StickerPackListActivity activity =
                        queryListener.packListener.linkListener.activity;
                AtomicInteger progress =
                        queryListener.packListener.linkListener.progress;
                activity.runOnUiThread(() -> showFinalProgress(progress));
                StickerPack pack = queryListener.stickerPack;
                // The pack counts as animated if any sticker is, and licensed takes that value,
                // replacing whatever the download listeners set earlier.
                boolean animated = false;
                for (Sticker sticker: pack.getStickers()) {
                    if (sticker.animated) {
                        animated = true;
                        break;
                    }
                }
                pack.licensed = animated;
                // In an animated pack each still sticker is stored again through addSticker, and
                // its provider row is updated to mark it as a sticker, not an icon. One failure
                // deletes the whole pack and returns before the consumer is reached.
                if (animated) {
                    for (Sticker sticker: pack.getStickers()) {
                        if (!sticker.animated) {
                            try {
                                AppExecutors.getInstance().addSticker(activity, pack, sticker, null);
                            } catch (AppExecutors.StickerException e) {
                                e.printStackTrace();
                                AppExecutors.getInstance().deletePack(activity, pack.identifier);
                                activity.runOnUiThread(() -> this.hideProgressOnFailure());
                                return;
                            }
                            Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName);
                            ContentValues cValues = new ContentValues();
                            cValues.put("isIcon", false);
                            cValues.put("isSticker", true);
                            activity.getContentResolver().update(stickerUri, cValues, null, null);
                        }
                    }
                }
                // Called after licensed and the sticker rows are settled, so it sees their final
                // values.
                AppExecutors.getInstance().updatePack(activity, pack);
                // The download counter is incremented on the shared link document.
                queryListener.packListener.sharedLink.getDocumentReference()
                        .update(FirestoreSharedLink.toMapDownloads(false, null));
                StickerPackListActivity.PackConsumer consumer = queryListener.packListener.linkListener.consumer;
                activity.runOnUiThread(() -> {
                    finishWithPack(consumer, pack);
                });
            } else {
                AppExecutors.getInstance().deletePack(
                        queryListener.packListener.linkListener.activity,
                        queryListener.stickerPack.identifier);
                queryListener.packListener.linkListener.activity
                        .runOnUiThread(() -> this.hideProgressOnFailure());
            }
        }
    }

    private void finishWithPack(StickerPackListActivity.PackConsumer consumer, StickerPack pack) {
        queryListener.packListener.linkListener.activity.hideProgress();
        // The consumer may be null; the progress view is hidden either way.
        if (consumer != null) {
            consumer.onPackReady(pack);
        }
    }

    private void showFinalProgress(AtomicInteger progress) {
        // Forces the bar to 100 because the per-download shares are rounded down and rarely add up
        // to it; for example, 7 downloads get 12 each from the 90 left, ending at 94.
        progress.set(100);
        queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                progress.get()));
    }

    private void hideProgressOnFailure() {
        queryListener.packListener.linkListener.activity.hideProgress();
    }
}
