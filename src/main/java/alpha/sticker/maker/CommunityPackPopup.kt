/*
 * Shows the Community tab's items as a full-screen vertical pager in a PopupWindow and keeps image
 * loads, ads and the list in step with the page on screen. The constructor flattens the list into
 * pagerItems, whose order sets pager positions, and StickerPagerAdapter builds a page fragment for
 * each by its hiddenKind code. On each page change, PageChangeHandler restarts the auto-advance
 * timer, prefetches the next two pages in the swipe direction, cancels loads for the page just
 * left and scrolls the list to the shown item. The companion holds state shared by all popups: the
 * open popups, in-flight prefetches by key, and one preloaded native ad and one banner, each group
 * behind its own lock. Call scrollToLink or scrollToSticker before show, since showPopup reads
 * startPosition.
 */
package alpha.sticker.maker

import alpha.draw.store.AppExecutors
import alpha.draw.store.ChildFriendlyPrefs
import alpha.draw.store.CommunityDao
import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.firestore.FirestoreSticker
import alpha.sticker.pixel.Dismissable
import alpha.sticker.pixel.SyncedIndexedStore
import app.ads.AdMediatorManager.AdBanner
import app.ads.AdMediatorManager.AdBanner.AdBannerListener
import app.ads.AdMediatorManager.AdErrorInfo
import app.ads.AdMediatorManager.AdNetwork
import app.ads.AdMediatorManager.BannerSize
import app.ads.AdMediatorManager.NativeAdBinder
import app.ads.AdMediatorManager.NativeAdHandle
import app.ads.AdMediatorManager.NativeAdHandle.NativeAdLoadListener
import app.ads.AdMediatorManager
import app.drarevio.SharedListAdapter
import app.packlist.CommunityPackListFragment
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.facebook.datasource.DataSource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.request.ImageRequest
import com.google.firebase.firestore.DocumentReference
import community.BlockedLink
import java.util.Date
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref

/**
 * Full-screen pager over the Community tab's items, opened on one of them: a shared pack, a shared
 * sticker, a blocked item or an ad page each. Sticker pairs of the list are paged one sticker at a
 * time; swiping up moves to the next item.
 */
class CommunityPackPopup(
    title: String,
    val importLinkActivity: StickerPackImportActivity,
    private val fragment: CommunityPackListFragment,
    val listAdapter: SharedListAdapter?,
    private val items: List<*>,
    val hiddenElements: HashSet<String>
) : Dismissable {
    /**
     * System bar insets, written by the insets listener and copied into every page fragment the
     * adapter creates, so a new page starts with the latest bounds.
     */
    val insetsRect = Rect()
    /**
     * Holds at most one running auto-advance timer: onPageSelected cancels it before starting
     * another, and onDismissed cancels it.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Flat page list: its indices are pager positions and its ids are the adapter's item ids.
     */
    val pagerItems = SyncedIndexedStore()
    private val rootView: View = View.inflate(importLinkActivity, R.layout.popup_community_pack, null)
    private val viewPager: ViewPager2 = rootView.findViewById(R.id.view_pager)
    val swipeUpIcon: View = rootView.findViewById(R.id.swipe_up_icon)
    /**
     * Assigned last in init, after the root view's listeners are in place.
     */
    private val popup: PopupWindow
    /**
     * Stays 0 unless scrollToLink or scrollToSticker sets it; showPopup applies it.
     */
    private var startPosition = 0

    init {
        // Synchronizes on the same list object that onPageSelected locks while searching it.
        // Example: a list [pack, pair(s1, s2), null, pair(s3, null)] yields pages [pack, s1, s2,
        // s3].
        synchronized(items) {
            for (item in items) {
                when (item) {
                    is SharedListAdapter.StickerPair -> {
                        item.firstSticker?.let { pagerItems.add(it) }
                        item.secondSticker?.let { pagerItems.add(it) }
                    }
                    // Null entries get no page, so pager positions and list indices can differ.
                    null -> Unit
                    else -> pagerItems.add(item)
                }
            }
        }
        val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = title
        // The toolbar's navigation button closes the popup the same way the back key does.
        toolbar.setNavigationOnClickListener { dismiss() }
        val menuItem = toolbar.menu.findItem(R.id.action_search)
        // The action view may be null; then no search listener is set and PageChangeHandler
        // receives a null SearchView.
        val searchView = menuItem.actionView as SearchView?
        searchView?.apply {
            val searchManager = importLinkActivity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
            setSearchableInfo(searchManager.getSearchableInfo(importLinkActivity.componentName))
            setOnQueryTextListener(SearchQueryListener(this, menuItem))
        }
        // Bars are read on every inset change and pushed to each BoundsFragment held by the
        // Community fragment's child manager, which includes the pager's pages because the adapter
        // is built on that fragment. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            insetsRect.set(bars.left, bars.top, bars.right, bars.bottom)
            for (page in fragment.childFragmentManager.fragments)
                (page as? BoundsFragment)?.updateBounds(insetsRect)
            insets
        }
        // Vertical paging is what makes an upward swipe move to the next item.
        viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        viewPager.adapter = StickerPagerAdapter(pagerItems, fragment)
        // The IntRef starts at 0 and carries the last selected position between page changes.
        viewPager.registerOnPageChangeCallback(
            PageChangeHandler(searchView, this, menuItem, Ref.IntRef(), ITEMS_PER_PAGE, items)
        )
        // Focus in touch mode lets the root view get key events. Back closes the popup and is
        // consumed; any other key returns false and passes on.
        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) dismiss()
            keyCode == KeyEvent.KEYCODE_BACK
        }
        // A focusable popup takes key input, which the back handling needs. The dismiss listener
        // runs cleanup however the window closes.
        popup = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            isFocusable = true
            setOnDismissListener { onDismissed() }
        }
    }

    /**
     * An item not found gives index -1, which is raised to 0. The popup is returned so the call
     * can be chained with show().
     */
    fun scrollToLink(link: FirestoreSharedLink): CommunityPackPopup {
        startPosition = pagerItems.indexOf(link).coerceAtLeast(0)
        return this
    }

    /**
     * As with links, a sticker not in the pager (or null) leaves the start at position 0.
     */
    fun scrollToSticker(sticker: FirestoreSharedSticker?): CommunityPackPopup {
        startPosition = pagerItems.indexOf(sticker).coerceAtLeast(0)
        return this
    }

    fun show(): Dismissable {
        showPopup()
        return this
    }

    fun showPopup() {
        // Registered so that onQuerySubmitted can close it; onDismissed removes it again.
        synchronized(openPopups) { openPopups.add(this) }
        // Jumps to the start page without a smooth scroll, before the window appears.
        viewPager.setCurrentItem(startPosition, false)
        // The full-size window is centered over the activity's decor view.
        popup.showAtLocation(importLinkActivity.window.decorView, Gravity.CENTER, 0, 0)
        // The hint fades out once; when it ends HideOnAnimationEndListener takes it away.
        swipeUpIcon.animate().alpha(0f).setStartDelay(1500).setDuration(1000)
            .setListener(HideOnAnimationEndListener(this)).start()
    }

    override fun dismiss(): Dismissable {
        // When the window is showing, its dismiss listener calls onDismissed; otherwise cleanup
        // runs directly, so calling dismiss on a popup never shown still cancels its timer and
        // loads. Calling it again repeats the cleanup.
        if (popup.isShowing) popup.dismiss() else onDismissed()
        return this
    }

    private fun onDismissed() {
        countDownTimer?.cancel()
        synchronized(openPopups) { openPopups.remove(this) }
        // Each link or sticker page's prefetches are cancelled by its firebaseId, the same key
        // prefetch used to store them.
        for (i in 0 until pagerItems.size()) {
            when (val item = pagerItems.getAt(i)) {
                is FirestoreSharedLink -> cancelLinkLoad(item)
                is FirestoreSharedSticker -> cancelStickerLoad(item)
            }
        }
        // Dropping the adapter removes its page fragments from the Community tab's fragments.
        viewPager.adapter = null
    }

    /**
     * The auto-advance: a link or sticker page left open for its delay moves on to the next item.
     */
    fun autoAdvanceFrom(item: Any) {
        // Advances only if the page that started the timer is still current and is not the last
        // one. Example: with 5 pages on position 4, 4 + 1 is not below 5, so nothing moves.
        val position = viewPager.currentItem
        if (pagerItems.getAt(position) == item && position + 1 < pagerItems.size())
            viewPager.setCurrentItem(position + 1, true)
    }

    /**
     * block calls onBlockStarted on the caller's thread, then onBlockFinished and onBlocked in
     * that order on its worker thread.
     */
    interface BlockCallback {
        fun onBlockStarted()
        fun onBlockFinished()
        fun onBlocked()
    }

    interface ReportCallback {
        fun onReported()
    }

    /**
     * Wired to the toolbar's SearchView: empty text folds the field, submitting closes every
     * popup.
     */
    class SearchQueryListener(
        private val searchView: SearchView,
        private val menuItem: MenuItem
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String?): Boolean {
            // Clearing the query closes the search field
            if ((newText == null || newText.isEmpty()) && !searchView.isIconified) {
                searchView.isIconified = true
                menuItem.collapseActionView()
            }
            // Returning false leaves the SearchView's own handling in place.
            return false
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            // Open popups close before the search goes ahead; returning false lets the SearchView
            // run its default submit through the searchable info set in init.
            onQuerySubmitted()
            return false
        }
    }

    companion object {
        /**
         * Number of pack stickers prefetched per page, handed to PageChangeHandler as perPage:
         * page 0 covers sorted stickers 0 to 8.
         */
        private const val ITEMS_PER_PAGE = 9

        /**
         * interstitialAdLock guards interstitialAd, interstitialCallback and
         * isInterstitialAdLoading; nativeAdLock guards the three native fields.
         */
        val interstitialAdLock = ReentrantLock()
        val nativeAdLock = ReentrantLock()
        /**
         * A waiting listener that AdLoadCallback calls on the next banner result and then clears,
         * so it hears at most one result.
         */
        var interstitialCallback: AdBannerListener? = null
        var interstitialAd: AdBanner? = null
        /**
         * Keeps at most one banner request in flight; set by takeInterstitialAd and reset by
         * AdSizeCheckCallback or FallbackAdLoadCallback when a load ends.
         */
        var isInterstitialAdLoading = false
        var nativeCallback: NativeAdLoadListener? = null
        var nativeAd: NativeAdHandle? = null
        /**
         * Keeps at most one native request in flight; set by takeNativeAd and reset by
         * NativeAdVisibilityCallback.
         */
        var isNativeAdLoading = false

        /**
         * Guarded by synchronizing on itself.
         */
        private val openPopups = ArrayList<CommunityPackPopup>()
        /**
         * In-flight disk prefetches keyed by shared link id or sticker firebaseId, so that one
         * key's loads can be closed together.
         */
        private val loads = HashMap<String, MutableList<DataSource<Void?>>>()

        /**
         * A search leaves the community items: every open popup closes.
         */
        fun onQuerySubmitted() {
            // Works on a copy because each dismiss removes its popup from openPopups under the
            // same lock.
            val popups = synchronized(openPopups) { ArrayList(openPopups) }
            popups.forEach { it.dismiss() }
        }

        /**
         * Prefetches the thumbnails of one page of a pack's stickers, reading the pack's stickers
         * once into SharedLinkFragment.sharedLinkCache.
         */
        fun loadStickerPage(sharedLinkId: String, packRef: DocumentReference, page: Int, perPage: Int) {
            // A cached snapshot skips the Firestore read.
            val cached = SharedLinkFragment.sharedLinkCache[sharedLinkId]
            if (cached != null) {
                prefetchSlice(sharedLinkId, cached.documents.map { it.toObject(FirestoreSticker::class.java)!! }, page, perPage)
                return
            }
            // The read is asynchronous. An empty result is neither cached nor prefetched, so the
            // next call reads again.
            packRef.collection("stickers").get().addOnSuccessListener { snapshot ->
                if (snapshot.isEmpty) return@addOnSuccessListener
                SharedLinkFragment.sharedLinkCache[sharedLinkId] = snapshot
                prefetchSlice(sharedLinkId, snapshot.documents.map { it.toObject(FirestoreSticker::class.java)!! }, page, perPage)
            }
        }

        private fun prefetchSlice(sharedLinkId: String, stickers: List<FirestoreSticker>, page: Int, perPage: Int) {
            // Sorting before slicing keeps pages stable across calls. Example: 20 stickers, page
            // 2, perPage 9 gives from 18 and end min(27, 20) = 20, so 2 stickers; page 3 starts at
            // min(27, 20) = 20 and yields an empty slice.
            val sorted = stickers.sortedWith(StickerOrderComparator())
            val from = (page * perPage).coerceAtMost(sorted.size)
            for (sticker in sorted.subList(from, (from + perPage).coerceAtMost(sorted.size)))
                (sticker.thumbnail2Url ?: sticker.fileUrl)?.let { prefetch(sharedLinkId, Uri.parse(it)) }
        }

        fun loadStickerImage(sticker: FirestoreSharedSticker) {
            // Stored under the sticker's own firebaseId, which cancelStickerLoad uses.
            sticker.fileUrl?.let { prefetch(sticker.firebaseId, Uri.parse(it)) }
        }

        private fun prefetch(key: String, uri: Uri) {
            // Fetches into Fresco's disk cache without decoding; the returned DataSource is kept
            // so closing it can stop the load.
            val source = Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(uri), null)
            synchronized(loads) { loads.getOrPut(key) { ArrayList() }.add(source) }
        }

        private fun cancelLoads(key: String) {
            // The list is removed under the lock but closed outside it.
            synchronized(loads) { loads.remove(key) }?.forEach { it.close() }
        }

        fun cancelLinkLoad(link: FirestoreSharedLink) = cancelLoads(link.firebaseId)

        fun cancelStickerLoad(sticker: FirestoreSharedSticker) = cancelLoads(sticker.firebaseId)

        /**
         * Takes the preloaded native ad, if any, and starts loading the next one.
         */
        fun takeNativeAd(activity: Activity, adMediatorManager: AdMediatorManager): NativeAdHandle? {
            // Returns the stored ad (null if none is ready) and clears the field, so each
            // preloaded ad goes to one caller. A new load starts only if none is running: the
            // first call returns null and starts the preload for the next call.
            nativeAdLock.lock()
            try {
                val ad = nativeAd
                nativeAd = null
                if (!isNativeAdLoading) {
                    isNativeAdLoading = true
                    // Maps the native ad's parts to views of the page layout; the media view id
                    // depends on the active network.
                    val binder = NativeAdBinder.NativeAdBinderBuilder(R.layout.view_native_ad_page)
                        .setMediaContentViewId(
                            when (adMediatorManager.network) {
                                AdNetwork.APPLOVIN -> R.id.applovin_media
                                AdNetwork.ADMOB -> R.id.admob_media
                            }
                        )
                        .setHeadlineViewId(R.id.ad_headline)
                        .setBodyViewId(R.id.ad_body)
                        .setCallToActionViewId(R.id.ad_call_to_action)
                        .setIconViewId(R.id.ad_icon)
                        .setPriceViewId(R.id.ad_price)
                        .setOptionsViewId(R.id.ad_options)
                        .setAdvertiserViewId(R.id.ad_advertiser)
                        .build()
                    // Results pass through NativeAdVisibilityCallback, which stores the ad, then
                    // NativeAdLoadCallback, which tells any waiting nativeCallback.
                    NativeAdHandle.load(
                        adMediatorManager, "YOUR_NATIVE_AD_UNIT_ID", adMediatorManager.requestProvider, true, binder,
                        NativeAdVisibilityCallback(activity, adMediatorManager, NativeAdLoadCallback())
                    )
                }
                return ad
            } finally {
                nativeAdLock.unlock()
            }
        }

        /**
         * Takes the preloaded banner, if any, and starts loading the next one sized to the
         * fragment's slot.
         */
        fun takeInterstitialAd(activity: Activity, adMediatorManager: AdMediatorManager, fragment: Fragment): AdBanner? {
            // Same hand-out-once pattern as takeNativeAd, guarded by interstitialAdLock; the new
            // banner is sized to the fragment's view.
            interstitialAdLock.lock()
            try {
                val ad = interstitialAd
                interstitialAd = null
                if (!isInterstitialAdLoading) {
                    // Without an attached fragment there is no view to size from. The waiting
                    // callback gets NoFragmentError, the loading flag stays false and the next
                    // call tries again.
                    if (!fragment.isAdded) {
                        AdLoadCallback().onLoadFailed(NoFragmentError())
                        return ad
                    }
                    isInterstitialAdLoading = true
                    // The slot's current width and height bound the banner, so a view not yet laid
                    // out passes zero sizes.
                    val slot = fragment.requireView()
                    val unitId = when (adMediatorManager.network) {
                        AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_AD_UNIT_ID"
                        AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
                    }
                    // Results pass through AdSizeCheckCallback, which stores or upgrades the
                    // banner, then AdLoadCallback, which tells the waiting interstitialCallback.
                    adMediatorManager.createAdaptiveBanner(unitId, slot.width, slot.height, activity).load(
                        adMediatorManager.requestProvider,
                        AdSizeCheckCallback(activity, slot.width, slot.height, AdLoadCallback(), adMediatorManager, fragment)
                    )
                }
                return ad
            } finally {
                interstitialAdLock.unlock()
            }
        }

        /**
         * Reports allow as long as the community content level can still be restricted further.
         */
        fun canReport(context: Context): Boolean =
            ChildFriendlyPrefs.getContentLevel(context) < ChildFriendlyPrefs.LEVEL_ALLOW_NOTHING

        fun showBlockDialog(context: Context, sharedLinkId: String, confirm: Boolean, callback: BlockCallback) {
            // Without confirm the block is stored at once, with no dialog.
            if (!confirm) {
                block(context, sharedLinkId, callback)
                return
            }
            AlertDialog.Builder(context)
                .setTitle(R.string.block_pack_title)
                .setMessage(R.string.block_pack_message)
                .setPositiveButton(R.string.block) { _, _ -> block(context, sharedLinkId, callback) }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /**
         * Stores the block in community.db off the UI thread; the callback hears each step.
         */
        fun block(context: Context, sharedLinkId: String, callback: BlockCallback) {
            // Reported on the caller's thread before the worker starts; the application context
            // keeps the thread from holding the activity.
            callback.onBlockStarted()
            val appContext = context.applicationContext
            // The database write runs on a new thread, and the last two callbacks run there after
            // blockLink returns. If opening or writing throws, neither is called.
            Thread {
                val dao = CommunityDao(appContext)
                dao.openWritableDatabase()
                dao.blockLink(BlockedLink().apply {
                    this.sharedLinkId = sharedLinkId
                    blockedDate = Date()
                })
                callback.onBlockFinished()
                callback.onBlocked()
            }.start()
        }

        /**
         * A report counts towards the community content level and blocks the pack unless it is
         * blocked already.
         */
        fun showReportDialog(
            fragment: Fragment, sharedLinkId: String, blocked: Boolean,
            reportCallback: ReportCallback, blockCallback: BlockCallback
        ) {
            // requireContext throws if the fragment is not attached.
            val context = fragment.requireContext()
            AlertDialog.Builder(context)
                .setTitle(R.string.report_pack_title)
                .setMessage(R.string.report_pack_message)
                .setPositiveButton(R.string.report) { _, _ ->
                    ChildFriendlyPrefs.setChildFriendly(context, true)
                    // On confirm, child-friendly mode is switched on first, then the report is
                    // announced, then the pack is blocked if it is not blocked yet.
                    reportCallback.onReported()
                    if (!blocked) block(context, sharedLinkId, blockCallback)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        fun showShareLinkDialog(context: Context, url: String, publisher: String, name: String) {
            // A plain-text ACTION_SEND with the pack name as subject and a formatted text of name,
            // publisher and url.
            val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, name)
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_pack_text, name, publisher, url))
            // A chooser lets the user pick the target app each time.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_pack)))
        }

        /**
         * Last link of the banner chain: forwards a result to the waiting interstitialCallback
         * once and clears it. Storing the banner is left to AdSizeCheckCallback.
         */
        class AdLoadCallback : AdBannerListener {
            override fun onLoadFailed(adError: AdErrorInfo) {
                interstitialAdLock.lock()
                try {
                    interstitialCallback?.onLoadFailed(adError)
                    interstitialCallback = null
                } finally {
                    interstitialAdLock.unlock()
                }
            }

            override fun onLoaded(ad: AdBanner) {
                interstitialAdLock.lock()
                try {
                    if (interstitialCallback != null) {
                        interstitialCallback!!.onLoaded(ad)
                    }
                    interstitialCallback = null
                } finally {
                    interstitialAdLock.unlock()
                }
            }
        }

        /**
         * First receiver of a banner load: drops it if the activity is going away, keeps it if it
         * is tall enough for the slot, or tries a rectangle banner in its place.
         */
        class AdSizeCheckCallback(
            private val activity: Activity,
            private val width: Int,
            private val height: Int,
            private val listener: AdBannerListener?,
            private val adMediatorManager: AdMediatorManager,
            private val fragment: Fragment
        ) : AdBannerListener {

            /**
             * Receives the rectangle load. On success it destroys the smaller banner stored before
             * and keeps the rectangle; on failure that smaller banner stays stored and only the
             * loading flag is reset.
             */
            class FallbackAdLoadCallback(private val listener: AdBannerListener?) : AdBannerListener {
                override fun onLoadFailed(adError: AdErrorInfo) {
                    interstitialAdLock.lock()
                    try {
                        isInterstitialAdLoading = false
                    } finally {
                        interstitialAdLock.unlock()
                    }
                    // Listeners are called after the lock is released.
                    listener?.onLoadFailed(adError)
                }

                override fun onLoaded(ad: AdBanner) {
                    interstitialAdLock.lock()
                    try {
                        interstitialAd?.destroy()
                        interstitialAd = ad
                        isInterstitialAdLoading = false
                    } finally {
                        interstitialAdLock.unlock()
                    }
                    listener?.onLoaded(ad)
                }
            }

            override fun onLoadFailed(adError: AdErrorInfo) {
                // A failed load clears any stored banner and the loading flag, then passes the
                // error on.
                Log.e("CommunityPagerPopup", adError.message)
                interstitialAdLock.lock()
                try {
                    interstitialAd = null
                    isInterstitialAdLoading = false
                } finally {
                    interstitialAdLock.unlock()
                }
                listener?.onLoadFailed(adError)
            }

            override fun onLoaded(ad: AdBanner) {
                // When the activity is going away, the banner is destroyed and not stored, and the
                // listener is not called, so a waiting interstitialCallback stays set.
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    ad.destroy()
                    interstitialAdLock.lock()
                    try {
                        isInterstitialAdLoading = false
                    } finally {
                        interstitialAdLock.unlock()
                    }
                } else {
                    with(ad.view) {
                        // Measured with AT_MOST so the reported height is what the banner takes
                        // within the slot.
                        measure(
                            View.MeasureSpec.makeMeasureSpec(
                                this@AdSizeCheckCallback.width, View.MeasureSpec.AT_MOST
                            ), View.MeasureSpec.makeMeasureSpec(
                                this@AdSizeCheckCallback.height, View.MeasureSpec.AT_MOST
                            )
                        )
                        val measuredHeight = measuredHeight
                        // Half the slot height is the threshold. Example: in a 600-pixel slot a
                        // 350-pixel banner is kept; a 100-pixel one goes on to the rectangle
                        // check.
                        if (measuredHeight > this@AdSizeCheckCallback.height * 0.5) {
                            interstitialAdLock.lock()
                            try {
                                interstitialAd = ad
                                isInterstitialAdLoading = false
                            } finally {
                                interstitialAdLock.unlock()
                            }
                            listener?.onLoaded(ad)
                        } else {
                            // A small banner is replaced by a rectangle one when that fits
                            val maxHeightForMRECAd = adMediatorManager.getHeight(BannerSize.RECTANGLE)
                            // The rectangle is tried only if it fits the slot and is taller than
                            // the current banner. Example: rectangle 250, slot 600, banner 100
                            // loads it; with a 200 slot the 100 banner is kept.
                            if (maxHeightForMRECAd <= this@AdSizeCheckCallback.height && maxHeightForMRECAd > measuredHeight) {
                                val unitId = when (adMediatorManager.network) {
                                    AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_MREC_AD_UNIT_ID"
                                    AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
                                }
                                interstitialAdLock.lock()
                                try {
                                    // The small banner is stored at once so that it stays
                                    // available if the rectangle fails; the loading flag stays set
                                    // until FallbackAdLoadCallback finishes.
                                    interstitialAd = ad
                                } finally {
                                    interstitialAdLock.unlock()
                                }
                                adMediatorManager.createBanner(unitId, BannerSize.RECTANGLE, activity)
                                    .load(adMediatorManager.requestProvider, FallbackAdLoadCallback(listener))
                            } else {
                                // A rectangle that does not fit or is not taller leaves the small
                                // banner as the result.
                                interstitialAdLock.lock()
                                try {
                                    interstitialAd = ad
                                    isInterstitialAdLoading = false
                                } finally {
                                    interstitialAdLock.unlock()
                                }
                                listener?.onLoaded(ad)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Last link of the native chain: forwards a result to the waiting nativeCallback once and
         * clears it.
         */
        class NativeAdLoadCallback : NativeAdLoadListener {
            override fun onLoadFailed(adError: AdErrorInfo) {
                nativeAdLock.lock()
                try {
                    nativeCallback?.onLoadFailed(adError)
                    nativeCallback = null
                } finally {
                    nativeAdLock.unlock()
                }
            }

            override fun onLoaded(ad: NativeAdHandle) {
                nativeAdLock.lock()
                try {
                    nativeCallback?.onLoaded(ad)
                    nativeCallback = null
                } finally {
                    nativeAdLock.unlock()
                }
            }
        }

        /**
         * First receiver of a native load: drops the ad if the activity is going away, otherwise
         * prepares its view and stores it for takeNativeAd.
         */
        class NativeAdVisibilityCallback(
            private val activity: Activity,
            private val adMediatorManager: AdMediatorManager,
            private val listener: NativeAdLoadListener?
        ) : NativeAdLoadListener {
            override fun onLoadFailed(adError: AdErrorInfo) {
                // A failure clears the stored ad and the loading flag before the error is passed
                // on.
                Log.e("CommunityPagerPopup", adError.message)
                nativeAdLock.lock()
                try {
                    nativeAd = null
                    isNativeAdLoading = false
                } finally {
                    nativeAdLock.unlock()
                }
                listener?.onLoadFailed(adError)
            }

            override fun onLoaded(ad: NativeAdHandle) {
                // As with banners, a destroyed ad is not passed to the listener.
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    ad.destroy()
                    nativeAdLock.lock()
                    try {
                        isNativeAdLoading = false
                    } finally {
                        nativeAdLock.unlock()
                    }
                } else {
                    // Hide the media view that belongs to the other ad network
                    val mediaView = when (adMediatorManager.network) {
                        AdNetwork.APPLOVIN -> ad.view.findViewById<View>(R.id.admob_media)
                        AdNetwork.ADMOB -> ad.view.findViewById<View>(R.id.applovin_media)
                    }
                    // The layout holds a media view for each network, and only the active
                    // network's view stays visible.
                    mediaView?.visibility = View.GONE
                    nativeAdLock.lock()
                    try {
                        nativeAd = ad
                        isNativeAdLoading = false
                    } finally {
                        nativeAdLock.unlock()
                    }
                    listener?.onLoaded(ad)
                }
            }
        }

        /**
         * Passed to the banner callback chain when takeInterstitialAd finds no attached fragment.
         */
        class NoFragmentError : AdErrorInfo {
            override val message: String = "Fragment not attached to Activity"
        }

        /**
         * A sticker without an order gets one from stickerSortKey of its imageFileName, converted
         * with toInt. The value is written back into the sticker, so later sorts reuse it.
         */
        class StickerOrderComparator : Comparator<FirestoreSticker> {
            override fun compare(a: FirestoreSticker, b: FirestoreSticker): Int {
                if (a.order == null) {
                    a.order = AppExecutors.stickerSortKey(a.imageFileName).toInt()
                }
                if (b.order == null) {
                    b.order = AppExecutors.stickerSortKey(b.imageFileName).toInt()
                }
                return a.order!!.compareTo(b.order!!)
            }
        }
    }

    /**
     * After the fade, GONE removes the hint from layout and touch handling.
     */
    class HideOnAnimationEndListener(private val popup: CommunityPackPopup) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            popup.swipeUpIcon.visibility = View.GONE
        }
    }

    /**
     * Uses the store's stable ids as item ids, so FragmentStateAdapter can match saved fragments
     * to items; containsItem tells it whether an id still exists.
     */
    inner class StickerPagerAdapter(private val store: SyncedIndexedStore, fragment: CommunityPackListFragment) : FragmentStateAdapter(fragment) {
        override fun containsItem(itemId: Long): Boolean = store.containsId(itemId)
        override fun createFragment(position: Int): BoundsFragment {
            // The fragment is built from the item looked up by id, and that id goes into
            // newInstance.
            val id = store.findIdFor(position)
            val element = store.getById(id)
            // Kind codes choose the page type: hidden items get the blocked page, anything that is
            // no link or sticker an ad page.
            return when (BoundsFragment.hiddenKind(element, hiddenElements)) {
                0 -> SharedLinkFragment.newInstance(id, element)
                1 -> BlockedItemFragment.newInstance(id, element)
                103 -> SharedStickerFragment.newInstance(id, element)
                else -> StickerAdFragment.newInstance(id, element)
            }.also {
                    // Each new fragment gets the current insets, importActivity and communityFragment before the
                    // pager uses it.
                    it.updateBounds(insetsRect)
                    it.importActivity = this@CommunityPackPopup.importLinkActivity
                    it.communityFragment = fragment
                }
        }

        /**
         * The page count and ids read the store live, so they follow changes to pagerItems.
         */
        override fun getItemCount(): Int = store.size()
        override fun getItemId(position: Int): Long = store.findIdFor(position)
    }

    /**
     * Runs on every page selection with the store locked; lastPage holds the previous position,
     * which gives the swipe direction and the page whose loads are stopped.
     */
    class PageChangeHandler(
        private val searchView: SearchView?,
        private val popup: CommunityPackPopup,
        private val menuItem: MenuItem,
        private val lastPage: Ref.IntRef,
        private val perPage: Int,
        private val items: List<*>
    ) : ViewPager2.OnPageChangeCallback() {

        /**
         * The interval equals the full time, so onTick does no work and only onFinish matters; it
         * passes the item it was started for.
         */
        class AutoAdvanceTimer(
            millisInFuture: Long,
            private val popup: CommunityPackPopup,
            private val item: Any
        ) : CountDownTimer(millisInFuture, millisInFuture) {

            override fun onFinish() = popup.autoAdvanceFrom(item)
            override fun onTick(millisUntilFinished: Long) = Unit
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // Any page change folds an open search field.
            if (searchView != null) {
                if (!searchView.isIconified) {
                    searchView.isIconified = true
                    menuItem.collapseActionView()
                }
            }

            // The old page's timer is cancelled before a new one can start, so at most one runs.
            popup.countDownTimer?.cancel()

            // The store stays locked for every read below, so positions and items agree
            // throughout.
            popup.pagerItems.lock()
            try {
                val page = popup.pagerItems.getAt(position)
                // With no item at the position nothing else happens and lastPage is left
                // unchanged.
                if (page != null) {
                    val kind = BoundsFragment.hiddenKind(page, popup.hiddenElements)
                    // Pages of kind 0 and 103 move on by themselves after a delay
                    val delay = when (kind) {
                        // Kind 0 pages wait 10 s and kind 103 pages 6 s; other kinds get no timer.
                        0 -> 10000L
                        103 -> 6000L
                        else -> null
                    }
                    if (delay != null) {
                        popup.countDownTimer = AutoAdvanceTimer(delay, popup, page).start()
                    }

                    // Preload the next two pages in the swipe direction
                    var nextPage = popup.pagerItems.getAt(if (lastPage.element <= position) position + 1 else position - 1)
                    // lastPage at or below position counts as forward, including the first
                    // selection at 0. Example: going from 3 to 4 loads 5 and 6; going from 4 to 3
                    // loads 2 and 1.
                    if (nextPage != null) {
                        when (BoundsFragment.hiddenKind(nextPage, popup.hiddenElements)) {
                            0 -> {
                                val link = nextPage as FirestoreSharedLink
                                // Only the first page of a pack's stickers is prefetched.
                                loadStickerPage(link.firebaseId, link.approvedSharedStickerPackRef, 0, perPage)
                            }
                            103 -> loadStickerImage(nextPage as FirestoreSharedSticker)
                            else -> Unit
                        }
                    }

                    nextPage = popup.pagerItems.getAt(if (lastPage.element <= position) position + 2 else position - 2)
                    if (nextPage != null) {
                        when (BoundsFragment.hiddenKind(nextPage, popup.hiddenElements)) {
                            0 -> {
                                val link = nextPage as FirestoreSharedLink
                                loadStickerPage(link.firebaseId, link.approvedSharedStickerPackRef, 0, perPage)
                            }
                            103 -> loadStickerImage(nextPage as FirestoreSharedSticker)
                            else -> Unit
                        }
                    }

                    // Stop loading for the page that was left
                    val previousPage = popup.pagerItems.getAt(lastPage.element)
                    // Closes the prefetches stored under the left item's key.
                    if (previousPage != null) {
                        when (BoundsFragment.hiddenKind(previousPage, popup.hiddenElements)) {
                            0 -> cancelLinkLoad(previousPage as FirestoreSharedLink)
                            103 -> cancelStickerLoad(previousPage as FirestoreSharedSticker)
                            else -> Unit
                        }
                    }

                    // Kind 2 pages leave the list where it is. The list index is found by search
                    // because skipped nulls and sticker pairs make it differ from the pager
                    // position; a sticker matches the pair that holds it.
                    if (kind != 2 && popup.listAdapter != null) {
                        synchronized(items) {
                            val index = items.indexOfFirst {
                                if (page is FirestoreSharedSticker && it is SharedListAdapter.StickerPair) {
                                    it.firstSticker == page || it.secondSticker == page
                                } else it == page
                            }
                            popup.listAdapter!!.scrollTo(index, false)
                        }
                    }
                    // Updated only after a non-null page, for the next call's direction and
                    // previous page.
                    lastPage.element = position
                }
            } finally {
                // Released in finally so an exception cannot leave the store locked.
                popup.pagerItems.unlock()
            }
        }
    }
}
