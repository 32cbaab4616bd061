/*
 * Displays one community-shared sticker pack: its name, publisher, download and sticker counts,
 * social-media and tag chips, a paged grid of stickers, and buttons to download, share, block or
 * report it. newInstance packs a shared link record into arguments. onCreateView reads them, sizes
 * the grid from the parent view, fills stickers with placeholders and builds a ViewPager2 adapter
 * with one page per itemsPerPage stickers. loadStickers then fetches the pack's sticker documents,
 * and updateSticker replaces the placeholders, sorts them and grows or shrinks the page list,
 * keeping fragmentIds and the adapter in step. The callback classes write block, report, import
 * and fade results back into this fragment's views, and the loaded-sticker reads and rebuilds lock
 * on the stickers list.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSticker
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.SearchManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.collection.MutableLongList
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.firestore
import com.google.firebase.storage.FirebaseStorage
import alpha.draw.store.AppExecutors
import alpha.sticker.pixel.StickerSelection
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.adapter.FragmentViewHolder
import java.util.Collections
import java.util.Comparator
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.ceil

class SharedLinkFragment : BoundsFragment() {

    /**
     * sharedLinkCache is shared by every instance of this fragment, and loadStickers reads it
     * before it queries Firestore.
     */
    companion object {
        // Sticker snapshots by shared link id; the eldest entry is evicted beyond 20 entries
        val sharedLinkCache: LinkedHashMap<String, QuerySnapshot> =
            object : LinkedHashMap<String, QuerySnapshot>() {
                // The map uses the default constructor, so it keeps insertion order and a read
                // does not refresh an entry. The entry dropped is always the one inserted first,
                // and the 21st insert removes it.
                override fun removeEldestEntry(
                    eldest: MutableMap.MutableEntry<String, QuerySnapshot>?
                ): Boolean {
                    return size > 20
                }
            }

        /**
         * Throws ClassCastException when firestoreSharedLink is not a FirestoreSharedLink. The
         * link's counts are stored as Long and Int, and its sticker pack reference is stored only
         * as a path string, which onCreateView turns back into a document reference when it loads.
         */
        fun newInstance(
            itemId: Long,
            firestoreSharedLink: Any
        ): SharedLinkFragment {
            val fragment = SharedLinkFragment()
            // Sized for the eleven keys written below.
            val args = Bundle(11)
            firestoreSharedLink as FirestoreSharedLink
            args.putLong("KEY_ITEM_ID", itemId)
            args.putString("KEY_ITEM_NAME", firestoreSharedLink.name)
            args.putString("KEY_ITEM_PUBLISHER", firestoreSharedLink.publisher)
            args.putLong(
                "KEY_ITEM_DOWNLOADS",
                firestoreSharedLink.downloads.toLong()
            )
            args.putInt(
                "KEY_ITEM_STICKERS_QTY",
                firestoreSharedLink.stickersQty.toInt()
            )
            args.putString("KEY_SHARED_LINK_ID", firestoreSharedLink.firebaseId)
            args.putString(
                "KEY_STICKER_PACK_PATH", firestoreSharedLink.approvedSharedStickerPackRef.path
            )
            args.putStringArrayList(
                "KEY_ITEM_CUSTOM_TAGS",
                ArrayList(firestoreSharedLink.customTags)
            )
            // When the link hides its social media, an empty list is stored, so onCreateView
            // builds no social chips.
            args.putStringArrayList(
                "KEY_ITEM_SOCIAL_MEDIA",
                if (firestoreSharedLink.showSocialMedia)
                    ArrayList(firestoreSharedLink.socialMedia)
                else
                    ArrayList<String>()
            )
            args.putBoolean("KEY_CHILD_FRIENDLY", firestoreSharedLink.approvedChildFriendly)
            // A new fragment starts with no selection. onCreateView only finds a selection in
            // saved state, which onSaveInstanceState writes.
            args.putStringArrayList(
                "KEY_ITEM_SELECTED_STICKERS",
                null
            )
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reacts to the block dialog's progress and result. Each method posts to the view, so the
     * fragment's views are changed from the view's message queue.
     */
    internal class BlockCallback(
        private val view: View,
        private val fragment: SharedLinkFragment
    ) : CommunityPackPopup.BlockCallback {
        /**
         * Shows the progress overlay without a text message while the block request runs.
         */
        override fun onBlockStarted() {
            view.post {
                fragment.progressContainer.visibility = View.VISIBLE
                fragment.progressMessage.visibility = View.INVISIBLE
            }
        }

        /**
         * Hides the overlay with INVISIBLE, so it keeps its layout space, unlike
         * PackMessageCallback.onFailed which uses GONE.
         */
        override fun onBlockFinished() {
            view.post {
                fragment.progressContainer.visibility = View.INVISIBLE
            }
        }

        /**
         * After a block, the block button is disabled and greyed. Its disabled state later tells
         * the report dialog that the pack is already blocked.
         */
        override fun onBlocked() {
            view.post {
                Toast.makeText(
                    view.context, R.string.block_successfully, Toast.LENGTH_SHORT
                ).show()
                // communityFragment may be null, in which case only this fragment's buttons
                // change.
                fragment.communityFragment?.sharedLinkBlocked(fragment.sharedLinkId)
                fragment.blockFab.isEnabled = false
                fragment.blockFab.imageTintList = ColorStateList.valueOf(Color.LTGRAY)
            }
        }
    }

    /**
     * After a report is sent, disables and greys the report button so it can't be pressed again
     * while this view exists.
     */
    internal class ReportCallback(
        private val view: View,
        private val fragment: SharedLinkFragment
    ) : CommunityPackPopup.ReportCallback {

        override fun onReported() {
            view.post {
                fragment.reportFab.isEnabled = false
                fragment.reportFab.imageTintList = ColorStateList.valueOf(Color.LTGRAY)
            }
        }
    }

    /**
     * Orders stickers by their order field and writes a derived order into any sticker that lacks
     * one, so the value is computed once per sticker. Each selection must hold a sticker, and a
     * sticker with no order must have an image file name. Otherwise the !! operators throw.
     */
    internal class StickerOrderComparator : Comparator<StickerSelection> {
        override fun compare(
            stickerDrawable1: StickerSelection,
            stickerDrawable2: StickerSelection
        ): Int {
            // Stickers without an explicit order get one derived from their image file name
            if (stickerDrawable1.sticker?.order == null)
                stickerDrawable1.sticker?.order =
                    AppExecutors.stickerSortKey(stickerDrawable1.sticker!!.imageFileName!!).toInt()
            if (stickerDrawable2.sticker?.order == null)
                stickerDrawable2.sticker?.order =
                    AppExecutors.stickerSortKey(stickerDrawable2.sticker!!.imageFileName!!).toInt()
            // Ascending order: a sticker with order 2 sorts before one with order 5.
            return stickerDrawable1.sticker!!.order!!.compareTo(
                stickerDrawable2.sticker!!.order!!
            )
        }
    }

    /**
     * Hides the page counter once its fade-out animation ends.
     */
    internal class PageProgressListener(
        private val sharedLinkFragment: SharedLinkFragment
    ) : AnimatorListenerAdapter() {

        override fun onAnimationEnd(
            animation: Animator
        ) {
            super.onAnimationEnd(animation)
            sharedLinkFragment.pageProgress.visibility = View.INVISIBLE
        }
    }

    /**
     * Passed to the import activity when the download button is pressed. Progress messages show
     * the overlay with the text, and a failure removes the overlay.
     */
    internal class PackMessageCallback(
        private val sharedLinkFragment: SharedLinkFragment
    ) :
        StickerPackImportActivity.ImportProgressListener {
        /**
         * Makes both the message and the container visible, because BlockCallback.onBlockStarted
         * may have left the message INVISIBLE.
         */
        override fun onProgress(message: String) {
            sharedLinkFragment.progressMessage.text = message
            sharedLinkFragment.progressMessage.visibility = View.VISIBLE
            sharedLinkFragment.progressContainer.visibility = View.VISIBLE
        }

        override fun onFailed() {
            sharedLinkFragment.progressContainer.visibility = View.GONE
        }
    }

    lateinit var progressContainer: ConstraintLayout
    lateinit var progressMessage: TextView
    lateinit var progressBarHorizontal: ProgressBar
    private lateinit var viewPager: ViewPager2
    private lateinit var tabLayout: TabLayout
    private lateinit var bDownload: MaterialButton
    private lateinit var pageProgress: TextView
    private lateinit var shareFab: FloatingActionButton
    private lateinit var packTools: ExtendedFloatingActionButton
    private lateinit var blockFab: FloatingActionButton
    private lateinit var reportFab: FloatingActionButton
    private lateinit var blockFabText: CardView
    private lateinit var reportFabText: CardView
    private lateinit var tvStickersQtyLabel: TextView
    private lateinit var cgSocial: ChipGroup
    private lateinit var cgTags: ChipGroup

    /**
     * Filled from arguments in onCreateView; the defaults below hold only until then.
     */
    private var itemId: Long = -1
    private lateinit var name: String
    private lateinit var publisher: String
    private var downloads: Long = 0
    private var stickersQty = 0
    private var childFriendly = true
    lateinit var sharedLinkId: String
    lateinit var stickerPackPath: String
    private lateinit var customTags: ArrayList<String>
    private lateinit var socialMedia: ArrayList<String>
    /**
     * Ids of stickers to pre-select. They come from saved state or arguments, and are null when
     * nothing was selected.
     */
    private var selectedStickers: ArrayList<String>? = null
    /**
     * Starts true only when a non-empty selection was restored. The flag is public for other code
     * to read or change.
     */
    lateinit var selectionEnabled: AtomicBoolean
    private lateinit var firestore: FirebaseFirestore
    private lateinit var storage: FirebaseStorage
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    private var packToolsExpanded = false
    /**
     * Pixel size of one sticker cell, set once in onCreateView. It stays 0 until then.
     */
    var stickerSize = 0
        private set
    var rowCount = 3
        private set
    var columnCount = 3
        private set
    /**
     * Always columnCount times rowCount after onCreateView, so between 3 and 9, given rowCount is
     * clamped to 1..3.
     */
    private var itemsPerPage = 9
    /**
     * One entry per sticker. Before loading, each entry is a placeholder with a null sticker.
     * updateSticker replaces them with loaded stickers sorted by StickerOrderComparator.
     */
    val stickers: ArrayList<StickerSelection> = arrayListOf()
    /**
     * Thumbnail URIs keyed by sticker firebaseId. They are filled either directly from stored URLs
     * or later from Storage download URLs.
     */
    val thumbnailUris: HashMap<String, Uri> = hashMapOf()
    /**
     * Stable pager item ids, one per page. Ids are added as the page index they were created for,
     * so after createPagerAdapter page 2 has id 2.
     */
    private val fragmentIds: MutableLongList = MutableLongList()

    /**
     * Registered only while tabs are shown, that is, while there is more than one page.
     */
    private val pageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Prefetches the page after the selected one, unless the selected page is the
                // last. With 3 pages, selecting page 0 loads page 1, and selecting page 2 loads
                // nothing.
                if (position + 1 < viewPager.adapter?.itemCount ?: 0) {
                    val processingRef = Firebase.firestore.document(stickerPackPath)
                    CommunityPackPopup.loadStickerPage(
                        sharedLinkId,
                        processingRef,
                        position + 1,
                        itemsPerPage
                    )
                }
                // Posted so the counter updates after the current layout pass instead of inside
                // the pager callback.
                pageProgress.post { showPageProgress(this@SharedLinkFragment, position) }
            }
        }

    /**
     * Shows the page counter fully opaque, waits 2000 ms, fades it out over 1000 ms, then
     * PageProgressListener hides it. When no adapter is set, the page count falls back to position
     * + 1.
     */
    private fun showPageProgress(
        sharedLinkFragment: SharedLinkFragment,
        position: Int
    ) {
        with(pageProgress) {
            // Stops any fade still running from an earlier page change, so the new text starts
            // fully visible.
            this.animate().cancel()
            text = context.getString(
                R.string.pager_progress, position + 1, viewPager.adapter?.itemCount ?: position + 1
            )
            visibility = View.VISIBLE
            alpha = 1f
            invalidate()
            // animate() returns the same animator object for this view, so the delay set here
            // applies to the fade started on the next call.
            this.animate().startDelay = 2000
            this.animate()
                .alpha(0f)
                .setDuration(1000)
                .setListener(PageProgressListener(sharedLinkFragment))
                .start()
        }
    }

    /**
     * Pairs showing the tabs with registering the prefetch callback, and hideTabs undoes both, so
     * the callback runs only when there is more than one page.
     */
    private fun showTabs() {
        viewPager.registerOnPageChangeCallback(pageChangeCallback)
        tabLayout.visibility = View.VISIBLE
    }

    private fun hideTabs() {
        viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        tabLayout.visibility = View.GONE
    }

    private fun showProgress() {
        progressBarHorizontal.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBarHorizontal.visibility = View.INVISIBLE
    }

    /**
     * Placeholders count only if their selection flag is set. Before loading, every placeholder is
     * unselected, so this returns 0.
     */
    private fun countSelected(): Int {
        var selected = 0
        synchronized(stickers) {
            for (sticker in stickers)
                if (sticker.isSelected()) selected++
        }
        return selected
    }

    /**
     * Selections without a loaded sticker are dropped by mapNotNull, so the result holds only real
     * firebaseIds.
     */
    private fun getSelectedIds(): ArrayList<String> {
        var selectedStickers: ArrayList<String>
        synchronized(stickers) {
            selectedStickers = stickers.filter {
                it.isSelected()
            }.mapNotNull { it.sticker }.map { it.firebaseId }.toCollection(ArrayList())
        }
        return selectedStickers
    }

    /**
     * Saves the current selection so onCreateView can restore it ahead of the arguments after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        with(getSelectedIds()) {
            // An empty selection is stored as null, so after restore selectionEnabled is false and
            // updateSticker does not refresh the download label.
            outState.putStringArrayList("KEY_ITEM_SELECTED_STICKERS", ifEmpty { null })
        }
    }

    /**
     * Reads the arguments, computes grid geometry, wires the buttons and chips, builds the pager
     * from placeholders and starts the sticker load. The view is returned before any stickers have
     * arrived.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =
            inflater.inflate(R.layout.fragment_pager_shared_link, container, false)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(view.context)
        firestore = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        // The throw happens only when there is no arguments bundle at all. A missing key in an
        // existing bundle gives 0.
        itemId = arguments?.getLong("KEY_ITEM_ID") ?: throw IllegalStateException()
        name = arguments?.getString("KEY_ITEM_NAME") ?: "-"
        publisher = arguments?.getString("KEY_ITEM_PUBLISHER") ?: "-"
        downloads = arguments?.getLong("KEY_ITEM_DOWNLOADS") ?: 0
        stickersQty = arguments?.getInt("KEY_ITEM_STICKERS_QTY") ?: 0
        // Here a missing key also throws, because getString returns null for a key it doesn't
        // find.
        sharedLinkId = arguments?.getString("KEY_SHARED_LINK_ID") ?: throw IllegalStateException()
        stickerPackPath =
            arguments?.getString("KEY_STICKER_PACK_PATH") ?: throw IllegalStateException()
        customTags =
            arguments?.getStringArrayList("KEY_ITEM_CUSTOM_TAGS") ?: ArrayList()
        socialMedia =
            arguments?.getStringArrayList("KEY_ITEM_SOCIAL_MEDIA") ?: ArrayList()
        // With no arguments bundle this is true. With a bundle that lacks the key, getBoolean
        // returns false, so this is false.
        childFriendly = arguments?.getBoolean("KEY_CHILD_FRIENDLY") != false
        // A selection restored from saved state overrides the one in the arguments, even when the
        // restored value is null.
        selectedStickers = if (savedInstanceState != null)
            savedInstanceState.getStringArrayList("KEY_ITEM_SELECTED_STICKERS")
        else
            arguments?.getStringArrayList("KEY_ITEM_SELECTED_STICKERS")
        // Padding comes from the freshly inflated layout and is subtracted from the parent's width
        // when the cell size is computed.
        val horizontalPadding = view.paddingStart + view.paddingEnd
        val socialRowHeight = if (socialMedia.isNotEmpty())
            StickerTools2.dpToPx(40f, view.context)
        else
            0
        val tagRowHeight = if (customTags.isNotEmpty())
            StickerTools2.dpToPx(40f, view.context)
        else
            0
        // Height taken by the social media and tag chip rows
        val chipRowsHeight = socialRowHeight + tagRowHeight
        // Cell size is the parent's measured width minus padding, split over the columns and
        // capped at the layout dimension. For example, width 1080 and padding 48 give 1032 / 3 =
        // 344 before the cap. Without a parent view, the dimension is used as is.
        stickerSize = parentFragment?.view?.let {
            val panelSize = it.measuredWidth - horizontalPadding
            val fittedSize = panelSize / columnCount
            fittedSize.coerceAtMost(
                resources.getDimensionPixelSize(R.dimen.pager_shared_link_sticker_image)
            )
        } ?: resources.getDimensionPixelSize(R.dimen.pager_shared_link_sticker_image)
        // If the parent is not measured yet, its width is 0, so the size comes out 0 or negative.
        // Then rowCount keeps its default 3, because the division below would be invalid. For
        // example, with height 900, no chip rows and size 300: 900 * 2 / 3 / 300 = 2 rows.
        if (stickerSize > 0) {
            // Rows fill two thirds of the remaining parent height, at least 1 and at most 3
            rowCount = parentFragment?.view?.let {
                ((it.measuredHeight - chipRowsHeight) * 2 / 3 / stickerSize).coerceIn(1, 3)
            } ?: 3
        }
        // With 3 columns and 2 rows, a page holds 6 stickers.
        itemsPerPage = columnCount * rowCount
        // Selection mode starts on only when a non-empty selection was restored.
        selectionEnabled = AtomicBoolean(selectedStickers?.isNotEmpty() ?: false)
        tvStickersQtyLabel = view.findViewById(R.id.tv_stickers_qty_label)
        cgSocial = view.findViewById(R.id.cg_social)
        cgTags = view.findViewById(R.id.cg_tags)
        progressContainer = view.findViewById(R.id.progressContainer)
        progressMessage = view.findViewById(R.id.progress_message)
        progressBarHorizontal = view.findViewById(R.id.progressBarH)
        viewPager = view.findViewById(R.id.viewPager)
        tabLayout = view.findViewById(R.id.tabLayout)
        pageProgress = view.findViewById(R.id.pageProgress)
        bDownload = view.findViewById(R.id.b_download)
        shareFab = view.findViewById(R.id.share_fab)
        packTools = view.findViewById(R.id.packTools)
        blockFab = view.findViewById(R.id.block_fab)
        reportFab = view.findViewById(R.id.report_fab)
        blockFabText = view.findViewById(R.id.block_fab_text)
        reportFabText = view.findViewById(R.id.report_fab_text)
        // Applies the fragment's bounds as margins on the content layout. onBoundsChanged repeats
        // this whenever the bounds change.
        view.findViewById<ConstraintLayout?>(R.id.contentLayout)?.run {
            layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = this@SharedLinkFragment.bounds.top
                leftMargin = this@SharedLinkFragment.bounds.left
                bottomMargin = this@SharedLinkFragment.bounds.bottom
                rightMargin = this@SharedLinkFragment.bounds.right
            }
        }
        view.findViewById<TextView?>(R.id.tv_name)?.run {
            text = name
        }
        view.findViewById<TextView?>(R.id.tv_publisher)?.run {
            text = publisher
        }
        with(tvStickersQtyLabel) {
            text = getString(R.string.stickers_qty, stickersQty)
        }
        view.findViewById<TextView?>(R.id.tv_downloads)?.run {
            text = StickerTools2.formatCount(view.context, downloads)
        }
        view.findViewById<TextView?>(R.id.tv_downloads_label)?.run {
            // Reuses the label string without colons and in lower case.
            text = getString(R.string.downloads).replace(":", "").lowercase()
        }
        val blockCallback = BlockCallback(view, this)
        // The report dialog is told whether the pack is already blocked, which it reads from the
        // block button being disabled. The same block callback is shared with the block button.
        reportFab.setOnClickListener {
            CommunityPackPopup.showReportDialog(
                this, sharedLinkId, !blockFab.isEnabled,
                ReportCallback(view, this), blockCallback
            )
        }
        // Opens the block confirmation for this shared link. The callback updates the overlay and
        // the block button.
        blockFab.setOnClickListener {
            CommunityPackPopup.showBlockDialog(
                it.context, sharedLinkId, true, blockCallback
            )
        }
        shareFab.setOnClickListener {
            val key = StickerTools2.buildProfileUrl(
                it.context, sharedLinkId
            )
            CommunityPackPopup.showShareLinkDialog(
                it.context, key, publisher, name
            )
        }
        // The tools button starts collapsed. The click listener below toggles between collapsed
        // and expanded with packToolsExpanded.
        packTools.shrink()
        // On expanding, reporting is enabled only if CommunityPackPopup.canReport allows it, and
        // the button is greyed when it does not.
        packTools.setOnClickListener {
            if (!packToolsExpanded) {
                blockFab.show()
                reportFab.show()
                reportFab.isEnabled =
                    CommunityPackPopup.canReport(view.context)
                if (!reportFab.isEnabled) {
                    reportFab.imageTintList = ColorStateList.valueOf(Color.LTGRAY)
                }
                blockFabText.visibility = View.VISIBLE
                reportFabText.visibility = View.VISIBLE
                packTools.extend()
            } else {
                blockFab.hide()
                reportFab.hide()
                blockFabText.visibility = View.GONE
                reportFabText.visibility = View.GONE
                packTools.shrink()
            }
            packToolsExpanded = !packToolsExpanded
        }
        // Downloads the whole pack when nothing is selected, since selectedIds is null then, and
        // only the selected sticker ids otherwise. Import progress and failure reach the overlay
        // through PackMessageCallback.
        bDownload.setOnClickListener {
            val key = StickerTools2.buildProfileUrl(
                it.context, sharedLinkId
            )
            // getSelectedIds only runs once countSelected has found at least one selected sticker.
            val selectedIds = if (countSelected() > 0) getSelectedIds() else null
            importActivity?.importLinkAndOpen(
                key, selectedIds, PackMessageCallback(this)
            )
        }
        // Each entry has the form network@handle. For example, tiktok@someone gives network tiktok
        // and handle someone.
        if (socialMedia.isNotEmpty())
            for (social in socialMedia) {
                try {
                    // An entry without "@" has no second part, so account[1] throws. The catch
                    // below then skips that entry.
                    val account = social.split("@")
                    val network = account[0]
                    val handle = account[1]
                    val intent = StickerTools2.createSocialIntent(
                        view.context, network, handle, sharedLinkId
                    )
                    // Only the five listed networks get a chip. Any other network, or a null
                    // intent from createSocialIntent, adds nothing.
                    val chip = when (network) {
                        "youtube" -> inflater.inflate(
                            R.layout.chip_social_media_youtube, cgSocial, false
                        )
                        "tiktok" -> inflater.inflate(
                            R.layout.chip_social_media_tiktok, cgSocial, false
                        )
                        "twitch" -> inflater.inflate(
                            R.layout.chip_social_media_twitch, cgSocial, false
                        )
                        "fb" -> inflater.inflate(
                            R.layout.chip_social_media_fb, cgSocial, false
                        )
                        "ig" -> inflater.inflate(
                            R.layout.chip_social_media_ig, cgSocial, false
                        )
                        else -> null
                    } as Chip?
                    if (chip != null && intent != null) {
                        // split already removed every "@", so the chip shows one "@" before the
                        // handle.
                        chip.text = String.format("@%s", handle.trimStart('@'))
                        chip.setOnClickListener {
                            val host = importActivity
                            if (host != null) {
                                // Starts the social intent with request code 1000 and logs a share
                                // event with the raw entry as item id. Nothing happens when there
                                // is no import activity.
                                host.launchForResult(intent, 1000)
                                val bundle = Bundle()
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "click_external_social_media")
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, social.toString())
                                bundle.putString("sharedLinkId", sharedLinkId)
                                mFirebaseAnalytics.logEvent("share", bundle)
                            }
                        }
                        cgSocial.addView(chip)
                    }
                } catch (_: Exception) {
                    // Malformed social media entries are skipped
                }
            }
        // A tag chip starts a search for its own text in MainActivity.
        if (customTags.isNotEmpty())
            for (tag in customTags) {
                val chip =
                    inflater.inflate(
                        R.layout.chip_filter2_material_components, cgTags, false
                    ) as Chip
                // A leading "#" is removed first, so "cats" and "#cats" both show as "#cats".
                chip.text = String.format("#%s", tag.trimStart('#'))
                chip.setOnClickListener {
                    val host = importActivity
                    if (host != null) {
                        val intent = Intent(host, MainActivity::class.java)
                        intent.action = Intent.ACTION_SEARCH
                        // The query is the chip text, so it includes the leading "#".
                        intent.putExtra(SearchManager.QUERY, chip.text)
                        intent.putExtra("override-back-callback", false)
                        host.startActivityCheckingInterstitial(intent, 0, MyApplication.PromptType.COMMUNITY)
                        CommunityPackPopup.onQuerySubmitted()
                    }
                }
                cgTags.addView(chip)
            }
        // Fills the list with one unselected placeholder per expected sticker, so the pages can be
        // laid out before the real stickers load.
        stickers.clear()
        for (i in 0 until stickersQty)
            stickers.add(StickerSelection(null, false))
        // Rounds up: 20 stickers at 9 per page give 3 pages, and 0 stickers give 0 pages.
        val pageCount = ceil(stickers.size.toFloat() / itemsPerPage).toInt()
        viewPager.adapter = createPagerAdapter(pageCount)
        // Tabs work only as page indicators; they are made non-clickable, so pages change by
        // swiping.
        TabLayoutMediator(tabLayout, viewPager) { tab, _ ->
            tab.view.isClickable = false
        }.attach()
        // The prefetch callback is registered only when there is more than one page.
        if (pageCount > 1)
            showTabs()
        else
            hideTabs()
        // Starts the load last, after the adapter and tabs exist, because updateSticker notifies
        // the adapter and may show or hide the tabs.
        loadStickers(selectedStickers)
        return view
    }

    /**
     * Reapplies the margins from the current bounds. It does nothing if the view has not been
     * created yet.
     */
    override fun onBoundsChanged(newBounds: Rect) {
        val view = view ?: return
        view.findViewById<ConstraintLayout?>(R.id.contentLayout)?.run {
            layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = this@SharedLinkFragment.bounds.top
                leftMargin = this@SharedLinkFragment.bounds.left
                bottomMargin = this@SharedLinkFragment.bounds.bottom
                rightMargin = this@SharedLinkFragment.bounds.right
            }
        }
    }

    /**
     * Shows the progress bar, then fills stickers from the cache synchronously when there is an
     * entry, or otherwise from a Firestore query of the pack's sticker collection.
     */
    private fun loadStickers(
        selectedStickers: ArrayList<String>?
    ) {
        showProgress()
        // A cache hit calls updateSticker at once, before any network access.
        val sharedLink = sharedLinkCache[sharedLinkId]
        if (sharedLink != null) {
            updateSticker(sharedLink, selectedStickers)
            return
        }
        // stickerPackPath may have been replaced by onSharedLinkChanged, so this can query a pack
        // other than the one in the arguments.
        firestore.document(stickerPackPath)
            .collection(FirestoreSticker.COLLECTION)
            .get()
            .addOnSuccessListener {
                // The result is dropped if the fragment was detached while the query was running.
                if (isAdded) {
                    updateSticker(it!!, selectedStickers)
                }
            }
    }

    /**
     * Replaces the placeholders with the loaded stickers, sorts them, then resizes the page list
     * and tells the adapter which pages changed, were added or were removed.
     */
    private fun updateSticker(
        stickerPackDoc: QuerySnapshot,
        selectedStickers: ArrayList<String>?
    ) {
        // Both the cache path and the Firestore path can reach here after the fragment is gone, so
        // the whole update is skipped when it isn't added.
        if (isAdded()) {
            if (stickerPackDoc.isEmpty) {
                // No stickers at the known path: the shared link may point to another pack now
                firestore.collection(
                    FirestoreSharedLink.COLLECTION
                )
                    .document(sharedLinkId)
                    .get()
                    .addOnSuccessListener {
                        onSharedLinkChanged(
                            it,
                            selectedStickers
                        )
                    }
                return
            }
            // The rebuild runs under the list's lock, so other readers never see a half-filled or
            // unsorted list. The block returns the new page count.
            val targetCount = synchronized(stickers) {
                stickers.clear()
                stickersQty = stickerPackDoc.size()
                tvStickersQtyLabel.text = getString(
                    R.string.stickers_qty, stickersQty
                )
                // Each document becomes a FirestoreSticker with its id and reference attached. It
                // is marked selected when its firebaseId is in selectedStickers.
                for (doc in stickerPackDoc)
                    ((doc.toObject(
                        FirestoreSticker::class.java
                    )
                        .withId(
                            doc.id
                        ) as FirestoreSticker
                        ).withDocumentReference(doc.reference) as FirestoreSticker).let { sticker ->
                            val stickerDrawable =
                                StickerSelection(
                                    sticker,
                                    selectedStickers
                                        ?.contains(
                                            sticker.firebaseId
                                        ) == true
                                )
                            // Thumbnail source, in order of preference: thumbnail2Url, then
                            // fileUrl. When both are null, the Storage download URL of file is
                            // fetched, and onThumbnailLoaded runs when it arrives.
                            stickers.add(stickerDrawable)
                            (sticker.thumbnail2Url ?: sticker.fileUrl)?.run {
                                Uri.parse(this)
                            }?.let { uri ->
                                thumbnailUris[sticker.firebaseId] = uri
                            } ?: storage
                                .getReference(sticker.file)
                                .downloadUrl.addOnSuccessListener { downloadUri ->
                                    onThumbnailLoaded(sticker, stickerDrawable, downloadUri)
                                }
                        }
                // Sorting happens after every sticker has been added, so the order fields the
                // comparator writes are set for the whole list at once.
                Collections.sort(
                    stickers,
                    StickerOrderComparator()
                )
                // Same rounding as in onCreateView: 25 stickers at 9 per page give 3 pages.
                ceil(stickers.size.toFloat() / itemsPerPage).toInt()
            }
            // prevCount is the number of pages currently in the adapter, from placeholders or an
            // earlier load.
            val prevCount = fragmentIds.size
            var itemCount = 0
            // Ids are removed from the end or appended as their index. For example, going from 3
            // pages to 1 removes ids 1 and 2 and sets itemCount to 2. Going from 3 to 4 adds id 3.
            if (targetCount != prevCount) {
                if (targetCount < prevCount) {
                    fragmentIds.removeRange(targetCount, prevCount)
                    itemCount = prevCount - targetCount
                } else {
                    for (i in prevCount until targetCount) {
                        fragmentIds.add(i.toLong())
                    }
                }
                // The tabs and the prefetch callback change only when the page count crosses 1: 3
                // to 1 hides them, 1 to 2 shows them.
                if (prevCount > 1 && targetCount <= 1)
                    hideTabs()
                else if (prevCount <= 1 && targetCount > 1)
                    showTabs()
            }
            // With no pages removed, the pages that existed are rebound, which lets onBindViewHolder
            // refresh page fragments that already exist, and the new ones are inserted.
            if (itemCount == 0) {
                // No pages removed, as in 3 pages to 4: pages 0..2 are rebound and one page is
                // inserted at 3.
                viewPager.adapter?.notifyItemRangeChanged(0, prevCount.coerceAtMost(targetCount))
                if (targetCount > prevCount)
                    viewPager.adapter?.notifyItemRangeInserted(prevCount, targetCount - prevCount)
            } else {
                // Pages removed, as in 3 pages to 1: page 0 is rebound and 2 pages are removed
                // from index 1.
                viewPager.adapter?.notifyItemRangeChanged(0, targetCount)
                viewPager.adapter?.notifyItemRangeRemoved(targetCount, itemCount)
            }
            // Hidden only after the adapter has been notified. The empty-pack path returns earlier
            // and leaves hiding to onSharedLinkChanged.
            hideProgress()
            // The download label reflects the restored selection only when a selection list was
            // passed in.
            if (selectedStickers != null)
                updateDownloadButton()
        }
    }

    /**
     * Stores a Storage download URL that arrived late, then rebinds the page holding that sticker.
     */
    private fun onThumbnailLoaded(
        sticker: FirestoreSticker,
        stickerDrawable: StickerSelection,
        uri: Uri
    ) {
        thumbnailUris[sticker.firebaseId] = uri
        // indexOf gives -1 if the list has been rebuilt since the request and the selection is no
        // longer in it, and then no page is notified.
        val index = synchronized(stickers) {
            stickers.indexOf(stickerDrawable)
        }
        // The page that shows the sticker is rebound, so its cell leaves the loading state.
        if (index >= 0 && isAdded)
            // Page index is the sticker index divided by page size: index 10 at 9 per page is page
            // 1.
            viewPager.adapter?.notifyItemChanged(index / itemsPerPage)
    }

    /**
     * Handles a pack that came back empty. If the shared link document now points to a different
     * pack path, it adopts that path and loads again. An unchanged path or a missing document
     * leaves the pages as they are.
     */
    private fun onSharedLinkChanged(
        sharedLinkDoc: DocumentSnapshot,
        selectedStickers: ArrayList<String>?
    ) {
        // toObject is asserted non-null, since the document is known to exist.
        if (sharedLinkDoc.exists()) {
            val packPath = ((sharedLinkDoc.toObject(
                FirestoreSharedLink::class.java
            )!!
                .withId(
                    sharedLinkDoc.id
                ) as FirestoreSharedLink)
                .withDocumentReference(
                    sharedLinkDoc.reference
                ) as FirestoreSharedLink)
                .approvedSharedStickerPackRef.path
            // Reloading only on a changed path stops a loop of repeated queries against the same
            // empty pack.
            if (packPath != stickerPackPath) {
                stickerPackPath = packPath
                loadStickers(selectedStickers)
            }
        }
        // Runs in every case, including a missing shared link document.
        hideProgress()
    }

    /**
     * Public and posted, so callers outside the fragment can ask for the label to update, and the
     * update runs on the button's message queue.
     */
    fun updateDownloadButton() {
        bDownload.post { updateDownloadLabel() }
    }

    /**
     * Shows "download selected" when at least one sticker is selected, and "download all"
     * otherwise.
     */
    private fun updateDownloadLabel() {
        bDownload.text = if (countSelected() > 0)
            getString(
                R.string.download_selected
            )
        else
            getString(R.string.download_all)
    }

    /**
     * Resets fragmentIds to 0..pageCount-1 and returns a FragmentStateAdapter that uses those ids
     * as stable page identities. updateSticker later edits fragmentIds in place and notifies this
     * adapter.
     */
    fun createPagerAdapter(pageCount: Int): RecyclerView.Adapter<*> {
        fragmentIds.clear()
        for (i in 0 until pageCount) {
            fragmentIds.add(i.toLong())
        }
        // The adapter is owned by this fragment, so page fragments live in childFragmentManager,
        // where onBindViewHolder finds them.
        return object : FragmentStateAdapter(this) {

            override fun onBindViewHolder(
                holder: FragmentViewHolder,
                position: Int,
                payloads: MutableList<Any>
            ) {
                // Before the normal bind, the existing page fragment for this position, if any,
                // refreshes its stickers. This is how notifyItemChanged and notifyItemRangeChanged
                // reach pages that are already created.
                childFragmentManager
                    .fragments
                    .find { it is SharedLinkStickerPageFragment && it.getPageNr() == position }
                    ?.run { (this as SharedLinkStickerPageFragment).refreshPageStickers() }
                super.onBindViewHolder(holder, position, payloads)
            }

            /**
             * The page count is always the current size of fragmentIds, so the edits in
             * updateSticker must come before the notify calls.
             */
            override fun getItemCount(): Int {
                return fragmentIds.size
            }

            override fun createFragment(position: Int): Fragment {
                return SharedLinkStickerPageFragment.newInstance(
                    fragmentIds[position],
                    sharedLinkId,
                    position,
                    itemsPerPage
                )
            }

            /**
             * getItemId and containsItem both read fragmentIds, so the adapter keeps a page
             * fragment exactly as long as its id stays in the list.
             */
            override fun getItemId(position: Int): Long {
                return fragmentIds[position]
            }

            /**
             * Used by FragmentStateAdapter to decide whether a stored fragment still belongs to a
             * page. Ids removed in updateSticker report false here.
             */
            override fun containsItem(itemId: Long): Boolean {
                return fragmentIds.contains(itemId)
            }
        }
    }

}
