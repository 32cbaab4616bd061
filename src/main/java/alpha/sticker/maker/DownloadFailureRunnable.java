/*
 * Counts down a failed download on the counter shared with DownloadCompletionRunnable; if it is
 * the last one outstanding, the local pack is deleted and the progress view hidden. A failure that
 * is not last leaves cleanup to whichever runnable ends the count, and that runnable finds the
 * success flag already cleared.
 */
package alpha.sticker.maker;

import alpha.draw.store.AppExecutors;

import java.util.concurrent.atomic.AtomicInteger;

class DownloadFailureRunnable implements Runnable {
    final StickerQuerySuccessListener queryListener;
    final AtomicInteger remaining;

    DownloadFailureRunnable(StickerQuerySuccessListener listener,
                            AtomicInteger remaining) {
        queryListener = listener;
        this.remaining = remaining;
    }

    @Override
    public void run() {
        if (remaining.decrementAndGet() == 0) {
            AppExecutors.getInstance().deletePack(
                    queryListener.packListener.linkListener.activity,
                    queryListener.stickerPack.identifier);
            queryListener.packListener.linkListener.activity
                    .runOnUiThread(() -> this.hideProgressAfterFailure());
        }
    }

    private void hideProgressAfterFailure() {
        queryListener.packListener.linkListener.activity.hideProgress();
    }
}
