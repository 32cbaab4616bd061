package alpha.sticker.maker;

import alpha.sticker.firestore.FirestoreSharedStickerPack;
import alpha.sticker.firestore.FirestoreSticker;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.StorageReference;

import alpha.draw.store.AppExecutors;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts one download per sticker document, plus the tray icon when one is named. All of them
 * share one remaining counter, one succeeded flag and the same completion and failure runnables.
 */
class StickerQuerySuccessListener implements OnSuccessListener<QuerySnapshot> {

    final SharedPackSuccessListener packListener;

    final FirestoreSharedStickerPack sharedPack;
    final StickerPack stickerPack;

    StickerQuerySuccessListener(SharedPackSuccessListener listener,
                                FirestoreSharedStickerPack sharedPack, StickerPack stickerPack) {
        packListener = listener;
        this.sharedPack = sharedPack;
        this.stickerPack = stickerPack;
    }

    @Override
    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
        packListener.linkListener.progress.set(10);
        packListener.linkListener.activity.showProgressMessage(String.format("%s %s%%",
                packListener.linkListener.activity.getString(R.string.downloading), packListener.linkListener.progress.get()));
        // The icon counts as a download only when the shared pack names an icon file.
        int iconSize = (sharedPack.getIconFile() != null && !sharedPack.getIconFile().isEmpty()) ? 1 : 0;
        int totalDownloads = queryDocumentSnapshots.size() + iconSize;
        AtomicInteger remaining = new AtomicInteger(totalDownloads);
        AtomicBoolean succeeded = new AtomicBoolean(true);
        Runnable runnable =
                new DownloadCompletionRunnable(this, remaining, succeeded);
        Runnable runnableFailure = new DownloadFailureRunnable(this, remaining);
        // The 90 points left after the query are split evenly. Eight stickers plus an icon gives
        // 90 / 9 = 10 each, and integer division drops any remainder.
        final int sizeShare = (100 - packListener.linkListener.progress.get()) / totalDownloads;
        if (iconSize > 0) {
            StorageReference trayImageRef = packListener.linkListener.activity
                    .storage.getReference(sharedPack.getIconFile());
            // The icon read is capped at 52200 bytes. A larger file fails through
            // IconFailureListener.
            trayImageRef.getBytes(52200L)
                    .addOnSuccessListener(new IconDownloadSuccessListener(this, trayImageRef,
                            sizeShare, runnable))
                    .addOnFailureListener(new IconFailureListener(this, succeeded, runnableFailure));
        }
        for (DocumentSnapshot sharedStickerSnapshot :
                queryDocumentSnapshots.getDocuments()) {
            FirestoreSticker fsticker = (FirestoreSticker) sharedStickerSnapshot.toObject(FirestoreSticker.class)
                    .withId(sharedStickerSnapshot.getId())
                    .withDocumentReference(sharedStickerSnapshot.getReference());
            // A blank placeholder needs no download, so it counts as finished straight away.
            if (AppExecutors.isDefaultSticker(fsticker.getImageFileName())) {
                runnable.run();
                continue; // Blank placeholder
            }
            final Sticker sticker = new Sticker(fsticker.getImageFileName(), new ArrayList<>(),
                    fsticker.isAnimated(), fsticker.getOrder() != null ? fsticker.getOrder()
                    : AppExecutors.stickerSortKey(fsticker.getImageFileName()));
            sticker.flagged = fsticker.isFakeAnimated();
            String previousId = "";
            // The real sticker takes the slot of the first blank placeholder in the pack.
            // previousId tells processing to replace that entry instead of adding a new one.
            synchronized (stickerPack.getStickers()) {
                Sticker blankSticker = null;
                for (Sticker it: stickerPack.getStickers()) {
                    if (AppExecutors.isDefaultSticker(it.imageFileName)) {
                        previousId = it.imageFileName;
                        blankSticker = it;
                        break;
                    }
                }
                if (blankSticker != null) {
                    stickerPack.getStickers().remove(blankSticker);
                }
                stickerPack.getStickers().add(sticker);
            }
            if (sticker.animated) {
                stickerPack.licensed = true;
            }
            // Each sticker has its own progress counter, shared by its progress and completion
            // listeners.
            final AtomicInteger stickerProgress = new AtomicInteger(0);
            packListener.linkListener.activity.storage.getReference(fsticker.getFile()).getStream()
                    .addOnProgressListener(new DownloadProgressListener(this, stickerProgress, sizeShare))
                    .addOnCompleteListener(new StickerDownloadCompleteListener(
                            this, succeeded, runnableFailure, previousId, sticker, stickerProgress,
                            sizeShare, runnable))
                    .addOnFailureListener(new StickerFailureListener(this, succeeded, runnableFailure));
        }
    }
}
