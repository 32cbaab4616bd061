// Stand-in internals (no Firebase class): the server side of the callable "sharedLinks-reportInaccessibleSticker",
// run against the Firestore and Storage stand-ins. With {sharedLinkId, stickerId} it finds the sticker
// document shared-sticker-packs/<pack>/stickers/<stickerId> of a pack whose "shared-link" is
// shared-links/<sharedLinkId>, and answers a fresh download URL of the Storage file named by its "file" field.
package com.google.firebase.functions;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

import java.util.Map;

final class SharedLinksFunctions {
    private SharedLinksFunctions() {
    }

    static String reportInaccessibleSticker(Map<?, ?> data) throws FirebaseFunctionsException {
        Object linkId = data == null ? null : data.get("sharedLinkId");
        Object stickerId = data == null ? null : data.get("stickerId");
        if (!(linkId instanceof String) || !(stickerId instanceof String)) {
            throw new FirebaseFunctionsException("sharedLinkId and stickerId are required",
                    FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        DocumentReference link = db.collection("shared-links").document((String) linkId);
        for (DocumentSnapshot pack : db.collection("shared-sticker-packs")
                .whereEqualTo("shared-link", link).get().getResult().getDocuments()) {
            DocumentSnapshot sticker = pack.getReference().collection("stickers")
                    .document((String) stickerId).get().getResult();
            String file = sticker.exists() ? sticker.getString("file") : null;
            if (file != null) {
                Task<Uri> url = FirebaseStorage.getInstance().getReference(file).getDownloadUrl();
                if (url.isSuccessful()) {
                    return url.getResult().toString();
                }
            }
        }
        throw new FirebaseFunctionsException("No file for sticker " + stickerId + " of link " + linkId,
                FirebaseFunctionsException.Code.NOT_FOUND);
    }
}
