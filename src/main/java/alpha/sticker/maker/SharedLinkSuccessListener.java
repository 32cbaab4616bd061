/*
 * Handles the shared link document fetched by its hash and holds the state the rest of the import
 * reaches through linkListener: the activity, the progress counter, the overwrite flag, the link
 * and the consumer. An existing document is mapped to FirestoreSharedLink, and the shared pack it
 * references is fetched next. A missing document is reported as an expired link.
 */
package alpha.sticker.maker;

import alpha.sticker.firestore.FirestoreSharedLink;

import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.concurrent.atomic.AtomicInteger;

class SharedLinkSuccessListener implements OnSuccessListener<DocumentSnapshot> {

    final StickerPackListActivity activity;
    final AtomicInteger progress;
    /**
     * When true, a local pack with the same identifier is deleted and replaced instead of the user
     * being asked.
     */
    final boolean overwrite;
    final String link;
    final StickerPackListActivity.PackConsumer consumer;

    SharedLinkSuccessListener(StickerPackListActivity activity, AtomicInteger progress,
                              boolean overwrite, String link, StickerPackListActivity.PackConsumer consumer) {
        this.activity = activity;
        this.progress = progress;
        this.overwrite = overwrite;
        this.link = link;
        this.consumer = consumer;
    }

    @Override
    public void onSuccess(DocumentSnapshot snapshot) {
        if (snapshot.exists()) {
            FirestoreSharedLink sharedLink = (FirestoreSharedLink) snapshot.toObject(FirestoreSharedLink.class)
                    .withId(snapshot.getId())
                    .withDocumentReference(snapshot.getReference());
            sharedLink.getSharedStickerPackRef()
                    .get()
                    .addOnFailureListener(new SharedLinkFailureListener(this))
                    .addOnSuccessListener(new SharedPackSuccessListener(this, sharedLink));
        } else {
            Toast.makeText(activity, R.string.expired_link, Toast.LENGTH_SHORT).show();
            activity.hideProgress();
        }
    }
}
