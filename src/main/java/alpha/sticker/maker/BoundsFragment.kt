/*
 * Base fragment that keeps the last rectangle given to updateBounds and tells subclasses through
 * onBoundsChanged only when a different one arrives. Its companion also maps list items to integer
 * kinds, giving 1 when the item's id is in a set of hidden ids.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import android.graphics.Rect
import androidx.fragment.app.Fragment
import app.drarevio.SharedListAdapter
import app.packlist.CommunityPackListFragment

abstract class BoundsFragment : Fragment() {
    var importActivity: StickerPackImportActivity? = null
    var communityFragment: CommunityPackListFragment? = null
    /**
     * Owned by this fragment and changed in place by updateBounds, so anyone holding this
     * reference sees each update.
     */
    val bounds = Rect()

    fun updateBounds(newBounds: Rect) {
        if (!rectsEqual(
                newBounds,
                bounds
            )
        ) {
            // The copy happens before the callback, so onBoundsChanged sees bounds already equal
            // to newBounds, and a repeat of the same four edges triggers nothing.
            bounds.set(newBounds)
            onBoundsChanged(newBounds)
        }
    }

    protected abstract fun onBoundsChanged(newBounds: Rect)

    companion object {
        private fun rectsEqual(a: Rect, b: Rect): Boolean {
            return a.left == b.left && a.top == b.top && a.right == b.right && a.bottom == b.bottom
        }

        // Returns 1 for hidden items, otherwise the view type of the item.
        fun hiddenKind(item: Any, hiddenElements: HashSet<String>): Int {
            return when {
                item is FirestoreSharedLink -> {
                    val isHidden = hiddenElements.contains(item.firebaseId)
                    if (isHidden) 1 else 0
                }
                // A pair is hidden if either sticker's sharedLinkId is in the set, and a null
                // sticker never hides it, so a pair with a visible first sticker and no second
                // sticker gives 3.
                item is SharedListAdapter.StickerPair -> {
                    val firstSticker = item.firstSticker
                    val secondSticker = item.secondSticker
                    val hiddenFirstSticker =
                        firstSticker != null && hiddenElements.contains(firstSticker.sharedLinkId)
                    val hiddenSecondSticker =
                        secondSticker != null && hiddenElements.contains(secondSticker.sharedLinkId)
                    if (hiddenFirstSticker || hiddenSecondSticker) 1 else 3
                }
                item is FirestoreSharedSticker -> {
                    val isStickerHidden = hiddenElements.contains(item.sharedLinkId)
                    if (isStickerHidden) 1 else 103
                }
                else -> 2
            }
        }
    }

    class EmptyHolder
}
