/*
 * Wraps a CommunityPackPopup titled with the pack_detail string whose list holds only the given
 * shared sticker, with the caller's hidden-element set passed through unchanged; show and dismiss
 * forward to the popup and return this for chaining.
 */
package alpha.sticker.pixel

import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.maker.CommunityPackPopup
import alpha.sticker.maker.R
import alpha.sticker.maker.StickerPackImportActivity
import app.packlist.CommunityPackListFragment
import java.util.HashSet

class SharedStickerImportDialog(
    importLinkActivity: StickerPackImportActivity,
    parentFragment: CommunityPackListFragment,
    sharedSticker: FirestoreSharedSticker,
    hiddenElements: HashSet<String>
) : Dismissable {

    /**
     * Built eagerly in the property initializer, so parentFragment must already resolve resources
     * when this wrapper is constructed.
     */
    private var dialog: CommunityPackPopup =
        CommunityPackPopup(
            parentFragment.getString(R.string.pack_detail),
            importLinkActivity,
            parentFragment,
            null,
            arrayListOf(sharedSticker),
            hiddenElements
        )

    fun show(): Dismissable {
        dialog.showPopup()
        return this
    }

    override fun dismiss(): Dismissable {
        dialog.dismiss()
        return this
    }

    companion object
}
