/*
 * Mutable holder for two FirestoreSharedSticker references, a main one and a preview one. Each
 * getter returns whatever its setter last stored, or null before any set.
 */
package alpha.combine.adapter;

import alpha.sticker.firestore.FirestoreSharedSticker;

public final class SharedStickerHolder {
    private FirestoreSharedSticker sticker;
    private FirestoreSharedSticker previewSticker;

    public final FirestoreSharedSticker getSticker() {
        return this.sticker;
    }

    public final FirestoreSharedSticker getPreviewSticker() {
        return this.previewSticker;
    }

    public final void setSticker(FirestoreSharedSticker sticker) {
        this.sticker = sticker;
    }

    public final void setPreviewSticker(FirestoreSharedSticker previewSticker) {
        this.previewSticker = previewSticker;
    }
}
