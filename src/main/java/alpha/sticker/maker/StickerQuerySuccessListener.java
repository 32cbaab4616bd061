/*
 * Starts every download of a shared pack once its sticker documents are listed. It sets progress
 * to 10%, sizes a countdown to the sticker count plus one for a tray icon, and splits the
 * remaining 90% evenly among them. The completion and failure runnables share that countdown and a
 * success flag. The icon and each sticker download get listeners that end in one of the two
 * runnables, while placeholder stickers count as done at once.
 */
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
        // The icon counts only when the shared pack names a file.
        int iconCount = (sharedPack.getIconFile() != null && !sharedPack.getIconFile().isEmpty()) ? 1 : 0;
        int totalDownloads = queryDocumentSnapshots.size() + iconCount;
        AtomicInteger remaining = new AtomicInteger(totalDownloads);
        AtomicBoolean succeeded = new AtomicBoolean(true);
        Runnable completion =
                new DownloadCompletionRunnable(this, remaining, succeeded);
        Runnable onFailure = new DownloadFailureRunnable(this, remaining);
        // With 9 stickers and an icon, each gets 90 / 10 = 9. With 6 and an icon, each gets 90 / 7
        // = 12, so the bar reaches 94 before the completion sets 100. The max keeps the divisor at
        // least 1.
        final int sizeShare = (100 - packListener.linkListener.progress.get()) / Math.max(1, totalDownloads);
        if (iconCount > 0) {
            StorageReference trayImageRef = packListener.linkListener.activity
                    .storage.getReference(sharedPack.getIconFile());
            // getBytes ends the task in failure when the file exceeds the given byte limit, which
            // leads to IconFailureListener.
            trayImageRef.getBytes(52200L)
                    .addOnSuccessListener(new IconDownloadSuccessListener(this, trayImageRef,
                            sizeShare, completion))
                    .addOnFailureListener(new IconFailureListener(this, succeeded, onFailure));
        }
        for (DocumentSnapshot sharedStickerSnapshot :
                queryDocumentSnapshots.getDocuments()) {
            FirestoreSticker firestoreSticker = (FirestoreSticker) sharedStickerSnapshot.toObject(FirestoreSticker.class)
                    .withId(sharedStickerSnapshot.getId())
                    .withDocumentReference(sharedStickerSnapshot.getReference());
            // A placeholder in the shared list is not downloaded but counted as complete, which
            // keeps the countdown matched to the document count.
            if (AppExecutors.isDefaultSticker(firestoreSticker.getImageFileName())) {
                completion.run();
                continue; // Blank placeholder
            }
            final Sticker sticker = new Sticker(firestoreSticker.getImageFileName(), new ArrayList<>(),
                    firestoreSticker.isAnimated(), firestoreSticker.getOrder() != null ? firestoreSticker.getOrder()
                    : AppExecutors.stickerSortKey(firestoreSticker.getImageFileName()));
            sticker.flagged = firestoreSticker.isFakeAnimated();
            String previousId = "";
            // Under the list's lock, the first local placeholder is removed and the new sticker
            // appended, so each downloaded sticker takes the place of one blank entry. previousId
            // carries that entry's name to the store call.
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
            // Each sticker gets its own 0–100 counter, shared by its progress and complete
            // listeners.
            final AtomicInteger stickerProgress = new AtomicInteger(0);
            // A failed download is counted only by StickerFailureListener; the complete listener
            // ignores unsuccessful tasks.
            packListener.linkListener.activity.storage.getReference(firestoreSticker.getFile()).getStream()
                    .addOnProgressListener(new DownloadProgressListener(this, stickerProgress, sizeShare))
                    .addOnCompleteListener(new StickerDownloadCompleteListener(
                            this, succeeded, onFailure, previousId, sticker, stickerProgress,
                            sizeShare, completion))
                    .addOnFailureListener(new StickerFailureListener(this, succeeded, onFailure));
        }
    }
}
