/*
 * Shows one page of a parent SharedLinkFragment's sticker list as a grid. newInstance stores the
 * item id, shared link id, page number and page size as arguments. onCreateView reads those
 * arguments, binds to the parent's stickers, thumbnail URIs and selection flag, copies this page's
 * slice into pageStickers, and gives both lists to StickerPackAdapter. refreshPageStickers
 * rebuilds the slice in place after the shared list changes, so it must run only after
 * onCreateView.
 */
package alpha.sticker.maker

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import alpha.sticker.pixel.StickerSelection
import java.util.concurrent.atomic.AtomicBoolean

class SharedLinkStickerPageFragment : Fragment() {

    private lateinit var sharedLinkPageFragment: SharedLinkFragment
    private var itemId: Long = -1
    private lateinit var stickersRecyclerView: RecyclerView
    private lateinit var stickersAdapter: StickerPackAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private var pageNr: Int = -1
    private var stickersPerPage: Int = -1
    private lateinit var pageStickers: ArrayList<StickerSelection>
    private var sharedLinkId: String? = null
    private lateinit var stickers: ArrayList<StickerSelection>
    private lateinit var stickerLinks: HashMap<String, Uri>
    private lateinit var selectionEnabled: AtomicBoolean

    /**
     * Reads the parent's stickers, thumbnailUris and selectionEnabled into fields; this must run
     * before the adapter is built in onCreateView.
     */
    private fun bindPageFragment(fragment: SharedLinkFragment) {
        sharedLinkPageFragment = fragment
        stickers = sharedLinkPageFragment.stickers
        stickerLinks = sharedLinkPageFragment.thumbnailUris
        selectionEnabled = sharedLinkPageFragment.selectionEnabled
    }

    /**
     * Returns -1 until onCreateView has read the arguments.
     */
    fun getPageNr(): Int = pageNr

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_pager_shared_link_sticker_page, container, false)
        // Only a SharedLinkFragment parent gets a view; a BlockedItemFragment parent gets none
        if (parentFragment == null || parentFragment !is SharedLinkFragment) {
            if (parentFragment !is BlockedItemFragment)
                throw IllegalStateException()

            return null
        }
        bindPageFragment(parentFragment!! as SharedLinkFragment)
        // When arguments exist, getLong and getInt return a value (0 if the key is absent), so
        // these throws fire only when arguments is null.
        itemId = arguments?.getLong(KEY_ITEM_ID) ?: throw IllegalStateException()
        sharedLinkId = arguments?.getString(KEY_SHARED_LINK_ID) ?: throw IllegalStateException()
        pageNr = arguments?.getInt(KEY_PAGE_NR) ?: throw IllegalStateException()
        stickersPerPage = arguments?.getInt(KEY_STICKERS_PER_PAGE) ?: throw IllegalStateException()
        stickersRecyclerView = view.findViewById(R.id.stickersViewList)
        // Rows times sticker size, so a short last page keeps the height of a full page.
        stickersRecyclerView.minimumHeight = sharedLinkPageFragment.rowCount * sharedLinkPageFragment.stickerSize
        layoutManager = GridLayoutManager(context, sharedLinkPageFragment.columnCount, GridLayoutManager.VERTICAL, false)
        stickersRecyclerView.layoutManager = layoutManager
        pageStickers = synchronized(stickers) {
            // The start index is pageNr * stickersPerPage and the end is capped at the list size.
            // For example, with pageNr 2, 12 per page and 30 stickers, this gives subList(24, 30),
            // which is 6 stickers. The start must not exceed the size.
            ArrayList(stickers.subList(pageNr * stickersPerPage, ((pageNr) * stickersPerPage + stickersPerPage).coerceAtMost(stickers.size)))
        }
        stickersAdapter = StickerPackAdapter(stickersRecyclerView, pageStickers, stickers, selectionEnabled, stickerLinks, sharedLinkPageFragment)
        stickersRecyclerView.adapter = stickersAdapter

        return view
    }

    fun refreshPageStickers() {
        // Clears and refills the same list instance the adapter holds, then notifies it. Calling
        // this before onCreateView hits uninitialized lateinit fields.
        synchronized(pageStickers) {
            pageStickers.clear()
            pageStickers.addAll(
                synchronized(stickers) {
                    ArrayList(
                        stickers.subList(
                            pageNr * stickersPerPage,
                            ((pageNr) * stickersPerPage + stickersPerPage).coerceAtMost(stickers.size)
                        )
                    )
                }
            )
            stickersAdapter.notifyDataSetChanged()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val KEY_ITEM_ID = "KEY_ITEM_ID"
        private const val KEY_SHARED_LINK_ID = "KEY_SHARED_LINK_ID"
        private const val KEY_PAGE_NR = "KEY_PAGE_NR"
        private const val KEY_STICKERS_PER_PAGE = "KEY_STICKERS_PER_PAGE"

        /**
         * The page slice itself is computed later, when the view is created.
         */
        fun newInstance(
            itemId: Long,
            sharedLinkId: String,
            pageNr: Int,
            stickersPerPage: Int
        ): SharedLinkStickerPageFragment {
            val fragment = SharedLinkStickerPageFragment()
            fragment.arguments = Bundle(4).apply {
                putLong(KEY_ITEM_ID, itemId)
                putString(KEY_SHARED_LINK_ID, sharedLinkId)
                putInt(KEY_PAGE_NR, pageNr)
                putInt(KEY_STICKERS_PER_PAGE, stickersPerPage)
            }
            return fragment
        }
    }

}
