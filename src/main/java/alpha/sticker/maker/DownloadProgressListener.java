/*
 * Turns Storage stream progress for one sticker into steps of the shared import percentage. The
 * sticker's own 0–100 value lives in stickerProgress, which StickerDownloadCompleteListener tops
 * up to 100 at the end. Each change is scaled by sizeShare, this sticker's slice of the bar.
 */
package alpha.sticker.maker;

import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StreamDownloadTask;

import java.util.concurrent.atomic.AtomicInteger;

class DownloadProgressListener implements OnProgressListener<StreamDownloadTask.TaskSnapshot> {

    final StickerQuerySuccessListener queryListener;
    final AtomicInteger stickerProgress;
    final int sizeShare;

    DownloadProgressListener(StickerQuerySuccessListener listener, AtomicInteger stickerProgress, int sizeShare) {
        queryListener = listener;
        this.stickerProgress = stickerProgress;
        this.sizeShare = sizeShare;
    }

    @Override
    public void onProgress(StreamDownloadTask.TaskSnapshot taskSnapshot) {
        long bytesDownloaded = taskSnapshot.getBytesTransferred();
        long bytesTotal = taskSnapshot.getTotalByteCount();
        AtomicInteger progress = queryListener.packListener.linkListener.progress;

        // Zero-byte callbacks move the sticker to 25 and then to 75, so the bar moves before data
        // arrives; further zero-byte callbacks are ignored. With sizeShare 18 these add 25*18/100
        // = 4 and then 50*18/100 = 9.
        if (bytesDownloaded == 0 && stickerProgress.get() == 0) {
            stickerProgress.set(25);
            progress.addAndGet(25 * sizeShare/100);
            queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                    queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                    progress.get()));
        } else if (bytesDownloaded == 0 && stickerProgress.get() == 25) {
            stickerProgress.set(75);
            progress.addAndGet(50 * sizeShare/100);
            queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                    queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                    progress.get()));
        } else if (bytesDownloaded == 0) {
            return;
        } else {
            // The percent comes from integer division before the float conversion, and the
            // difference can be negative. Going from 75 to 50 with sizeShare 18 subtracts
            // 25*18/100, which truncates to 4.
            float progressNum = ((bytesDownloaded * 100) / bytesTotal);
            int pDiff = Math.round(progressNum) - stickerProgress.get();
            stickerProgress.set(Math.round(progressNum));
            progress.addAndGet(pDiff * sizeShare/100);
            queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                    queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                    progress.get()));
        }
    }
}
