/*
 * Stores each downloaded sticker of a shared pack. For a successful stream it reads all bytes on a
 * worker and writes the sticker into the local pack. It then checks the WebP frame count to see
 * whether the sticker is really animated, registers it with the content provider and tops the
 * shared percentage up to this sticker's full share.
 */
package alpha.sticker.maker;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentValues;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.animated.webp.WebPImage;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StreamDownloadTask;

import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.AppExecutors;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Task completion listeners run on the main thread, so reading the stream and writing files and
 * provider rows is moved to a worker (ActivityAsyncTask). Every error path calls onDone, the failure
 * countdown; only full success calls completion.
 */
class StickerDownloadCompleteListener implements OnCompleteListener<StreamDownloadTask.TaskSnapshot> {

    final StickerQuerySuccessListener queryListener;

    final AtomicBoolean succeeded;
    final Runnable onDone;
    /**
     * Name of the blank placeholder this sticker replaced in the pack's list, or empty when there
     * was none to replace.
     */
    final String previousId;
    final Sticker sticker;
    /**
     * Shared with this sticker's DownloadProgressListener; holds how much of its 0–100 share has
     * already been counted.
     */
    final AtomicInteger stickerProgress;
    final int sizeShare;
    final Runnable completion;

    StickerDownloadCompleteListener(StickerQuerySuccessListener listener, AtomicBoolean succeeded,
                                    Runnable onDone, String previousId, Sticker sticker,
                                    AtomicInteger stickerProgress, int sizeShare, Runnable completion) {
        queryListener = listener;
        this.succeeded = succeeded;
        this.onDone = onDone;
        this.previousId = previousId;
        this.sticker = sticker;
        this.stickerProgress = stickerProgress;
        this.sizeShare = sizeShare;
        this.completion = completion;
    }

    @Override
    public void onComplete(Task<StreamDownloadTask.TaskSnapshot> task) {
        // A failed download is counted down by StickerFailureListener alone.
        if (!task.isSuccessful()) {
            return;
        }
        // The task is captured in the lambda; its result stream is only opened on the worker.
        BaseActivity.ActivityAsyncTask.factory.create(queryListener.packListener.linkListener.activity, false)
                .execute(() -> processSticker(task, succeeded, onDone, previousId, queryListener.stickerPack, sticker,
                        stickerProgress, queryListener.packListener.linkListener.progress, sizeShare, completion));
    }

    private void processSticker(final Task<StreamDownloadTask.TaskSnapshot> task, AtomicBoolean succeeded,
                                Runnable onDone, String previousId,
                                StickerPack stickerPack, Sticker sticker,
                                AtomicInteger stickerProgress,
                                AtomicInteger progress,
                                int sizeShare,
                                Runnable completion) {
        StickerPackListActivity activity = queryListener.packListener.linkListener.activity;
        try {
            // A size of Integer.MAX_VALUE or more can't fit a byte array and is reported as too
            // large.
            if (task.getResult().getTotalByteCount() < Integer.MAX_VALUE) {
                byte[] stickerBytes = new byte[(int) task.getResult().getTotalByteCount()];
                try (InputStream stream = task.getResult().getStream()) {
                    int offset = 0;
                    // a single read may return fewer bytes than requested
                    while (offset < stickerBytes.length) {
                        int read = stream.read(stickerBytes, offset, stickerBytes.length - offset);
                        // A stream that ends before the reported size exits on -1, leaving the
                        // rest of the array as zeros.
                        if (read < 0) {
                            break;
                        }
                        offset += read;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    activity.runOnUiThread(() -> showIoError(e));
                    succeeded.set(false);
                    onDone.run();
                    return;
                }
                // With no placeholder replaced, the sticker is written with updateSticker;
                // otherwise addSticker also receives the placeholder's name.
                if (previousId.isEmpty()) {
                    AppExecutors.getInstance().updateSticker(
                            activity,
                            stickerPack, sticker, stickerBytes
                    );
                } else {
                    AppExecutors.getInstance().addSticker(
                            activity,
                            stickerPack, sticker, previousId, stickerBytes
                    );
                }
                // flagged comes from the shared sticker's fake-animated value and is recorded on
                // the pack's entry for this sticker file.
                if (sticker.flagged) {
                    AppExecutors.getInstance().updatePackStickerFile(activity,
                            stickerPack.identifier, sticker.imageFileName, sticker.flagged);
                }
                // The animated value from the shared document is replaced by the file's real frame
                // count, so a single frame means still. The decoded image is disposed right after.
                WebPImage animatedWebp = WebPImage.createFromByteArray(stickerBytes, null);
                sticker.animated = animatedWebp.getFrameCount() > 1;
                animatedWebp.dispose();
                // Still stickers go through addSticker once more without bytes, and success marks
                // the pack licensed. DownloadCompletionRunnable later sets licensed again from the
                // animated state of all stickers.
                if (!sticker.animated) {
                    try {
                        AppExecutors.getInstance().addSticker(activity, stickerPack, sticker, null);
                        stickerPack.licensed = true;
                    } catch (AppExecutors.StickerException e) {
                        e.printStackTrace();
                        activity.runOnUiThread(() -> showStickerError(e));
                        succeeded.set(false);
                        onDone.run();
                        return;
                    }
                }
                Uri stickerUri = StickerPackLoader.buildStickerUri(stickerPack.identifier, sticker.imageFileName);
                ContentValues cValues = new ContentValues();
                cValues.put("isIcon", false);
                cValues.put("isSticker", true);
                // Inserts the provider row for the sticker; the icon is inserted the same way,
                // while the completion runnable only updates rows.
                activity.getContentResolver().insert(stickerUri, cValues);
                // Adds whatever part of the share the progress listener hasn't counted. For
                // example, at 60 with sizeShare 18, 40*18/100 = 7 is added and the sticker is set
                // to 100.
                int remainingShare = 100 - stickerProgress.get();
                stickerProgress.set(100);
                progress.addAndGet(remainingShare * sizeShare / 100);
                activity.runOnUiThread(() -> updateProgressText(progress));
                completion.run();
            } else {
                activity.runOnUiThread(() -> showFileTooLarge());
                succeeded.set(false);
                onDone.run();
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(() -> showError(e));
            succeeded.set(false);
            onDone.run();
        }
    }

    private void showError(Exception e) {
        Toast.makeText(queryListener.packListener.linkListener.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void showFileTooLarge() {
        Toast.makeText(queryListener.packListener.linkListener.activity, "file too large", Toast.LENGTH_SHORT).show();
    }

    private void showIoError(IOException e) {
        Toast.makeText(queryListener.packListener.linkListener.activity, e.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void showStickerError(AppExecutors.StickerException error) {
        Toast.makeText(queryListener.packListener.linkListener.activity, error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    private void updateProgressText(AtomicInteger progress) {
        queryListener.packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                queryListener.packListener.linkListener.activity.getString(R.string.downloading),
                progress.get()));
    }
}
