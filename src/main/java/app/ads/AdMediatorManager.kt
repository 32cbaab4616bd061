/*
 * Routes every ad operation to either AppLovin MAX or Google AdMob and hides both SDKs behind
 * shared interfaces for banners, interstitials and native ads. The network is chosen once per
 * manager from the detected country. Callers call initialize and queue work through dispatch until
 * the chosen SDK reports ready. They then build ads through createBanner, createAdaptiveBanner and
 * the AdInterstitialFactory and NativeAdFactory companions, each of which switches on network.
 * Each network's classes turn the SDK's own callbacks into the common listener interfaces, with
 * failures wrapped as AdErrorInfo. Request providers must come from the same manager, because the
 * AdMob paths cast them to AdMobRequestProvider.
 */
package app.ads

import android.app.Activity
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView

import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Instances come only from the companion factory. The context drives country detection, SDK setup
 * and pixel sizing, and the ready flag and queued callbacks below are shared by initialize and
 * dispatch.
 */
class AdMediatorManager private constructor(private val context: Context) {

    /**
     * AppLovin folds BANNER, ADAPTIVE_BANNER and FULL_BANNER into its single banner format and
     * maps RECTANGLE to MREC. AdMob gives BANNER and RECTANGLE fixed sizes and treats
     * ADAPTIVE_BANNER and FULL_BANNER as the same anchored adaptive size.
     */
    enum class BannerSize { BANNER, ADAPTIVE_BANNER, FULL_BANNER, RECTANGLE }
    enum class AdNetwork { APPLOVIN, ADMOB }

    // AppLovin is used when the detected country is "ru" or "ir", AdMob otherwise
    val network: AdNetwork = when {
        // Evaluated once during construction, so every later switch on network in this instance
        // sees the same value. Any detector result other than the two matched codes selects ADMOB.
        CountryDetector.detectCountryIso(
            context, Locale.US.country
        ) == "ru" -> AdNetwork.APPLOVIN
        CountryDetector.detectCountryIso(
            context, Locale.US.country
        ) == "ir" -> AdNetwork.APPLOVIN
        else -> AdNetwork.ADMOB
    }

    /**
     * Pixel height of a logical size on the active network. AppLovin converts its format's fixed
     * dp height, while AdMob asks AdSize, so the same BannerSize can give different heights on
     * each network.
     */
    fun getHeight(size: BannerSize): Int = when (network) {
        AdNetwork.APPLOVIN -> AppLovinBanner.getHeight(context = context, size = size)
        AdNetwork.ADMOB -> AdMobBanner.getHeight(context = context, size = size)
    }

    /**
     * Pixel width of a logical size. On AdMob the adaptive and full sizes return the whole window
     * width rather than the ad's own width.
     */
    fun getWidth(size: BannerSize): Int = when (network) {
        AdNetwork.APPLOVIN -> AppLovinBanner.getWidth(context = context, size = size)
        AdNetwork.ADMOB -> AdMobBanner.getWidth(context = context, size = size)
    }

    /**
     * A new provider is built on every read: the AdMob one carries a freshly built AdRequest, and
     * the AppLovin one carries nothing. Pass it only to loads on this manager, because the AdMob
     * code casts it.
     */
    val requestProvider: AdRequestProvider get() = when (network) {
        AdNetwork.APPLOVIN -> AppLovinRequestProvider()
        AdNetwork.ADMOB -> AdMobRequestProvider()
    }

    /**
     * Returns an unloaded banner of the requested logical size for the active network; nothing is
     * fetched until load is called on it.
     */
    fun createBanner(
        unitId: String,
        size: BannerSize,
        activity: Activity
    ): AdBanner = when (network) {
        AdNetwork.APPLOVIN -> AppLovinBanner(unitId, size, activity)
        AdNetwork.ADMOB -> AdMobBanner(unitId, size, activity)
    }

    fun createAdaptiveBanner(
        unitId: String,
        maxWidth: Int,
        maxHeight: Int,
        activity: Activity
    ): AdBanner =
        when (network) {
            // On AppLovin the largest fixed format that fits inside the bounds wins, checking
            // RECTANGLE first, then FULL_BANNER. BANNER is the fallback even when it does not fit.
            AdNetwork.APPLOVIN -> AppLovinBanner(
                unitId,
                when {
                    // Example at density 2, with MREC at 300x250 dp and the banner format at
                    // 320x50 dp. For bounds of 700x120 px, MREC needs 600x500 px and fails on
                    // height. FULL_BANNER needs 640x100 px and fits, so FULL_BANNER is chosen,
                    // which still uses MAX's banner format.
                    maxWidth >= AppLovinBanner.getWidth(context, BannerSize.RECTANGLE)
                            && maxHeight >= AppLovinBanner.getHeight(context, BannerSize.RECTANGLE)-> BannerSize.RECTANGLE
                    maxWidth >= AppLovinBanner.getWidth(context, BannerSize.FULL_BANNER)
                            && maxHeight >= AppLovinBanner.getHeight(context, BannerSize.FULL_BANNER) -> BannerSize.FULL_BANNER
                    else -> BannerSize.BANNER
                },
                activity
            )
            // AdMob sizing reads only the width. It is converted to dp and handed to the large
            // anchored adaptive size, so the banner's height comes from the SDK and not from
            // maxHeight.
            AdNetwork.ADMOB -> AdMobBanner(unitId, maxWidth, maxHeight, activity)
        }

    /**
     * Starts the active SDK. When its completion callback fires, this marks the manager
     * initialized, runs and clears every Runnable queued by dispatch, and then runs onReady. The
     * countdown starts at one because each branch waits for a single SDK callback. notifyOne acts
     * only when the count reaches exactly zero, so a repeated completion callback drives it
     * negative and does nothing.
     */
    fun initialize(onReady: Runnable? = null) {
        val pending = AtomicInteger(1)

        val notifyOne = Runnable {
            if (pending.decrementAndGet() == 0) {
                // The flag is set inside the same lock that dispatch takes. Otherwise a caller
                // could read false, the queue could be drained, and that caller's callback would
                // then be added too late and never run.
                synchronized(pendingCallbacks) {
                    initialized = true
                    pendingCallbacks.forEach { it.run() }
                    pendingCallbacks.clear()
                }
                // onReady runs after the queued work and outside the queue lock. Any dispatch it
                // makes runs at once because the flag is already set.
                onReady?.run()
            }
        }

        when (network) {
            AdNetwork.APPLOVIN -> {
                pending.set(1)
                // MAX is named as the mediation provider in the configuration. The completion
                // lambda counts down the single pending callback.
                AppLovinSdk.getInstance(context).apply {
                    initialize(
                        AppLovinSdkInitializationConfiguration.builder(
                            "YOUR_APPLOVIN_SDK_KEY"
                        ).setMediationProvider("max").build()
                    ) {
                        notifyOne.run()
                    }
                }
            }

            AdNetwork.ADMOB -> {
                pending.set(1)
                // AdMob finishing initialization is the only event that releases queued work on
                // this path.
                MobileAds.initialize(context) {
                    notifyOne.run()
                }
                AppLovinSdkInitializationConfiguration.builder(
                    "YOUR_APPLOVIN_SDK_KEY"
                ).build()
            }
        }
    }

    /**
     * On AppLovin, readiness comes from the MAX ad's isReady, so the argument must be an
     * AppLovinInterstitial or the cast throws. On AdMob any non-null ad counts as ready, because
     * AdMobInterstitial instances are created only in the load-success callback.
     */
    fun isInterstitialReady(ad: AdInterstitial?): Boolean {
        return when (network) {
            AdNetwork.APPLOVIN -> if (ad != null) (ad as AppLovinInterstitial).ad.isReady else false
            AdNetwork.ADMOB ->  ad != null
        }
    }

    /**
     * Runs onReady at once if initialize has completed. Otherwise it is queued and later runs on
     * whatever thread delivers the SDK completion callback. The unlocked read of the volatile flag
     * is a fast path. The re-check inside the lock covers initialize finishing between that read
     * and taking the lock, and in that case the callback runs right after the lock is released.
     */
    fun dispatch(onReady: Runnable) {
        if (initialized) {
            onReady.run()
            return
        }
        synchronized(pendingCallbacks) {
            if (!initialized) {
                pendingCallbacks.add(onReady)
                return
            }
        }
        onReady.run()
    }

    /**
     * Sets AppLovin privacy settings only, whichever network is active. Granted consent also
     * clears do-not-sell, and refused consent sets it.
     */
    fun setUserConsent(condition: Boolean) {
        AppLovinPrivacySettings.setHasUserConsent(condition)
        AppLovinPrivacySettings.setDoNotSell(!condition)
    }

    // --- Common interfaces ---

    interface AdErrorInfo {
        /**
         * Readable failure text. The AppLovin wrapper yields empty text when no MaxError was
         * supplied.
         */
        val message: String
    }

    /**
     * Marker type. Only AdMobRequestProvider carries data, and the AdMob paths cast to it, so a
     * provider from the other network throws ClassCastException there.
     */
    interface AdRequestProvider

    /**
     * Network-neutral banner. Add view to a layout, and call load again to fetch a fresh ad.
     * Source and failure listeners registered after an outcome are still told about it.
     */
    interface AdBanner {
        val type: BannerSize
        val view: ViewGroup

        interface AdBannerListener {
            fun onLoaded(banner: AdBanner)
            fun onLoadFailed(error: AdErrorInfo)
        }

        /**
         * Called with the mediated source's name after each successful load; the name may be null.
         */
        interface AdBannerSourceListener {
            fun onSourceLoaded(adSourceName: String?)
        }

        /**
         * Implementations reset their loaded and failed flags, install a new SDK listener bound to
         * this listener, and start the request. This listener is called before the stored source
         * or failure listeners.
         */
        fun load(adRequestProvider: AdRequestProvider, listener: AdBannerListener?)
        fun load(adRequestProvider: AdRequestProvider)
        fun getManager(): AdMediatorManager
        /**
         * Runs the listener at once if a load already succeeded, then keeps it, so it fires again
         * on every later successful reload.
         */
        fun addOnLoadedListener(listener: AdBannerSourceListener)
        fun destroy()
        /**
         * Same replay rule as addOnLoadedListener, but for failures: the Runnable runs at once if
         * the last load failed and again on each later failure.
         */
        fun onLoadFailureListener(listener: Runnable)
        /**
         * Only the AdMob banner forwards pause and resume to its view; the AppLovin versions do
         * nothing.
         */
        fun pause()
        fun resume()
    }

    /**
     * Full-screen ad obtained only through AdInterstitialFactory.load. show reports displayed,
     * dismissed and show-failed events to the listener it is given.
     */
    interface AdInterstitial {

        interface AdInterstitialLoadListener {
            fun onLoaded(ad: AdInterstitial)
            fun onLoadFailed(error: AdErrorInfo)
        }

        interface AdInterstitialShowListener {
            fun onShown()
            fun onDismissed()
            fun onShowFailed(error: String)
        }

        fun show(activity: Activity, listener: AdInterstitialShowListener?)

        fun destroy()

        companion object AdInterstitialFactory {
            fun load(
                adMediatorManager: AdMediatorManager,
                unitId: String,
                adRequest: AdRequestProvider,
                listener: AdInterstitialLoadListener?
            ) {
                // The AppLovin path ignores the request provider and the manager's context. The
                // AdMob path needs an AdMobRequestProvider and throws on any other.
                when (adMediatorManager.network) {
                    AdNetwork.APPLOVIN -> {
                        AppLovinInterstitial.load(
                            unitId,
                            listener
                        )
                    }

                    AdNetwork.ADMOB -> {
                        AdMobInterstitial.load(
                            adMediatorManager.context,
                            unitId,
                            (adRequest as AdMobRequestProvider).adRequest,
                            listener
                        )
                    }
                }
            }
        }
    }

    /**
     * Layout resource plus the view ids that the native loaders bind ad assets into. A null id
     * makes a loader skip that asset. Instances are built only through the builder, which enforces
     * which ids are required.
     */
    class NativeAdBinder private constructor(
        val layoutResId: Int,
        val mediaContentViewId: Int?,
        val headlineViewId: Int?,
        val bodyViewId: Int?,
        val ctaViewId: Int?,
        val iconViewId: Int?,
        val priceViewId: Int?,
        val storeViewId: Int?,
        val starRatingViewId: Int?,
        val optionsViewId: Int?,
        val advertiserViewId: Int?
    ) {
        /**
         * Setters return the builder for chaining. They may be called in any order or repeated,
         * and the last value wins.
         */
        class NativeAdBinderBuilder(private val layoutResId: Int) {
            private var mediaContentViewId: Int? = null
            private var headlineViewId: Int? = null
            private var bodyViewId: Int? = null
            private var ctaViewId: Int? = null
            private var iconViewId: Int? = null
            private var priceViewId: Int? = null
            private var storeViewId: Int? = null
            private var starRatingViewId: Int? = null
            private var optionsViewId: Int? = null
            private var advertiserViewId: Int? = null

            fun setMediaContentViewId(value: Int?) = apply { mediaContentViewId = value }
            fun setHeadlineViewId(value: Int?) = apply { headlineViewId = value }
            fun setBodyViewId(value: Int?) = apply { bodyViewId = value }
            fun setCallToActionViewId(value: Int?) = apply { ctaViewId = value }
            fun setIconViewId(value: Int?) = apply { iconViewId = value }
            fun setPriceViewId(value: Int?) = apply { priceViewId = value }
            fun setStoreViewId(value: Int?) = apply { storeViewId = value }
            fun setStarRatingViewId(value: Int?) = apply { starRatingViewId = value }
            fun setOptionsViewId(value: Int?) = apply { optionsViewId = value }
            fun setAdvertiserViewId(value: Int?) = apply { advertiserViewId = value }

            /**
             * Every id except store and star rating must be non-null, or checkNotNull throws
             * IllegalStateException with the message shown, so those two are the only optional
             * assets. Passing null to a setter after a real value brings the failure back.
             */
            fun build(): NativeAdBinder {
                checkNotNull(mediaContentViewId) { "mediaContentViewId is required" }
                checkNotNull(headlineViewId) { "headlineTextViewId is required" }
                checkNotNull(bodyViewId) { "bodyTextViewId is required" }
                checkNotNull(ctaViewId) { "callToActionButtonId is required" }
                checkNotNull(iconViewId) { "iconImageViewId is required" }
                checkNotNull(priceViewId) { "priceTextViewId is required" }
                checkNotNull(optionsViewId) { "optionsViewGroupId is required" }
                checkNotNull(advertiserViewId) { "advertiserTextViewId is required" }
                return NativeAdBinder(
                    layoutResId = layoutResId,
                    mediaContentViewId = mediaContentViewId,
                    headlineViewId = headlineViewId,
                    bodyViewId = bodyViewId,
                    ctaViewId = ctaViewId,
                    iconViewId = iconViewId,
                    priceViewId = priceViewId,
                    storeViewId = storeViewId,
                    starRatingViewId = starRatingViewId,
                    optionsViewId = optionsViewId,
                    advertiserViewId = advertiserViewId
                )
            }
        }
    }

    /**
     * A loaded native ad already rendered into the caller's layout. Attach view, and call destroy
     * to release the underlying SDK ad.
     */
    interface NativeAdHandle {
        val view: View
        fun destroy()

        interface NativeAdLoadListener {
            fun onLoaded(handle: NativeAdHandle)
            fun onLoadFailed(error: AdErrorInfo)
        }

        companion object NativeAdFactory {
            fun load(
                adMediatorManager: AdMediatorManager,
                unitId: String,
                adRequest: AdRequestProvider,
                forceMute: Boolean,
                binder: NativeAdBinder,
                listener: NativeAdLoadListener?
            ) {
                // The AppLovin loader ignores the request provider and forceMute. The AdMob loader
                // casts the provider and applies forceMute as start-muted video.
                when (adMediatorManager.network) {
                    AdNetwork.APPLOVIN -> AppLovinNativeAdHandle.loadAd(
                        adMediatorManager.context,
                        unitId,
                        binder,
                        listener
                    )

                    AdNetwork.ADMOB -> AdMobNativeAdHandle.loadAd(adMediatorManager.context, unitId, (adRequest as AdMobRequestProvider).adRequest, forceMute, binder, listener)
                }
            }
        }
    }

    // --- AppLovin implementation ---

    class AppLovinError(private val error: MaxError?) : AdErrorInfo {
        /**
         * Empty text when the SDK supplied no error.
         */
        override val message: String get() = error?.message ?: ""
    }

    /**
     * Carries no data, because AppLovin loads take no request object.
     */
    class AppLovinRequestProvider : AdRequestProvider {
        companion object
    }

    /**
     * Wraps a MaxAdView created eagerly for the given activity. The SDK format is fixed at
     * construction from type and cannot change on reload.
     */
    class AppLovinBanner(
        unitId: String,
        override val type: BannerSize,
        private val activity: Activity
    ) : AdBanner {
        /**
         * isLoaded and isFailed are set inside the list locks after each notify loop. A listener
         * registered before the loop is run by the loop, and one registered after sees the flag
         * and runs on registration, so each outcome reaches it once and none is lost.
         */
        private var adSourceName: String? = null
        private var isFailed: Boolean = false
        private var isLoaded: Boolean = false
        private val failureListeners = mutableListOf<Runnable>()
        private val loadedListeners = mutableListOf<AdBanner.AdBannerSourceListener>()

        private val adView =
            MaxAdView(
                unitId,
                when (type) {
                    // Banner, adaptive and full banner all share MAX's banner format; only
                    // RECTANGLE uses MREC.
                    BannerSize.BANNER, BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> MaxAdFormat.BANNER
                    BannerSize.RECTANGLE -> MaxAdFormat.MREC
                },
                activity
            )

        override val view: ViewGroup get() = adView

        override fun load(adRequestProvider: AdRequestProvider, listener: AdBanner.AdBannerListener?) {
            isFailed = false
            isLoaded = false
            // Each load replaces the previous SDK listener, so only the listener passed to the
            // latest load receives results.
            adView.setListener(object : MaxAdViewAdListener {
                override fun onAdExpanded(ad: MaxAd) {}

                override fun onAdCollapsed(ad: MaxAd) {}

                override fun onAdDisplayed(ad: MaxAd) {}

                override fun onAdHidden(ad: MaxAd) {}

                override fun onAdClicked(ad: MaxAd) {}

                override fun onAdLoadFailed(
                    adUnitId: String,
                    error: MaxError
                ) {
                    // The caller's listener is told first, then every stored failure listener
                    // under the lock, and only then is the flag raised for late registrations.
                    listener?.onLoadFailed(AppLovinError(error))
                    synchronized(failureListeners) {
                        failureListeners.forEach { it.run() }
                        isFailed = true
                    }
                }

                override fun onAdDisplayFailed(
                    ad: MaxAd,
                    error: MaxError
                ) {
                }

                override fun onAdLoaded(ad: MaxAd) {
                    // The source name is stored before any listener runs, so addOnLoadedListener
                    // can replay it to listeners that register later.
                    adSourceName = ad.networkName
                    listener?.onLoaded(this@AppLovinBanner)
                    synchronized(loadedListeners) {
                        loadedListeners.forEach { it.onSourceLoaded(adSourceName) }
                        isLoaded = true
                    }
                }
            })
            adView.loadAd()
        }

        override fun load(adRequestProvider: AdRequestProvider) {
            load(adRequestProvider, null)
        }

        override fun getManager(): AdMediatorManager {
            // Goes through the companion factory with the banner's activity as the context.
            return AdMediatorManager.getInstance(activity)
        }

        override fun addOnLoadedListener(listener: AdBanner.AdBannerSourceListener) {
            synchronized(loadedListeners) {
                if (isLoaded) listener.onSourceLoaded(adSourceName)
                loadedListeners.add(listener)
            }
        }

        override fun destroy() {
            adView.destroy()
        }

        override fun onLoadFailureListener(listener: Runnable) {
            synchronized(failureListeners) {
                if (isFailed) listener.run()
                failureListeners.add(listener)
            }
        }

        override fun pause() {

        }

        override fun resume() {

        }

        companion object {
            /**
             * Fixed MAX format dimensions in dp are converted to pixels. For example, a 50 dp
             * banner height on a density-3 screen gives 150 px.
             */
            fun getHeight(context: Context, size: BannerSize): Int =
                AppLovinSdkUtils.dpToPx(context, when (size) {
                    BannerSize.BANNER, BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> MaxAdFormat.BANNER.size.height
                    BannerSize.RECTANGLE -> MaxAdFormat.MREC.size.height
                })

            fun getWidth(context: Context, size: BannerSize): Int =
                AppLovinSdkUtils.dpToPx(context, when (size) {
                    BannerSize.BANNER, BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> MaxAdFormat.BANNER.size.width
                    BannerSize.RECTANGLE -> MaxAdFormat.MREC.size.width
                })
        }
    }

    /**
     * Created only by the loader below. The public ad field lets isInterstitialReady query the MAX
     * ad directly.
     */
    class AppLovinInterstitial private constructor(val ad: MaxInterstitialAd) :
        AdInterstitial {
        /**
         * Written by show and read by the single MAX listener set at load time. It stays null
         * until the first show, so display events arriving earlier are dropped.
         */
        var showListener: AdInterstitial.AdInterstitialShowListener? = null
            private set

        /**
         * The activity argument is not passed to MAX. The listener has to be stored before showAd
         * so the display callbacks can find it.
         */
        override fun show(activity: Activity, listener: AdInterstitial.AdInterstitialShowListener?) {
            showListener = listener
            ad.showAd()
        }

        override fun destroy() {
            ad.destroy()
        }

        companion object AppLovinInterstitialLoader {
            fun load(
                unitId: String,
                adListener: AdInterstitial.AdInterstitialLoadListener?
            ) {
                // One MAX listener serves the ad's whole life: load outcomes go to adListener, and
                // display outcomes go to whatever showListener holds at that moment.
                val ad = AppLovinInterstitial(MaxInterstitialAd(unitId))
                ad.ad.setListener(object : MaxAdListener {
                    override fun onAdLoaded(maxAd: MaxAd) {
                        // The caller receives the same wrapper that the listener reports on, which
                        // is what it later shows and checks for readiness.
                        adListener?.onLoaded(ad)
                    }

                    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                        adListener?.onLoadFailed(AppLovinError(error))
                    }

                    override fun onAdDisplayed(maxAd: MaxAd) {
                        ad.showListener?.onShown()
                    }

                    override fun onAdDisplayFailed(maxAd: MaxAd, error: MaxError) {
                        ad.showListener?.onShowFailed(error.message)
                    }

                    override fun onAdClicked(maxAd: MaxAd) {

                    }

                    override fun onAdHidden(maxAd: MaxAd) {
                        ad.showListener?.onDismissed()
                    }

                })
                ad.ad.loadAd()
            }
        }
    }

    /**
     * Holds the rendered MAX view. destroy runs the callback built at load time, which asks the
     * producing loader to destroy this ad.
     */
    class AppLovinNativeAdHandle private constructor(
        override val view: MaxNativeAdView,
        private val destroyListener: OnDestroyListener?
    ) : NativeAdHandle {
        override fun destroy() {
            destroyListener?.onDestroy()
        }

        interface OnDestroyListener {
            fun onDestroy()
        }

        companion object AppLovinNativeAdLoader {
            fun loadAd(
                context: Context,
                unitId: String,
                binder: NativeAdBinder,
                listener: NativeAdHandle.NativeAdLoadListener?
            ) {
                // A new loader is created per request. The destroy callback keeps it reachable
                // together with the MaxAd, so the ad can be released later.
                val maxNativeAdLoader = MaxNativeAdLoader(unitId)
                val maxNativeAdListener = object : MaxNativeAdListener() {
                    override fun onNativeAdLoaded(
                        maxNativeAdView: MaxNativeAdView?,
                        maxAd: MaxAd
                    ) {
                        // A null view means MAX did not render into the supplied template, so the
                        // ad is destroyed right away and reported as a failure.
                        if (maxNativeAdView != null) {
                            val mediaView = maxAd.nativeAd?.mediaView
                            if (mediaView != null) {
                                // The media view is attached by hand only when MAX left the media
                                // container empty and the media view has children of its own, so
                                // it is neither added twice nor added while empty.
                                if (maxNativeAdView.mediaContentViewGroup.childCount == 0 && mediaView is ViewGroup && mediaView.childCount != 0) {
                                    maxNativeAdView.mediaContentViewGroup.addView(
                                        mediaView,
                                        if ((maxAd.nativeAd?.mediaContentAspectRatio ?: 0f) < 1f) {
                                            FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.MATCH_PARENT,
                                                FrameLayout.LayoutParams.WRAP_CONTENT
                                            ).apply {
                                                this.gravity = Gravity.CENTER_VERTICAL
                                            }
                                        } else {
                                            FrameLayout.LayoutParams(
                                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                                FrameLayout.LayoutParams.MATCH_PARENT
                                            ).apply {
                                                this.gravity = Gravity.CENTER_VERTICAL
                                            }
                                        }
                                    )
                                }
                            }
                            // Ownership of the MaxAd passes to the handle, and destroying the
                            // handle is what releases it.
                            listener?.onLoaded(
                                AppLovinNativeAdHandle(
                                    maxNativeAdView,
                                    object : OnDestroyListener {
                                        override fun onDestroy() {
                                            maxNativeAdLoader.destroy(maxAd)
                                        }
                                    }
                                )
                            )
                        } else {
                            maxNativeAdLoader.destroy(maxAd)
                            listener?.onLoadFailed(object : AdErrorInfo {
                                override val message: String
                                    get() = "Can't bind MaxNativeAdView"
                            })
                        }
                    }

                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                        listener?.onLoadFailed(object : AdErrorInfo {
                            override val message: String
                                get() = error.message
                        })
                    }
                }
                maxNativeAdLoader.setNativeAdListener(maxNativeAdListener)
                // Copies the binder ids onto MAX's template builder and leaves any null id
                // unbound. The price and store ids are not passed to MAX.
                MaxNativeAdViewBinder.Builder(binder.layoutResId).apply {
                    binder.headlineViewId?.let { setTitleTextViewId(it) }
                    binder.bodyViewId?.let { setBodyTextViewId(it) }
                    binder.starRatingViewId?.let { setStarRatingContentViewGroupId(it) }
                    binder.advertiserViewId?.let { setAdvertiserTextViewId(it) }
                    binder.iconViewId?.let { setIconImageViewId(it) }
                    binder.mediaContentViewId?.let { setMediaContentViewGroupId(it) }
                    binder.optionsViewId?.let { setOptionsContentViewGroupId(it) }
                    binder.ctaViewId?.let { setCallToActionButtonId(it) }
                }.build().let{
                    // The template view is built from the given context before the request starts,
                    // and MAX renders the loaded ad into it.
                    maxNativeAdLoader.loadAd(
                        MaxNativeAdView(
                            it,
                            context
                        ))
                }
            }
        }
    }

    // --- AdMob implementation ---

    class AdMobError(private val adError: LoadAdError) : AdErrorInfo {
        override val message: String get() = adError.message
    }

    class AdMobRequestProvider : AdRequestProvider {
        /**
         * Built once per provider, so reusing a provider sends the same AdRequest on each load.
         */
        val adRequest: AdRequest = AdRequest.Builder().build()
    }

    /**
     * Two public constructors: a fixed logical size with no bounds, or an adaptive banner whose
     * width drives the adaptive size.
     */
    class AdMobBanner private constructor(
        private val unitId: String,
        override val type: BannerSize,
        private val activity: Activity,
        private val width: Int?,
        private val height: Int?
    ) : AdBanner {

        constructor(unitId: String, size: BannerSize, activity: Activity) : this(
            unitId = unitId,
            type = size,
            activity = activity,
            width = null,
            height = null
        )

        constructor(unitId: String, width: Int, height: Int, activity: Activity)
                : this(
            unitId = unitId,
            type = BannerSize.ADAPTIVE_BANNER,
            activity = activity,
            width = width,
            height = height
        )

        /**
         * Assigned in init, so it is set before any member can read it.
         */
        private lateinit var adView: AdView
        private var adSourceName: String? = null
        private var isLoaded: Boolean = false
        private var isFailed: Boolean = false
        private val failureListeners = mutableListOf<Runnable>()
        private val loadedListeners = mutableListOf<AdBanner.AdBannerSourceListener>()

        init {
            adView = AdView(activity)
            adView.adUnitId = unitId
            // FULL_BANNER is sized exactly like ADAPTIVE_BANNER. With a width supplied, that pixel
            // width is converted to dp; without one, the current window width is used. Example: a
            // window 1080 px wide at density 2.75 gives 392 dp for the large anchored adaptive
            // size.
            adView.setAdSize(
                when (type) {
                    BannerSize.BANNER -> AdSize.BANNER
                    BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> {
                        width?.let {
                            AdSize.getLargeAnchoredAdaptiveBannerAdSize(
                                activity,
                                pxToDp(it, activity)
                            )
                        } ?: run {
                            // API 30 and above reads the current window bounds, while older
                            // versions read the default display's metrics.
                            val adWidthPixels = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                val windowMetrics = activity.windowManager.currentWindowMetrics
                                windowMetrics.bounds.width()
                            } else {
                                val display = DisplayMetrics()
                                activity.windowManager.defaultDisplay.getMetrics(display)
                                display.widthPixels
                            }
                            val density = activity.resources.displayMetrics.density
                            AdSize.getLargeAnchoredAdaptiveBannerAdSize(activity, (adWidthPixels / density).toInt())
                        }
                    }
                    BannerSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE
                }
            )
        }

        override val view: ViewGroup get() = adView

        override fun load(adRequestProvider: AdRequestProvider, listener: AdBanner.AdBannerListener?) {
            isLoaded = false
            isFailed = false
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    listener?.onLoadFailed(AdMobError(loadAdError))
                    synchronized(failureListeners) {
                        failureListeners.forEach { it.run() }
                        isFailed = true
                    }
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The name comes from the adapter that served the ad and is null when the
                    // response carries none.
                    adSourceName = adView.responseInfo?.loadedAdapterResponseInfo?.adSourceName
                    listener?.onLoaded(this@AdMobBanner)
                    synchronized(loadedListeners) {
                        loadedListeners.forEach { it.onSourceLoaded(adSourceName) }
                        isLoaded = true
                    }
                }
            }
            // Throws ClassCastException if handed an AppLovin provider.
            adView.loadAd((adRequestProvider as AdMobRequestProvider).adRequest)
        }

        override fun load(adRequestProvider: AdRequestProvider) {
            load(adRequestProvider, null)
        }

        override fun getManager(): AdMediatorManager {
            return AdMediatorManager.getInstance(activity)
        }

        override fun addOnLoadedListener(listener: AdBanner.AdBannerSourceListener) {
            synchronized(loadedListeners) {
                if (isLoaded) listener.onSourceLoaded(adSourceName)
                loadedListeners.add(listener)
            }
        }

        override fun destroy() {
            adView.destroy()
        }

        override fun onLoadFailureListener(listener: Runnable) {
            synchronized(failureListeners) {
                if (isFailed) listener.run()
                failureListeners.add(listener)
            }
        }

        /**
         * Forwarded to the AdView; call these from the host's lifecycle callbacks.
         */
        override fun pause() {
            adView.pause()
        }

        override fun resume() {
            adView.resume()
        }

        companion object {
            /**
             * For the adaptive and full sizes, this uses the adaptive size for the full display
             * width in dp and falls back to the fixed full-banner height when the SDK reports a
             * non-positive height. Example: 1080 px at density 2.75 asks for a 392 dp wide
             * adaptive banner.
             */
            fun getHeight(context: Context, size: BannerSize): Int {
                return when (size) {
                    BannerSize.BANNER -> AdSize.BANNER.getHeightInPixels(context)
                    BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> {
                        val heightInPixels = AdSize.getLargeAnchoredAdaptiveBannerAdSize(
                            context,
                            (context.resources.displayMetrics.widthPixels / context.resources.displayMetrics.density).toInt()
                        ).getHeightInPixels(context)
                        if (heightInPixels > 0) heightInPixels else AdSize.FULL_BANNER.getHeightInPixels(context)
                    }
                    BannerSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE.getHeightInPixels(context)
                }
            }

            fun getWidth(context: Context, size: BannerSize): Int {
                return when (size) {
                    BannerSize.BANNER -> AdSize.BANNER.getWidthInPixels(context)
                    BannerSize.ADAPTIVE_BANNER, BannerSize.FULL_BANNER -> {
                        // The context must be able to supply a WindowManager. The result is the
                        // whole window width in pixels, not the adaptive ad's width.
                        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            windowManager.currentWindowMetrics.bounds.width()
                        } else {
                            val display = DisplayMetrics()
                            windowManager.defaultDisplay.getMetrics(display)
                            display.widthPixels
                        }
                    }

                    BannerSize.RECTANGLE -> AdSize.MEDIUM_RECTANGLE.getWidthInPixels(context)
                }
            }
        }
    }

    /**
     * Created only on a successful load. Each show installs a fresh callback bound to that call's
     * listener before showing, so earlier listeners stop receiving events.
     */
    class AdMobInterstitial private constructor(private val ad: InterstitialAd) :
        AdInterstitial {
        override fun show(activity: Activity, listener: AdInterstitial.AdInterstitialShowListener?) {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    listener?.onDismissed()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    listener?.onShowFailed(adError.message)
                }

                override fun onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent()
                    listener?.onShown()
                }
            }
            ad.show(activity)
        }

        override fun destroy() {

        }

        companion object AdMobInterstitialLoader {
            fun load(
                context: Context,
                unitId: String,
                adRequest: AdRequest,
                listener: AdInterstitial.AdInterstitialLoadListener?
            ) {
                // The ad is wrapped only on success, so a non-null AdMobInterstitial always holds
                // a loaded ad.
                InterstitialAd.load(context, unitId, adRequest, object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(ad: InterstitialAd) {
                        listener?.onLoaded(AdMobInterstitial(ad))
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        listener?.onLoadFailed(AdMobError(adError))
                    }

                })
            }
        }
    }

    class AdMobNativeAdHandle private constructor(
        adView: NativeAdView,
        private val destroyListener: OnDestroyListener?
    ) : NativeAdHandle {
        override val view: View = adView

        override fun destroy() {
            destroyListener?.onDestroy()
        }

        interface OnDestroyListener {
            fun onDestroy()
        }

        companion object AdMobNativeAdLoader {
            fun loadAd(
                context: Context,
                unitId: String,
                adRequest: AdRequest,
                forceMute: Boolean,
                binder: NativeAdBinder,
                listener: NativeAdHandle.NativeAdLoadListener?
            ) {
                // On success the ad is rendered into the binder's layout and handed to the
                // listener. The handle's destroy calls NativeAd.destroy on that ad, and forceMute
                // decides whether video starts muted.
                val adLoader =
                    AdLoader.Builder(
                        context,
                        unitId
                    )
                        .forNativeAd { ad ->
                            listener?.onLoaded(
                                AdMobNativeAdHandle(
                                    buildNativeAdView(
                                        context,
                                        binder,
                                        ad
                                    ),
                                    object : OnDestroyListener {
                                        override fun onDestroy() {
                                            ad.destroy()
                                        }
                                    }
                                )
                            )
                        }
                        .withNativeAdOptions(
                            NativeAdOptions.Builder()
                                .setVideoOptions(
                                    VideoOptions.Builder()
                                        .setStartMuted(forceMute)
                                        .build()
                                )
                                .build()
                        )
                        .withAdListener(
                            object : AdListener() {
                                // Load failures arrive through this ad listener, not through the
                                // native ad callback.
                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                    listener?.onLoadFailed(AdMobError(loadAdError))
                                }
                            }
                        )
                        .build()
                adLoader.loadAd(adRequest)
            }

            /**
             * Inflates the binder's layout, whose root must be a NativeAdView or the cast throws.
             * It fills each bound asset view, registers it with the NativeAdView, and attaches the
             * ad last so every view is already registered when the ad is set.
             */
            private fun buildNativeAdView(
                context: Context,
                binder: NativeAdBinder,
                ad: NativeAd
            ): NativeAdView {
                val adView = LayoutInflater.from(context)
                    .inflate(binder.layoutResId, null) as NativeAdView
                binder.headlineViewId?.let {
                    val textView = adView.findViewById<TextView>(it)
                    textView.text = ad.headline
                    adView.headlineView = textView
                }
                binder.bodyViewId?.let {
                    val textView = adView.findViewById<TextView>(it)
                    // A missing body, call to action, price, store, rating or advertiser makes its
                    // view INVISIBLE, so the layout keeps the space. A missing icon uses GONE and
                    // collapses instead.
                    if (ad.body == null) {
                        textView?.visibility = View.INVISIBLE
                    } else {
                        textView.visibility = View.VISIBLE
                        textView.text = ad.body
                    }
                    adView.bodyView = textView
                }
                binder.ctaViewId?.let {
                    val button = adView.findViewById<TextView>(it)
                    if (ad.callToAction == null) {
                        button.visibility = View.INVISIBLE
                    } else {
                        button.visibility = View.VISIBLE
                        button.text = ad.callToAction
                    }
                    adView.callToActionView = button
                }
                binder.iconViewId?.let {
                    val imageView = adView.findViewById<ImageView>(it)
                    if (ad.icon == null) {
                        imageView.visibility = View.GONE
                    } else {
                        imageView.setImageDrawable(ad.icon?.drawable)
                        imageView.visibility = View.VISIBLE
                    }
                    adView.iconView = imageView
                }
                binder.priceViewId?.let {
                    val textView = adView.findViewById<TextView>(it)
                    if (ad.price == null) {
                        textView.visibility = View.INVISIBLE
                    } else {
                        textView.visibility = View.VISIBLE
                        textView.text = ad.price
                    }
                    adView.priceView = textView
                }
                binder.storeViewId?.let {
                    val textView = adView.findViewById<TextView>(it)
                    if (ad.store == null) {
                        textView.visibility = View.INVISIBLE
                    } else {
                        textView.visibility = View.VISIBLE
                        textView.text = ad.store
                    }
                    adView.storeView = textView
                }
                // The options view is always hidden and is not registered with the NativeAdView.
                binder.optionsViewId?.let {
                    adView.findViewById<View>(it).visibility = View.INVISIBLE
                }
                binder.starRatingViewId?.let {
                    val ratingBar = adView.findViewById<RatingBar>(it)
                    if (ad.starRating == null) {
                        ratingBar.visibility = View.INVISIBLE
                    } else {
                        // starRating is a Double and is converted to Float for the RatingBar after
                        // the null check above.
                        ratingBar.rating = ad.starRating!!.toFloat()
                        ratingBar.visibility = View.VISIBLE
                    }
                    adView.starRatingView = ratingBar
                }
                binder.advertiserViewId?.let {
                    val textView = adView.findViewById<TextView>(it)
                    if (ad.advertiser == null) {
                        textView.visibility = View.INVISIBLE
                    } else {
                        textView.text = ad.advertiser
                        textView.visibility = View.VISIBLE
                    }
                    adView.advertiserView = textView
                }

                binder.mediaContentViewId?.let {
                    // The id must point at a MediaView for this assignment to hold.
                    adView.mediaView = adView.findViewById(it)
                }

                adView.setNativeAd(ad)
                return adView
            }
        }
    }

    /**
     * The constructor is private, so instances come from this factory, which receives the
     * constructor reference. Banners reach the manager through its getInstance.
     */
    companion object : PixelStoreFactory<AdMediatorManager, Context>(::AdMediatorManager) {
        private val LOCK = Any()
    }

    /**
     * Work queued by dispatch before initialization finishes. It is guarded by its own monitor and
     * drained by initialize when the countdown reaches zero.
     */
    private val pendingCallbacks = mutableListOf<Runnable>()
    /**
     * Volatile so dispatch's unlocked fast-path read sees the true written under the lock in
     * initialize.
     */
    @Volatile
    private var initialized = false
}
