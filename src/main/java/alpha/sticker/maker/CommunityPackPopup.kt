package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.firestore.FirestoreSticker
import alpha.sticker.pixel.SyncedIndexedStore
import app.ads.AdMediatorManager.AdBanner
import app.ads.AdMediatorManager.AdBanner.AdBannerListener
import app.ads.AdMediatorManager.AdErrorInfo
import app.ads.AdMediatorManager.AdNetwork
import app.ads.AdMediatorManager.BannerSize
import app.ads.AdMediatorManager.NativeAdHandle
import app.ads.AdMediatorManager.NativeAdHandle.NativeAdLoadListener
import app.ads.AdMediatorManager
import app.drarevio.SharedListAdapter
import app.packlist.CommunityPackListFragment
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.os.CountDownTimer
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.s_2
import androidx.viewpager2.widget.ViewPager2
import pager.PagerStateAdapter
import util.StickerUtils
import kotlin.jvm.internal.Ref

class CommunityPackPopup {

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
            // Returning false lets SearchView keep its default handling of the text change.
            return false
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            onQuerySubmitted()
            // Returning false lets SearchView also run its default submit action.
            return false
        }
    }

    companion object {

        class AdLoadCallback : AdBannerListener {
            override fun onLoadFailed(adError: AdErrorInfo) {
                interstitialAdLock.lock()
                try {
                    // The pending callback gets one result and is then cleared, so a second result
                    // is never delivered to it. It runs while the lock is held.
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

        class AdSizeCheckCallback(
            private val activity: Activity,
            private val width: Int,
            private val height: Int,
            private val listener: AdBannerListener?,
            private val adMediatorManager: AdMediatorManager,
            private val fragment: s_2
        ) : AdBannerListener {

            /**
             * Stores the rectangle result in the same shared state that a directly kept banner
             * would use.
             */
            class FallbackAdLoadCallback(private val listener: AdBannerListener?) : AdBannerListener {
                override fun onLoadFailed(adError: AdErrorInfo) {
                    interstitialAdLock.lock()
                    try {
                        interstitialAd = null
                        isInterstitialAdLoading = false
                    } finally {
                        interstitialAdLock.unlock()
                    }
                    // The listener runs after the lock is released, so its code never runs while
                    // holding interstitialAdLock.
                    listener?.onLoadFailed(adError)
                }

                override fun onLoaded(ad: AdBanner) {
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

            override fun onLoadFailed(adError: AdErrorInfo) {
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
                // If the activity is going away, the ad is destroyed and the listener is not
                // called.
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    ad.destroy()
                } else {
                    with(ad.view) {
                        measure(
                            View.MeasureSpec.makeMeasureSpec(
                                this@AdSizeCheckCallback.width, View.MeasureSpec.AT_MOST
                            ), View.MeasureSpec.makeMeasureSpec(
                                this@AdSizeCheckCallback.height, View.MeasureSpec.AT_MOST
                            )
                        )
                        val measuredHeight = measuredHeight
                        // The banner was measured with AT_MOST, so it never reports more than the
                        // slot. More than half the slot height counts as filling it. For example,
                        // with a 600 px slot, a 320 px banner is kept because 320 > 300.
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
                            // A rectangle is requested only if it fits the slot and is taller than
                            // the banner just measured. For example, with a 300 px slot, a 250 px
                            // rectangle and a 50 px banner, the rectangle is loaded. Otherwise the
                            // smaller banner is kept.
                            if (maxHeightForMRECAd <= this@AdSizeCheckCallback.height && maxHeightForMRECAd > measuredHeight) {
                                val unitId = when (adMediatorManager.network) {
                                    AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_MREC_AD_UNIT_ID"
                                    AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
                                }
                                adMediatorManager.createBanner(unitId, BannerSize.RECTANGLE, fragment)
                                    .load(adMediatorManager.requestProvider, FallbackAdLoadCallback(listener))
                            } else {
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

            /**
             * Same one-shot hand-off as the banner path, but guarded by nativeAdLock.
             */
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

        class NativeAdVisibilityCallback(
            private val activity: Activity,
            private val adMediatorManager: AdMediatorManager,
            private val listener: NativeAdLoadListener?
        ) : NativeAdLoadListener {
            override fun onLoadFailed(adError: AdErrorInfo) {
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
                if (activity.isDestroyed || activity.isFinishing || activity.isChangingConfigurations) {
                    ad.destroy()
                } else {
                    // Hide the media view that belongs to the other ad network
                    val mediaView = when (adMediatorManager.network) {
                        AdNetwork.APPLOVIN -> ad.view.findViewById<View>(R.id.admob_media)
                        AdNetwork.ADMOB -> ad.view.findViewById<View>(R.id.applovin_media)
                    }
                    // findViewById may return null when the layout has no such view, so only an
                    // existing view is hidden.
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

        class NoFragmentError : AdErrorInfo {
            override fun getMessage(): String = "Fragment not attached to Activity"
        }

        class StickerOrderComparator : Comparator<FirestoreSticker> {
            override fun compare(a: FirestoreSticker, b: FirestoreSticker): Int {
                // The order is parsed from the file name only once and then cached on the sticker
                // itself, so sorting changes its inputs. Both orders are non-null before the
                // comparison.
                if (a.order == null) {
                    a.order = StickerUtils.parseOrder(a.imageFileName)
                }
                if (b.order == null) {
                    b.order = StickerUtils.parseOrder(b.imageFileName)
                }
                return a.order!!.compareTo(b.order!!)
            }
        }
    }

    class HideOnAnimationEndListener(private val popup: CommunityPackPopup) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            super.onAnimationEnd(animation)
            // The swipe icon is hidden only once the animation has ended, so it stays visible
            // while it plays.
            popup.swipeUpIcon.visibility = View.GONE
        }
    }

    inner class StickerPagerAdapter(private val store: SyncedIndexedStore, fragment: CommunityPackListFragment) : PagerStateAdapter(fragment) {
        /**
         * Items are identified by store ids, not positions, so the pager can tell whether a page
         * still exists after the store changes.
         */
        override fun containsItem(itemId: Long): Boolean = store.containsId(itemId)
        override fun createFragment(position: Int): BoundsFragment {
            val id = store.findIdFor(position)
            val element = store.getById(id)
            // Kind codes choose the page type; any unlisted kind becomes NoAdFragment.
            return when (BoundsFragment.hiddenKind(element, hiddenElements)) {
                0 -> SharedLinkFragment.create(id, element)
                1 -> StickerAdFragment.create(id, element)
                103 -> SharedStickerFragment.create(id, element)
                else -> NoAdFragment.create(id, element)
            }.also {
                    // Each new fragment gets the current insets, highlight and anchor before the
                    // pager uses it.
                    it.updateBounds(insetsRect)
                    it.highlight = this@CommunityPackPopup.importLinkActivity
                    it.anchor = fragment
                }
        }

        override fun getItemCount(): Int = store.size()
        override fun getItemId(position: Int): Long = store.findIdFor(position)
    }

    class PageChangeHandler(
        private val searchView: SearchView?,
        private val popup: CommunityPackPopup,
        private val menuItem: MenuItem,
        private val lastPage: Ref.IntRef,
        private val loadIndex: Int,
        private val items: List<*>
    ) : ViewPager2.OnPageChangeCallback() {

        /**
         * The tick interval equals the total time, so onTick does nothing and onFinish fires once.
         */
        class AutoAdvanceTimer(
            millisInFuture: Long,
            private val popup: CommunityPackPopup,
            private val item: Any
        ) : CountDownTimer(millisInFuture, millisInFuture) {

            override fun onFinish() = popup.loadAutoTags(item)
            override fun onTick(millisUntilFinished: Long) = Unit
        }

        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            if (searchView != null) {
                if (!searchView.isIconified) {
                    searchView.isIconified = true
                    menuItem.collapseActionView()
                }
            }

            // The earlier timer is cancelled first so that at most one auto-advance is pending.
            popup.countDownTimer?.cancel()

            // pagerItems stays locked for the whole update. The finally block unlocks it even if a
            // cast below throws.
            popup.pagerItems.lock()
            try {
                val page = popup.pagerItems.getAt(position)
                if (page != null) {
                    val kind = BoundsFragment.hiddenKind(page, popup.hiddenElements)
                    // Pages of kind 0 and 103 move on by themselves after a delay
                    val delay = when (kind) {
                        0 -> 10000L
                        103 -> 6000L
                        else -> null
                    }
                    if (delay != null) {
                        popup.countDownTimer = AutoAdvanceTimer(delay, popup, page).start()
                    }

                    // Preload the next two pages in the swipe direction
                    var nextPage = popup.pagerItems.getAt(if (lastPage.element <= position) position + 1 else position - 1)
                    if (nextPage != null) {
                        when (BoundsFragment.hiddenKind(nextPage, popup.hiddenElements)) {
                            0 -> {
                                // Kind 0 is handled as a shared link and kind 103 as a shared
                                // sticker; the casts rely on hiddenKind returning those codes only
                                // for those types.
                                val link = nextPage as FirestoreSharedLink
                                loadStickerPage(link.firebaseId, link.approvedSharedStickerPackRef, 0, loadIndex)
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
                                loadStickerPage(link.firebaseId, link.approvedSharedStickerPackRef, 0, loadIndex)
                            }
                            103 -> loadStickerImage(nextPage as FirestoreSharedSticker)
                            else -> Unit
                        }
                    }

                    // Stop loading for the page that was left
                    val previousPage = popup.pagerItems.getAt(lastPage.element)
                    if (previousPage != null) {
                        when (BoundsFragment.hiddenKind(previousPage, popup.hiddenElements)) {
                            0 -> cancelLinkLoad(previousPage as FirestoreSharedLink)
                            103 -> cancelStickerLoad(previousPage as FirestoreSharedSticker)
                            else -> Unit
                        }
                    }

                    // Kind 2 pages do not scroll the list. A sticker page matches a StickerPair
                    // that holds it on either side; other pages match by equality.
                    if (kind != 2 && popup.listAdapter != null) {
                        // The list is searched while holding its monitor so it is scanned
                        // consistently.
                        synchronized(items) {
                            val index = items.indexOfFirst {
                                if (page is FirestoreSharedSticker && it is SharedListAdapter.StickerPair) {
                                    it.firstSticker == page || it.secondSticker == page
                                } else it == page
                            }
                            popup.listAdapter!!.scrollTo(index, false)
                        }
                    }
                    // The position is stored only when a page was found, so the next swipe
                    // direction is judged against the last real page.
                    lastPage.element = position
                }
            } finally {
                popup.pagerItems.unlock()
            }
        }
    }
}
