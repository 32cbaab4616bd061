/*
 * Turns the fetched shared pack document into a local pack and starts the query for its sticker
 * list. Progress is set to 5%, then a local pack is created with the shared identifier. A
 * constraint failure means that identifier is already taken: the user is asked, or in overwrite
 * mode the pack is deleted and created again. The new pack gets a metadata record pointing back at
 * both documents and is marked not editable before StickerQuerySuccessListener takes over.
 */
package alpha.sticker.maker;

import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.firestore.FirestoreSharedStickerPack;
import alpha.sticker.firestore.FirestoreSticker;
import alpha.sticker.model.StickerPack;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteConstraintException;
import android.widget.Toast;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;

import alpha.draw.store.AppExecutors;

import alpha.draw.store.StickerEntities;

class SharedPackSuccessListener implements OnSuccessListener<DocumentSnapshot> {

    final SharedLinkSuccessListener linkListener;

    final FirestoreSharedLink sharedLink;

    SharedPackSuccessListener(SharedLinkSuccessListener listener, FirestoreSharedLink sharedLink) {
        linkListener = listener;
        this.sharedLink = sharedLink;
    }

    @Override
    public void onSuccess(DocumentSnapshot sharedPackSnapshot) {
        if (sharedPackSnapshot.exists()) {
            linkListener.progress.set(5);
            linkListener.activity.showProgressMessage(String.format("%s %s%%",
                    linkListener.activity.getString(R.string.downloading), linkListener.progress.get()));
            final FirestoreSharedStickerPack sharedPack =
                    (FirestoreSharedStickerPack) sharedPackSnapshot.toObject(FirestoreSharedStickerPack.class)
                    .withId(sharedPackSnapshot.getId())
                    .withDocumentReference(sharedPackSnapshot.getReference());
            StickerPack stickerPack;
            try {
                stickerPack = AppExecutors.getInstance().createDefaultPack(linkListener.activity,
                        sharedPack.getName(), sharedPack.getPublisher(), sharedPack.getIdentifier(), true, true);
            } catch (SQLiteConstraintException e) {
                if (!linkListener.overwrite) {
                    // The dialog depends on the existing pack's metadata. A non-editable pack
                    // offers an overwrite, which restarts the whole download with overwrite true;
                    // an editable pack, or one without metadata, only gets an OK message.
                    StickerPack existing = AppExecutors.getInstance().loadPack(linkListener.activity, sharedPack.getIdentifier());
                    existing.setMetadata(AppExecutors.getInstance().findSticker(linkListener.activity, sharedPack.getIdentifier()));
                    if (existing.getMetadata() != null && !existing.getMetadata().editable) {
                        if (existing.getMetadata() != null && !existing.getMetadata().editable) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(linkListener.activity)
                                    .setMessage(linkListener.activity.getString(R.string.pack_exist_and_is_not_editable,
                                            existing.name, existing.publisher))
                                    .setPositiveButton(android.R.string.no, null);
                            final String link = linkListener.link;
                            final StickerPackListActivity.PackConsumer consumer = linkListener.consumer;
                            // The link and consumer are copied so the restarted import fetches the
                            // same link and delivers to the same consumer.
                            builder.setNeutralButton(R.string.overwrite, (dialog, which) -> {
                                linkListener.activity.downloadPackFromLink(link, consumer, true);
                                dialog.dismiss();
                            });
                            builder.show();
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(linkListener.activity)
                                .setMessage(linkListener.activity.getString(R.string.pack_exist_and_is_editable,
                                        existing.name, existing.publisher))
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> dismissDialog(dialog, which));
                        builder.show();
                    }
                    linkListener.activity.hideProgress();
                    return;
                } else {
                    // The existing pack is deleted first so the create with the same identifier
                    // can go through.
                    AppExecutors.getInstance().deletePack(linkListener.activity, sharedPack.getIdentifier());
                    stickerPack = AppExecutors.getInstance().createDefaultPack(linkListener.activity,
                            sharedPack.getName(), sharedPack.getPublisher(), sharedPack.getIdentifier(), true, true);
                }
            }
            // A blank name or publisher is replaced by "-" on the pack object.
            if (stickerPack.name.isEmpty()) {
                stickerPack.name = "-";
            }
            if (stickerPack.publisher.isEmpty()) {
                stickerPack.publisher = "-";
            }
            StickerEntities.StickerPackData sharedRecord = new StickerEntities.StickerPackData(stickerPack.identifier);
            sharedRecord.firestoreReference = sharedPack.getDocumentReference().getPath();
            sharedRecord.firestoreSharedLinkReference = sharedLink.getDocumentReference().getPath();
            // Imported packs are recorded as not editable, which is what leads to the overwrite
            // offer on a later import of the same identifier.
            sharedRecord.editable = false;
            AppExecutors.getInstance().saveMetadata(linkListener.activity, sharedRecord);
            // The failure listener deletes this new pack; the success listener downloads the icon
            // and stickers into it.
            sharedPack.getDocumentReference().collection(FirestoreSticker.COLLECTION).get()
                    .addOnFailureListener(new SharedPackFailureListener(this, stickerPack))
                    .addOnSuccessListener(new StickerQuerySuccessListener(this, sharedPack, stickerPack));
        }
        else {
            Toast.makeText(linkListener.activity, R.string.expired_link, Toast.LENGTH_SHORT).show();
            linkListener.activity.hideProgress();
        }

    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }


}
