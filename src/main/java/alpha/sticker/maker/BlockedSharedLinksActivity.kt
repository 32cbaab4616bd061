/*
 * Shows the user's locally blocked shared sticker-pack links as a paged list and lets them unblock
 * one link or all of them, reporting any change to the caller through the activity result.
 * onCreate wires the RecyclerView, adapter and endless-scroll listener, signs in anonymously when
 * no user exists, and then calls loadBlockedLinks. That method reads a page of blocked ids from
 * CommunityDao on a background task and fetches the matching approved, listed documents from the
 * Firestore "shared-links" collection. It then appends them, plus id-only placeholders for
 * unmatched ids, to the list and thumbnail map that the adapter shares with the activity. A
 * progress counter lets overlapping operations share one spinner, and the dirty flag survives
 * recreation through saved state.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import databinding.ActivityBlockedSharedLinksBinding
import app.drarevio.PackDetailViewHolder
import app.ads.EndlessScrollListener
import alpha.draw.store.CommunityDao
import alpha.sticker.maker.StickerTools2.buildProfileUrl
import alpha.sticker.maker.StickerTools2.formatCount
import community.BlockedLink
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BlockedSharedLinksActivity : InterstitialActivity() {
    /**
     * Number of operations still running; the spinner stays visible while this is above zero.
     */
    private val progressCounter = AtomicInteger()
    /**
     * Held around each counter change and the matching visibility update, so the two stay in step
     * when calls overlap.
     */
    private val lock = ReentrantLock()

    /**
     * True when the first child plus the container's vertical padding is taller than the
     * container, meaning the content must scroll. For example, a container of 800, a child of 760
     * and padding of 24 + 24 give 808 > 800, so true. With no child it is false.
     */
    private val isContentOverflowing: Boolean
        get() {
            val firstChild = binding.contentContainer.getChildAt(0)
                ?: return false
            return if (binding.contentContainer.height < firstChild.height + binding.contentContainer.paddingTop + binding.contentContainer.paddingBottom) {
                true
            } else false
        }

    private lateinit var mAuth: FirebaseAuth

    private lateinit var endlessScrollEventListener: EndlessScrollListener

    /**
     * The same list instance is handed to the adapter, so additions and removals here are what the
     * adapter shows; writers lock on it.
     */
    private lateinit var blockedSharedLinks: ArrayList<FirestoreSharedLink>
    private lateinit var firestore: FirebaseFirestore

    private lateinit var sharedLinkPackAdapter: SharedLinkPackAdapter

    /**
     * Set true when a page of blocked ids is non-empty and false when a page comes back empty;
     * onLoadMore asks for another page only while it is true.
     */
    private var hasMorePages = false
    /**
     * Keyed by shared-link document id, then by thumbnail slot index, giving the parsed image Uri;
     * filled by loadBlockedLinks and read by the adapter.
     */
    private lateinit var thumbnails: HashMap<String, HashMap<Int, Uri?>>
    private lateinit var binding: ActivityBlockedSharedLinksBinding

    /**
     * Whether the blocked set changed during this screen's life; it is saved in instance state and
     * sent back as the result extra.
     */
    private var dirty = false

    /**
     * Binds each FirestoreSharedLink to a row with its profile URL, counts, up to five thumbnails
     * and an unblock button; tapping opens the pack only when the link is still approved and
     * listed.
     */
    private class SharedLinkPackAdapter constructor(
        private val dataArray: ArrayList<FirestoreSharedLink>,
        private val thumbnails: HashMap<String, HashMap<Int, Uri?>>,
        private val blockedSharedLinksActivity: BlockedSharedLinksActivity
    ) : RecyclerView.Adapter<PackDetailViewHolder>() {
        override fun getItemCount(): Int {
            return dataArray.size
        }

        override fun onBindViewHolder(holder: PackDetailViewHolder, i: Int) {
            val packDetail = dataArray[i]
            // Creates an empty slot map for links that have none yet, such as id-only
            // placeholders, so the lock below always has an object and the row shows no
            // thumbnails.
            var map = thumbnails[packDetail.firebaseId]
            if (map == null) {
                map = HashMap()
                thumbnails[packDetail.firebaseId] = map
            }
            // Position captured at bind time; showThumbnail compares it with the holder's current
            // position to skip drawing into a holder that was rebound to another row.
            val position = holder.bindingAdapterPosition
            val packUrl = buildProfileUrl(holder.linkView.context, packDetail.firebaseId)
            holder.linkView.text = packUrl
            val sharedPackReference = packDetail.approvedSharedStickerPackRef
            // Id-only placeholders, and links no longer approved or listed, fall through to the
            // "not listed anymore" text and get no click handler.
            if (packDetail.hasApproved == true && packDetail.listed && sharedPackReference != null && !sharedPackReference.path.isNullOrEmpty()) {
                holder.titleView.text = packDetail.approvedName
                holder.publisherView.text = packDetail.approvedPublisher
                holder.itemView.setOnClickListener { view ->
                    val intent =
                        Intent(blockedSharedLinksActivity, ViewPurchasePackActivity::class.java)
                    intent.putExtra("purchase-pack-path", packDetail.approvedSharedStickerPackRef.path)
                    intent.putExtra(
                        "sticker-pack-name",
                        packDetail.approvedName ?: packDetail.name
                    )
                    intent.putExtra(
                        "sticker-pack-author",
                        packDetail.approvedPublisher ?: packDetail.publisher
                    )
                    intent.putExtra(
                        "sticker-pack-downloads",
                        packDetail.downloads.toLong()
                    )
                    intent.putExtra(
                        "sticker-pack-stickers-qty",
                        packDetail.stickersQty.toInt()
                    )
                    intent.putExtra(
                        "sticker-pack-custom-tags",
                        ArrayList(packDetail.customTags)
                    )
                    // Social media links are passed only when the pack allows showing them.
                    if (packDetail.showSocialMedia) {
                        intent.putExtra(
                            "sticker-pack-social-media",
                            ArrayList(packDetail.socialMedia)
                        )
                    }
                    intent.putExtra("is-shared-link", true)
                    intent.putExtra("download-url", packUrl)
                    // Opens the pack screen through the interstitial check with request code 0 and
                    // the COMMUNITY prompt type.
                    blockedSharedLinksActivity.startActivityCheckingInterstitial(intent, 0, MyApplication.PromptType.COMMUNITY)
                }
            } else {
                holder.titleView.text =
                    holder.titleView.context.getString(R.string.pack_not_listed_anymore)
                holder.publisherView.text = ""
            }
            // A null download count is shown as 0.
            holder.downloadsView.text =
                formatCount(holder.downloadsView.context, packDetail.downloads ?: 0L)
            // Label text is the "downloads" string with colons removed and lower-cased in the
            // default locale, for example "Downloads:" becomes "downloads".
            holder.titleLabelView.text =
                holder.titleLabelView.context.getString(R.string.downloads).replace(":", "")
                    .lowercase(
                        Locale.getDefault()
                    )
            if (packDetail.stickersQty != null) {
                holder.stickerCountView.text = holder.stickerCountView.context
                    .getString(
                        R.string.stickers_qty,
                        packDetail.stickersQty
                    )
                holder.stickerCountView.visibility = View.VISIBLE
            } else {
                holder.stickerCountView.visibility = View.GONE
            }
            holder.removeLinkButton.visibility = View.VISIBLE
            holder.removeLinkButton.setOnClickListener { unblockPack(packDetail, holder) }
            // Hides all five thumbnail slots first, so a recycled row does not keep the previous
            // pack's images; only slots that have an entry are made visible again.
            for (index in 0..4) {
                holder.imageListLayout.getChildAt(index).visibility = View.INVISIBLE
            }
            val entries: Set<Map.Entry<Int, Uri?>>
            // Takes the map's monitor to read its entries, the same object the map is stored under
            // in thumbnails.
            synchronized(map) { entries = map!!.entries }
            for ((key, value) in entries) {
                showThumbnail(holder, value, position, key)
            }
        }

        /**
         * Runs on a background task: deletes the blocked-link row, removes the item from the
         * shared list under its lock, then on the UI thread notifies the removal and marks the
         * result dirty. If the remaining rows no longer overflow, it re-expands the app bar so it
         * is not left collapsed with nothing to scroll.
         */
        private fun unblockPack(packDetail: FirestoreSharedLink, holder: PackDetailViewHolder) {
            BaseActivity.ActivityAsyncTask.factory.create(blockedSharedLinksActivity).execute {
                val dao = CommunityDao(
                    blockedSharedLinksActivity
                )
                dao.openWritableDatabase()
                dao.removeBlockedLink(packDetail.firebaseId)
                synchronized(dataArray) { dataArray.remove(packDetail) }
                blockedSharedLinksActivity.runOnUiThread {
                    // The holder's position is read when the UI block runs, not when the button
                    // was tapped.
                    notifyItemRemoved(
                        holder.bindingAdapterPosition
                    )
                    if (!blockedSharedLinksActivity.isContentOverflowing) {
                        blockedSharedLinksActivity.binding.appBar.setExpanded(true, true)
                    }
                }
                blockedSharedLinksActivity.markDirty(true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackDetailViewHolder {
            // Inflated without a parent, so the layout params are set explicitly on the next line.
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.shared_link_blocked_list_item, null
            )
            // -1 is MATCH_PARENT for width and -2 is WRAP_CONTENT for height.
            view.layoutParams = ConstraintLayout.LayoutParams(-1, -2)
            return PackDetailViewHolder(view)
        }

        companion object {
            /**
             * Draws the Uri into child number slot of the image row, but only while the holder is
             * still bound to the position it had when binding began.
             */
            private fun showThumbnail(holder: PackDetailViewHolder, uri: Uri?, position: Int, slot: Int) {
                if (holder.bindingAdapterPosition == position) {
                    val view = holder.imageListLayout.getChildAt(slot) as SimpleDraweeView
                    view.setImageURI(uri, holder.imageListLayout.context)
                    view.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        binding = ActivityBlockedSharedLinksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Toolbar margins take the top, left and right system-bar insets; the content container
        // takes the side and bottom insets as padding. Returning CONSUMED keeps child views from
        // applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(binding.appBar) { v, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            val layoutParams = binding.toolbar.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.rightMargin = insets.right
            layoutParams.leftMargin = insets.left
            layoutParams.topMargin = insets.top
            binding.toolbar.layoutParams = layoutParams
            binding.contentContainer.setPaddingRelative(insets.left, 0, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }
        // Restores the dirty state after recreation so the result intent is set again.
        if (bundle != null && bundle.getBoolean("is-blocked-packs-dirty", false)) {
            markDirty(true)
        }
        // After confirmation, clears every blocked pack in a background task, marks the result
        // dirty, shows a toast and finishes the screen without reloading the list.
        binding.unblockAllButton.setOnClickListener { view ->
            AlertDialog.Builder(
                this@BlockedSharedLinksActivity
            )
                .setTitle(R.string.unblock_all_packs_confirmation)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(
                    R.string.unblock_all_packs
                ) { _: DialogInterface, _: Int ->
                    BaseActivity.ActivityAsyncTask.factory.create(this).execute {
                        val dao = CommunityDao(
                            this
                        )
                        dao.openWritableDatabase()
                        dao.clearBlockedPacks()
                        markDirty(true)
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                R.string.all_packs_unblocked,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        finish()
                    }
                }
                .show()
        }
        // The list and thumbnail map must exist before the adapter is built, because the adapter
        // keeps these same instances.
        firestore = FirebaseFirestore.getInstance()
        mAuth = FirebaseAuth.getInstance()
        blockedSharedLinks = ArrayList()
        thumbnails = HashMap()
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        sharedLinkPackAdapter = SharedLinkPackAdapter(blockedSharedLinks, thumbnails, this)
        binding.recyclerView.adapter = sharedLinkPackAdapter
        binding.recyclerView.layoutManager = linearLayoutManager
        val dividerItemDecoration =
            DividerItemDecoration(binding.recyclerView.context, linearLayoutManager.orientation)
        binding.recyclerView.addItemDecoration(dividerItemDecoration)
        binding.recyclerView.layoutManager = linearLayoutManager
        endlessScrollEventListener = object : EndlessScrollListener(linearLayoutManager, 2) {
            override fun onFirstVisibleChanged(firstVisibleItem: Int, recyclerView: RecyclerView) {
            }

            // page becomes the offset page * PAGE_LENGTH inside loadBlockedLinks.
            override fun onLoadMore(page: Int, recyclerView: RecyclerView) {
                if (hasMorePages) {
                    loadBlockedLinks(true, page)
                }
            }
        }
        binding.recyclerView.addOnScrollListener(endlessScrollEventListener)
        // With no signed-in user, the first load waits for anonymous sign-in; if sign-in fails, a
        // toast is shown and nothing is loaded.
        if (mAuth.currentUser == null) {
            // Balanced by the hideProgress call in either branch of the completion listener.
            showProgress()
            mAuth.signInAnonymously()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d(TAG, "signInAnonymously:success.")
                        hideProgress()
                        loadBlockedLinks(false, 0)
                    } else {
                        Toast.makeText(
                            this@BlockedSharedLinksActivity,
                            R.string.error_service_unavailable,
                            Toast.LENGTH_SHORT
                        ).show()
                        Log.e(TAG, "SignIn Error")
                        hideProgress()
                    }
                }
        } else {
            loadBlockedLinks(false, 0)
        }
    }

    /**
     * First load (loadMore false) replaces the list; later loads append one page.
     */
    private fun loadBlockedLinks(loadMore: Boolean, page: Int) {
        // For example, page 3 gives offset 30, while a first load always starts at 0.
        val offset: Int = if (loadMore) page * PAGE_LENGTH else 0
        // Every call raises the progress count once and must be matched by exactly one
        // hideProgress on each path below, or the spinner never hides.
        showProgress() // progress on
        BaseActivity.ActivityAsyncTask.factory.create(
            this,
            false
        ).execute {
            val dao = CommunityDao(
                this
            )
            dao.openReadableDatabase()
            val candidateBlockList = ArrayList<FirestoreSharedLink>()
            // Returns up to PAGE_LENGTH blocked-link rows starting at offset.
            val packBlockLinks = dao.queryBlockedLinks(offset.toLong(), PAGE_LENGTH)
            val pendingBlockList = ArrayList<String>()
            for (p in packBlockLinks) pendingBlockList.add((p as BlockedLink).sharedLinkId)
            // Any non-empty page allows one more request, even if it held fewer than PAGE_LENGTH
            // ids; the next empty page stops paging.
            if (pendingBlockList.isNotEmpty()) {
                hasMorePages = true
                // Only documents whose id is in this page and that are approved and listed are
                // returned, so blocked links that were unlisted come back as no match.
                firestore.collection("shared-links")
                    .whereEqualTo("has-approved", true)
                    .whereEqualTo("listed", true)
                    .whereIn(FieldPath.documentId(), pendingBlockList)
                    .limit(PAGE_LENGTH.toLong())
                    .get()
                    .addOnFailureListener {
                        // On failure the list is left unchanged and hasMorePages stays true, so
                        // scrolling can request the page again.
                        Toast.makeText(this, R.string.error_getting_sticker_pack, Toast.LENGTH_SHORT).show()
                        Log.e(TAG, it.message ?: "Error in query")
                        hideProgress()
                    }
                    .addOnSuccessListener { qs: QuerySnapshot ->
                        for (document in qs) {
                            val storedSharedLink =
                                document.toObject(FirestoreSharedLink::class.java).withId(document.id)
                                    .withDocumentReference(document.reference) as FirestoreSharedLink
                            candidateBlockList.add(storedSharedLink)
                            // Removing matched ids leaves only the ids that have no approved,
                            // listed document.
                            pendingBlockList.remove(storedSharedLink.firebaseId)
                            val linkThumbnails = HashMap<Int, Uri?>()
                            // Thumbnail slots follow the order of stickersThumbnailUrls, slot i
                            // taking URL i; any earlier map for this id is replaced.
                            for (i in storedSharedLink.stickersThumbnailUrls.indices) {
                                val url = storedSharedLink.stickersThumbnailUrls[i]
                                linkThumbnails[i] = Uri.parse(url)
                            }
                            thumbnails[document.id] = linkThumbnails
                        }
                        // Unmatched ids become placeholders carrying only their id, which the
                        // adapter shows as "not listed anymore" rows that can still be unblocked.
                        for (sharedLinkId in pendingBlockList) candidateBlockList.add(FirestoreSharedLink().withId(sharedLinkId) as FirestoreSharedLink)
                        var start = 0
                        // Under the list lock, start is the size before appending. For example, 10
                        // rows plus 4 new ones give notifyItemRangeInserted(10, 4), while a first
                        // load clears the list and refreshes everything.
                        synchronized(blockedSharedLinks) {
                            if (!loadMore) {
                                blockedSharedLinks.clear()
                                binding.recyclerView.scrollToPosition(0)
                            }
                            start = blockedSharedLinks.size
                            blockedSharedLinks.addAll(candidateBlockList)
                        }
                        runOnUiThread {
                            if (loadMore) {
                                sharedLinkPackAdapter.notifyItemRangeInserted(start, candidateBlockList.size)
                            } else {
                                sharedLinkPackAdapter.notifyDataSetChanged()
                            }
                            hideProgress()
                        }
                    }
            } else {
                // An empty page only hides the spinner and turns paging off; the current list is
                // kept as it is.
                runOnUiThread { hideProgress() }
                hasMorePages = false
            }
        }
    }

    override fun hideProgress() {
        // Hides the spinner once the count drops to zero or below.
        lock.withLock { if (progressCounter.decrementAndGet() <= 0) binding.progressView.visibility = View.INVISIBLE }
    }

    override fun showProgress() {
        // Shows the spinner whenever at least one operation is counted.
        lock.withLock { if (progressCounter.incrementAndGet() > 0) binding.progressView.visibility = View.VISIBLE }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("is-blocked-packs-dirty", dirty)
    }

    /**
     * Updates the result only when the value changes, so repeated calls with the same value leave
     * the existing result intent unchanged.
     */
    fun markDirty(dirty: Boolean) {
        if (this.dirty != dirty) {
            this.dirty = dirty
            val data = Intent()
            data.putExtra("is-blocked-packs-dirty", dirty)
            setResult(RESULT_OK, data)
        }
    }

    companion object {
        /**
         * Used for the database page size, the Firestore limit and the offset step between pages.
         */
        private const val PAGE_LENGTH = 10
        private const val TAG = "BlockedSharedLinksAct"
    }
}
