/*
 * Pairs a FirestoreSticker with a selected flag. The sticker is fixed at construction, while
 * setSelected can change the flag at any time afterward.
 */
package alpha.sticker.pixel;

import alpha.sticker.firestore.FirestoreSticker;

public final class StickerSelection {
    private final FirestoreSticker sticker;
    private boolean selected;

    public StickerSelection(FirestoreSticker sticker, boolean selected) {
        super();
        this.sticker = sticker;
        this.selected = selected;
    }

    public final boolean isSelected() {
        return this.selected;
    }

    public final FirestoreSticker getSticker() {
        return this.sticker;
    }

    public final void setSelected(boolean flag) {
        this.selected = flag;
    }
}
