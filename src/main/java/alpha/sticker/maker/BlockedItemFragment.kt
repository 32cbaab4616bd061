/*
 * Shows a placeholder page for a blocked sticker, sticker pair or shared link, with its name, its
 * publisher and a message that refers to the settings screen. newInstance packs a row id, name and
 * publisher into the fragment arguments, and onCreateView reads the name and publisher back, so
 * the text only appears when the fragment is created through newInstance. The inherited bounds
 * rectangle is applied as margins on the content layout when the view is built and again each time
 * onBoundsChanged is called.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.drarevio.SharedListAdapter

private const val KEY_ITEM_ID = "KEY_ITEM_ID"
private const val KEY_ITEM_NAME = "KEY_ITEM_NAME"
private const val KEY_ITEM_PUBLISHER = "KEY_ITEM_PUBLISHER"

class BlockedItemFragment() : BoundsFragment() {

    /**
     * Assigned in onCreateView from the arguments; being lateinit, reading it before then throws.
     */
    private lateinit var name: String
    private lateinit var publisher: String

    companion object {
        fun newInstance(
            rowId: Long,
            item: Any
        ): BlockedItemFragment {
            return BlockedItemFragment().apply {
                arguments = Bundle(3).apply {
                    putLong(KEY_ITEM_ID, rowId)
                    // Items of any other type store only the row id, so the page shows an empty
                    // name and publisher.
                    when (item) {
                        is SharedListAdapter.StickerPair -> {
                            // The first sticker is preferred; if both are null, null strings are
                            // stored and onCreateView falls back to "".
                            val displaySticker = item.firstSticker ?: item.secondSticker
                            putString(
                                KEY_ITEM_NAME,
                                displaySticker?.getName()
                            )
                            putString(
                                KEY_ITEM_PUBLISHER,
                                displaySticker?.getPublisher()
                            )
                        }

                        is FirestoreSharedSticker -> {
                            putString(KEY_ITEM_NAME, item.getName())
                            putString(
                                KEY_ITEM_PUBLISHER,
                                item.getPublisher(),
                            )
                        }

                        is FirestoreSharedLink -> {
                            putString(KEY_ITEM_NAME, item.getName())
                            putString(
                                KEY_ITEM_PUBLISHER,
                                item.getPublisher(),
                            )
                        }
                    }
                }
            }
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_pager_blocked, container, false)
        // Missing or null argument values become empty text instead of failing.
        name = arguments?.getString(KEY_ITEM_NAME) ?: ""
        publisher = arguments?.getString(KEY_ITEM_PUBLISHER) ?: ""

        val contentLayout = view.findViewById<ConstraintLayout>(R.id.contentLayout)
        contentLayout?.apply {
            // Each side of bounds becomes the margin on the same side, e.g. a top of 48 and a
            // bottom of 96 give a 48 px top margin and a 96 px bottom margin.
            val layoutParams = contentLayout.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = bounds.top
            layoutParams.leftMargin = bounds.left
            layoutParams.bottomMargin = bounds.bottom
            layoutParams.rightMargin = bounds.right
            // Assigning layoutParams again makes the view lay itself out with the changed margins.
            contentLayout.layoutParams = layoutParams
        }

        // The inner getString fills the placeholder in content_blocked_message with the localized
        // settings label.
        view.findViewById<TextView>(R.id.tv_blocked_message)?.text =
            getString(R.string.content_blocked_message, getString(R.string.settings))

        val tvName = view.findViewById<TextView>(R.id.tv_name)
        tvName?.text = name

        val tvPublisher = view.findViewById<TextView>(R.id.tv_publisher)
        tvPublisher?.text = publisher

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    override fun onBoundsChanged(newBounds: Rect) {
        // view is null before onCreateView or after the view is destroyed, and then nothing
        // happens; the margins come from the inherited bounds property, as in onCreateView.
        view?.findViewById<ViewGroup>(R.id.contentLayout)?.apply {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = bounds.top
            params.leftMargin = bounds.left
            params.bottomMargin = bounds.bottom
            params.rightMargin = bounds.right
            setLayoutParams(params)
        }
    }

}
