/*
 * Puts an interstitial ad in front of a follow-up action and may then show a full-screen
 * remove-ads dialog. The follow-up is either a Runnable or an activity launched for result. The
 * activity loads an ad on creation, and again on resume after a failed load, and keeps it in
 * interstitialAd until a show uses it up. Each dismissal clears that field and starts the next
 * load. Both entry points run the follow-up at once unless the subscription, the prompt policy in
 * MyApplication and ad readiness all allow the ad. While the ad is on screen a gif URL is picked
 * into a shared Ref and prefetched, and the dismissal handler reads it to choose between the
 * dialog and the follow-up.
 */
package alpha.sticker.maker

import app.ads.AdMediatorManager
import app.ads.AdMediatorManager.AdErrorInfo
import app.ads.AdMediatorManager.AdInterstitial
import app.ads.AdMediatorManager.AdInterstitial.AdInterstitialLoadListener
import app.ads.AdMediatorManager.AdInterstitial.AdInterstitialShowListener
import app.ads.AdMediatorManager.AdNetwork
import app.ads.AdMediatorManager.AdRequestProvider
import app.ads.Subscription
import alpha.sticker.maker.MyApplication.PromptType
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseUser
import kotlin.jvm.internal.Ref
import app.media.KeyPool
import app.media.KeyPool.AdType
import kotlin.random.Random
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import alpha.sticker.pixel.ZeroValueProvider

/**
 * An activity that can show interstitial ads.
 */
abstract class InterstitialActivity : BaseActivity() {

    /**
     * Holds the ad flow as static helpers that take the activity explicitly. It also holds a
     * counter shared by every InterstitialActivity in the process.
     */
    companion object {
        /**
         * How many times the remove ads dialog has been shown.
         */
        private var shownCount: Int = 0

        /**
         * Shows the loaded ad and, once it is gone, either hands the launch of intent to a
         * RemoveAdsDialog or launches intent itself. gifUrl is written in onShown and read in
         * onDismissed, so both listeners must share this one Ref. It stays null if the dialog was
         * not due when the ad appeared.
         */
        private fun showAdThenStartActivity(
            activity: InterstitialActivity,
            promptType: PromptType,
            gifUrl: Ref.ObjectRef<String?>,
            intent: Intent,
            requestCode: Int
        ) {
            // The ?. call makes a null ad a no-op. Callers only reach this after
            // isInterstitialReady has accepted interstitialAd.
            activity.interstitialAd?.show(activity, object : AdInterstitialShowListener {

                override fun onDismissed() {
                    // Drops the used ad before asking for the next one, so readiness checks cannot
                    // reuse it and onLoaded can fill the field again.
                    activity.interstitialAd = null
                    activity.loadInterstitialAd()

                    val url: String? = gifUrl.element

                    // Both conditions must hold: the prompt must still be due, and onShown must
                    // have picked a URL. For example, if shouldShow was false when the ad
                    // appeared, gifUrl stayed null and the intent is launched here directly.
                    if (activity.myApplication.shouldShow(PromptType.NO_MORE_ADS)
                        && !url.isNullOrBlank()
                    ) {
                        // Showing the dialog and recording it happen together, so the prompt
                        // policy and shownCount count only dialogs that were actually requested.
                        val showRemoveAdDialog = Runnable {
                            RemoveAdsDialog(intent, requestCode, url)
                                .show(activity.supportFragmentManager, "RemoveAdsDialog")
                            activity.myApplication.recordShown(PromptType.NO_MORE_ADS)
                            shownCount++
                        }
                        // The exact STARTED match misses RESUMED. In that case addObserver replays
                        // ON_CREATE, ON_START and ON_RESUME to the new observer, so the dialog is
                        // still shown at once. Only from CREATED or earlier does it wait for a
                        // real ON_START.
                        if (activity.lifecycle.currentState == Lifecycle.State.STARTED) {
                            showRemoveAdDialog.run()
                        } else {
                            val observer = object : LifecycleEventObserver {
                                override fun onStateChanged(
                                    source: LifecycleOwner,
                                    event: Lifecycle.Event
                                ) {
                                    // Runs once and then unregisters itself, so a later stop and
                                    // start does not show a second dialog.
                                    if (event == Lifecycle.Event.ON_START) {
                                        showRemoveAdDialog.run()
                                        activity.lifecycle.removeObserver(this)
                                    }
                                }
                            }
                            activity.lifecycle.addObserver(observer)
                        }
                    } else {
                        // The launch comes first; hideProgress then clears the indicator that
                        // onShown put up.
                        activity.launchForResult(intent, requestCode)
                        activity.hideProgress()
                    }
                }

                override fun onShown() {
                    // Runs showProgress now, or at the next ON_START. The dismissal paths
                    // later call hideProgress.
                    activity.myApplication.recordShown(promptType)

                    val showProgress =
                        Runnable { activity.showProgress() }
                    // Uses the same STARTED check and ON_START replay as the dismissal path above.
                    if (activity.lifecycle.currentState == Lifecycle.State.STARTED) {
                        showProgress.run()
                    } else {
                        val observer = object : LifecycleEventObserver {
                            override fun onStateChanged(
                                source: LifecycleOwner,
                                event: Lifecycle.Event
                            ) {
                                if (event == Lifecycle.Event.ON_START) {
                                    showProgress.run()
                                    activity.lifecycle.removeObserver(this)
                                }
                            }
                        }
                        activity.lifecycle.addObserver(observer)
                    }

                    // The gif URL is chosen while the ad is still showing so it can be prefetched
                    // to disk before the dialog needs it. For the first dialog of the process
                    // (shownCount 0), key 0 is used when Random.nextBoolean() returns true; otherwise a
                    // random key is used.
                    if (activity.myApplication.shouldShow(PromptType.NO_MORE_ADS)) {
                        gifUrl.element = if (shownCount == 0) {
                            if (Random.nextBoolean())
                                KeyPool.keyAt(AdType.NO_ADS, 0) else KeyPool.randomKey(AdType.NO_ADS)
                        } else {
                            KeyPool.randomKey(AdType.NO_ADS)
                        }
                        // Preload the gif
                        val imageRequest =
                            ImageRequestBuilder.newBuilderWithSource(Uri.parse(gifUrl.element))
                                .build()
                        // The prefetch is started and not awaited; the dialog's controller loads
                        // the same URI later.
                        Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this)
                    }
                }

                // On show failure the activity is launched directly, without hideProgress.
                override fun onShowFailed(message: String) {
                    activity.launchForResult(intent, requestCode)
                }
            })
        }

        /**
         * Requests one interstitial for the manager's current network and records the outcome on
         * the activity. A loaded ad fills interstitialAd and clears adLoadFailed; a failure sets
         * adLoadFailed so that onResume retries.
         */
        private fun loadInterstitial(
            adMediatorManager: AdMediatorManager,
            activity: InterstitialActivity
        ) {
            val requestProvider: AdRequestProvider = adMediatorManager.requestProvider
            val adNetwork: AdNetwork = adMediatorManager.network
            // The when is used as an expression without an else, so it must cover every AdNetwork
            // value. Each network gets its own ad unit id.
            val adUnitId: String = when (adNetwork) {
                AdNetwork.ADMOB -> "ADMOB_INTERSTITIAL_AD_UNIT_ID"

                AdNetwork.APPLOVIN -> "APPLOVIN_INTERSTITIAL_AD_UNIT_ID"
            }
            AdInterstitial.load(
                adMediatorManager,
                adUnitId,
                requestProvider,
                object : AdInterstitialLoadListener {
                    override fun onLoaded(ad: AdInterstitial) {
                        activity.interstitialAd = ad
                        activity.adLoadFailed = false
                    }

                    // interstitialAd is left as it was; only the retry flag changes.
                    override fun onLoadFailed(adError: AdErrorInfo) {
                        activity.adLoadFailed = true
                    }
                })
        }

        /**
         * Runnable counterpart of showAdThenStartActivity. It has the same ad listeners, gif
         * choice and lifecycle deferral, but the follow-up is continueRunnable and the dialog is
         * built around it.
         */
        private fun showInterstitialThenRun(
            activity: InterstitialActivity,
            promptType: PromptType,
            gifUrl: Ref.ObjectRef<String?>,
            continueRunnable: Runnable
        ) {
            activity.interstitialAd
                ?.show(activity, object : AdInterstitialShowListener {
                    override fun onDismissed() {
                        // As in showAdThenStartActivity, the used ad is dropped and a reload
                        // starts before anything else.
                        activity.interstitialAd = null
                        activity.loadInterstitialAd()
                        val url: String? = gifUrl.element

                        if (activity.myApplication.shouldShow(PromptType.NO_MORE_ADS)
                            && !url.isNullOrBlank()
                        ) {
                            // The dialog takes over continueRunnable. It runs when the user
                            // upgrades or ignores the dialog, not here.
                            val showRemoveAdDialog = Runnable {
                                RemoveAdsDialog(continueRunnable, url)
                                    .show(activity.supportFragmentManager, "RemoveAdsDialog")
                                activity.myApplication.recordShown(PromptType.NO_MORE_ADS)
                                shownCount++
                            }
                            // Same STARTED check as in showAdThenStartActivity; a RESUMED activity
                            // reaches the dialog through the replayed ON_START.
                            if (activity.lifecycle.currentState == Lifecycle.State.STARTED) {
                                showRemoveAdDialog.run()
                            } else {
                                val observer = object : LifecycleEventObserver {
                                    override fun onStateChanged(
                                        source: LifecycleOwner,
                                        event: Lifecycle.Event
                                    ) {
                                        if (event == Lifecycle.Event.ON_START) {
                                            showRemoveAdDialog.run()
                                            activity.lifecycle.removeObserver(this)
                                        }
                                    }
                                }
                                activity.lifecycle.addObserver(observer)
                            }
                        } else {
                            // Reached when no dialog is due or no gif URL was chosen.
                            // hideProgress runs before the continuation.
                            activity.hideProgress()
                            continueRunnable.run()
                        }
                    }

                    override fun onShown() {
                        // Recorded when the ad appears, so the prompt policy counts ads shown
                        // rather than ads requested.
                        activity.myApplication.recordShown(promptType)

                        val showProgress =
                            Runnable { activity.showProgress() }
                        if (activity.lifecycle.currentState == Lifecycle.State.STARTED) {
                            showProgress.run()
                        } else {
                            val observer = object : LifecycleEventObserver {
                                override fun onStateChanged(
                                    source: LifecycleOwner,
                                    event: Lifecycle.Event
                                ) {
                                    if (event == Lifecycle.Event.ON_START) {
                                        showProgress.run()
                                        activity.lifecycle.removeObserver(this)
                                    }
                                }
                            }
                            activity.lifecycle.addObserver(observer)
                        }

                        if (activity.myApplication
                                .shouldShow(PromptType.NO_MORE_ADS)
                        ) {
                            // Same choice as in showAdThenStartActivity. Key 0 is possible only
                            // while shownCount is 0, which lasts until the first dialog is shown.
                            gifUrl.element = if (shownCount == 0) {
                                if (Random.nextBoolean())
                                    KeyPool.keyAt(AdType.NO_ADS, 0)
                                else KeyPool.randomKey(AdType.NO_ADS)
                            } else {
                                KeyPool.randomKey(AdType.NO_ADS)
                            }
                            // Preload the gif
                            val imageRequest =
                                ImageRequestBuilder.newBuilderWithSource(Uri.parse(gifUrl.element))
                                    .build()
                            Fresco.getImagePipeline().prefetchToDiskCache(imageRequest, this)
                        }
                    }

                    // On show failure only continueRunnable runs, without hideProgress.
                    override fun onShowFailed(message: String) {
                        continueRunnable.run()
                    }
                })
        }
    }

    /**
     * The [MyApplication] instance.
     */
    private lateinit var myApplication: MyApplication

    /**
     * The interstitial ad that has been loaded and ready for showing.
     */
    private var interstitialAd: AdInterstitial? = null

    /**
     * Whether the last attempt to load an ad has
     * [failed][AdInterstitialLoadListener.onLoadFailed].
     */
    private var adLoadFailed = false

    /**
     * myApplication is assigned before any load or check, because the entry points and the ad
     * listeners dereference it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        myApplication = application as MyApplication
        // Ads are loaded only for limited subscriptions. Otherwise interstitialAd stays null, the
        // readiness check cannot pass, and both entry points run their follow-up directly.
        if (Subscription.getCurrent().isLimited) {
            loadInterstitialAd()
        }
    }

    override fun onResume() {
        super.onResume()
        // Retries loading if the last attempt failed
        if (Subscription.getCurrent().isLimited && adLoadFailed) {
            loadInterstitialAd()
        }
    }

    /**
     * Loads an interstitial ad.
     */
    protected fun loadInterstitialAd() {
        // The load goes through the manager's dispatch rather than being called directly. The
        // activity is passed along so the load listener can store the result on it.
        val adMediatorManager = AdMediatorManager.getInstance(this)
        adMediatorManager.dispatch {
            loadInterstitial(
                adMediatorManager,
                this
            )
        }
    }

    /**
     * Runs the [continueRunnable] after showing an interstitial ad.
     *
     * @param continueRunnable The [Runnable] to run after the interstitial ad is dismissed or
     * if it failed to show.
     * @param type The [PromptType] of the ad.
     */
    @JvmOverloads
    fun runCheckingInterstitial(
        continueRunnable: Runnable,
        type: PromptType = PromptType.DEFAULT
    ) {
        // All three must hold, and && stops at the first false one. For example, a non-limited
        // subscription skips both the prompt policy and the readiness check.
        val showInterstitial = Subscription.getCurrent().isLimited
                && myApplication.shouldShow(type)
                && AdMediatorManager.getInstance(this).isInterstitialReady(interstitialAd)

        if (showInterstitial) {
            // A fresh Ref for each show, so a URL picked by one ad's onShown cannot reach another
            // ad's onDismissed.
            val gifUrl = Ref.ObjectRef<String?>()
            // runOnUiThread runs the block at once on the UI thread and posts it otherwise. From a
            // background thread this method therefore returns before the ad appears.
            runOnUiThread {
                showInterstitialThenRun(this, type, gifUrl, continueRunnable)
            }
        } else {
            // Without an ad the continuation runs synchronously on the calling thread.
            continueRunnable.run()
        }
    }

    /**
     * Runs [action] once a user is signed in, anonymously when nobody is; a failed sign-in shows the
     * service error instead.
     */
    fun runAfterSignIn(action: Runnable) {
        StickerTools.signInAnonymously(object : StickerTools.AuthCallback() {
            override fun onSignedIn(user: FirebaseUser) {
                action.run()
            }

            // On error action is not run; the user only sees the toast.
            override fun onError(e: Exception) {
                Toast.makeText(this@InterstitialActivity, R.string.error_service_unavailable,
                    Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Shows an interstitial ad if possible and starts [intent] for result with the [requestCode]
     * afterwards.
     *
     * @param type The [PromptType] of the ad.
     * @return Whether an interstitial ad is shown first.
     */
    @JvmOverloads
    fun startActivityCheckingInterstitial(
        intent: Intent, requestCode: Int,
        type: PromptType = PromptType.DEFAULT
    ): Boolean {
        // Same three-part check as runCheckingInterstitial.
        val showInterstitial = Subscription.getCurrent().isLimited
                && myApplication.shouldShow(type)
                && AdMediatorManager.getInstance(this).isInterstitialReady(interstitialAd)

        if (showInterstitial) {
            val gifUrl = Ref.ObjectRef<String?>()
            runOnUiThread {
                showAdThenStartActivity(this, type, gifUrl, intent, requestCode)
            }
        } else {
            launchForResult(intent, requestCode)
        }
        // true means the launch is only scheduled and will come after the ad, and possibly after
        // the dialog. false means launchForResult has already been called.
        return showInterstitial
    }

    /**
     * [DialogFragment] with a random no ads image.
     *
     * @see [ResultListener]
     */
    class RemoveAdsDialog private constructor(
        private val continueRunnable: Runnable?,
        private var activityIntent: Intent?,
        private var activityRequestCode: Int?,
        private var gifUrl: String?
    ) : DialogFragment() {

        /**
         * The fragment manager uses this no-argument constructor when it re-creates the dialog.
         * All four fields start null, and onCreateView restores what was saved.
         */
        constructor() : this(null, null, null, null)

        /**
         * A secondary constructor where the first parameter is the activity to start
         * once the dialog is closed.
         */
        constructor(
            activityIntent: Intent,
            activityRequestCode: Int?,
            gifUrl: String?
        ) : this(null, activityIntent, activityRequestCode, gifUrl)

        /**
         * A secondary constructor where the first parameter is run once the dialog is closed.
         */
        constructor(
            continueRunnable: Runnable, gifUrl: String?
        ) : this(continueRunnable, null, null, gifUrl)

        /**
         * The callbacks interface to respond to a dialog result.
         */
        private interface ResultListener {
            /**
             * Handles dialog results.
             *
             * @param resultCode The [Activity.RESULT_OK] or other result codes.
             */
            fun onResult(resultCode: Int, data: Intent?)

            /**
             * Handles dialog cancellation.
             */
            fun onCancel()
        }

        /**
         * The [ResultListener] instance managed by this fragment.
         */
        private var resultListener: ResultListener? = null

        /**
         * The parent [Activity] that launches and shows the dialog of this fragment.
         */
        private lateinit var activity: InterstitialActivity

        /**
         * The [ActivityResultLauncher] instance managed by this fragment whose result is
         * passed to the [ResultListener].
         */
        private val launcher: ActivityResultLauncher<Intent> = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            resultListener?.onResult(result.resultCode, result.data)
            // dismiss comes after the listener, so the follow-up starts before the dialog closes.
            // Both listeners ignore the subscription result code and data.
            dismiss()
        }

        init {
            // With isCancelable false, back presses and outside taps do nothing. The only ways out
            // are the two buttons, and both lead to the listener.
            isCancelable = false
            // Runs during construction, before onAttach sets activity. The listeners read activity
            // only when they are called, by which time the dialog is attached.
            setupResultListener()
        }

        /**
         * Sets up the [ResultListener] for the action that follows the dialog.
         */
        private fun setupResultListener() {
            // Local copies allow smart casts on the mutable properties and fix the values that the
            // listener captures.
            val intentNullCopy = activityIntent
            if (intentNullCopy !== null) {
                resultListener = object : ResultListener {
                    override fun onResult(resultCode: Int, data: Intent?) {
                        // A null request code is passed as 0. Upgrade and ignore lead to the same
                        // launch.
                        activity.launchForResult(intentNullCopy, activityRequestCode ?: 0)
                        activity.hideProgress()
                    }

                    override fun onCancel() {
                        activity.launchForResult(intentNullCopy, activityRequestCode ?: 0)
                        activity.hideProgress()
                    }
                }
            }
            val continueRunnableNullCopy = continueRunnable
            // This is checked after the intent, so if both were set the runnable listener would
            // replace the intent one. The three constructors never set both.
            if (continueRunnableNullCopy !== null) {
                resultListener = object : ResultListener {
                    override fun onResult(resultCode: Int, data: Intent?) {
                        activity.hideProgress()
                        continueRunnableNullCopy.run()
                    }

                    override fun onCancel() {
                        activity.hideProgress()
                        continueRunnableNullCopy.run()
                    }
                }
            }
            // During init activity is never initialized, so only the call from onCreateView can
            // reach this. There, a restored dialog with neither follow-up clears the indicator it
            // has just shown.
            if (activityIntent == null && continueRunnable == null && this::activity.isInitialized) {
                activity.hideProgress()
            }
        }

        override fun onAttach(context: Context) {
            super.onAttach(context)
            // The dialog must be hosted by an InterstitialActivity. With any other host, activity
            // stays unset and its first use throws UninitializedPropertyAccessException.
            if (context is InterstitialActivity) {
                activity = context
            }
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            // The host is a new activity after re-creation. So showProgress runs again and
            // the listener is rebuilt from the restored intent and request code.
            if (savedInstanceState !== null) {
                gifUrl = savedInstanceState.getString("gifUrl")
                // From TIRAMISU the typed getParcelable overload is used; the untyped one is
                // deprecated there.
                activityIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    savedInstanceState.getParcelable(
                        "activityIntent",
                        Intent::class.java
                    )
                } else {
                    @Suppress("DEPRECATION") savedInstanceState.getParcelable<Intent>(
                        "activityIntent"
                    )
                }
                // onSaveInstanceState always writes this key, turning a null code into 0, so the
                // default is a fallback only.
                activityRequestCode = savedInstanceState.getInt("activityRequestCode", 0)
                activity.showProgress()
                setupResultListener()
            }
            // Inflated with a null parent, so the root's layout_ attributes from the XML are not
            // applied. onStart sizes the window instead.
            return inflater.inflate(R.layout.dialog_remove_ads, null)
        }

        override fun onSaveInstanceState(outState: Bundle) {
            super.onSaveInstanceState(outState)
            // Only these three values are saved; a Runnable cannot be stored in a Bundle.
            outState.putString("gifUrl", gifUrl)
            outState.putParcelable("activityIntent", activityIntent)
            outState.putInt("activityRequestCode", activityRequestCode ?: 0)
        }

        override fun onStart() {
            super.onStart()
            // Done in onStart, when the dialog window exists. This makes the window fill the
            // screen whatever dialog size the theme sets.
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            val textNoAds: TextView = view.findViewById(R.id.textNoAds)
            val imageNoAds: SimpleDraweeView = view.findViewById(R.id.imageNoAds)
            val tvBubble1: Typewriter = view.findViewById(R.id.tv_bubble_1)
            val tvBubble2: Typewriter = view.findViewById(R.id.tv_bubble_2)
            val tvBubble3: Typewriter = view.findViewById(R.id.tv_bubble_3)
            val tapNode: View = view.findViewById(R.id.imageView15)
            val balloon: View = view.findViewById(R.id.balloon)
            val balloonTail: View = view.findViewById(R.id.balloon_tail)
            val upgradeButton: Button = view.findViewById(R.id.b_upgrade)
            val ignoreButton: Button = view.findViewById(R.id.b_ignore)
            // Shows the gif if there is one, the static image otherwise or on failure
            if (gifUrl !== null) {
                imageNoAds.controller = Fresco.newDraweeControllerBuilder()
                    .setUri(gifUrl)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(object : ControllerListener<ImageInfo> {
                        override fun onSubmit(id: String?, callerContext: Any?) {}

                        override fun onFinalImageSet(
                            id: String?,
                            imageInfo: ImageInfo?, animatable: Animatable?
                        ) {
                            if (animatable != null) {
                                val animatedDrawable = animatable as AnimatedDrawable2
                                // Only finite animations get their backend wrapped in
                                // ZeroValueProvider; looping ones keep the original backend.
                                if (!animatedDrawable.isInfiniteAnimation) {
                                    animatedDrawable.animationBackend = ZeroValueProvider(animatedDrawable.animationBackend)
                                }
                                // Starts playback if auto-play has not already done so.
                                if (!animatedDrawable.isRunning) {
                                    animatedDrawable.start()
                                }
                            }
                        }

                        override fun onIntermediateImageSet(
                            id: String?,
                            imageInfo: ImageInfo?
                        ) {
                        }

                        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {}

                        override fun onFailure(id: String?, throwable: Throwable?) {
                            // A failed gif load falls back to the same static drawable used when
                            // there is no URL.
                            imageNoAds.setImageResource(R.drawable.no_ads)
                        }

                        override fun onRelease(id: String?) {}
                    })
                    .build()
            } else {
                imageNoAds.setImageResource(R.drawable.no_ads)
            }

            // The intro is set up only on a first show. After re-creation none of this runs, so
            // the views keep their layout defaults and no analytics event is logged.
            if (savedInstanceState === null) {
                tvBubble1.visibility = View.GONE
                tvBubble2.visibility = View.GONE
                tvBubble3.visibility = View.GONE
                // Delays passed to Typewriter: the third bubble gets 50 against 20 for the first
                // two, so it types more slowly.
                tvBubble1.setCharacterDelay(20)
                tvBubble2.setCharacterDelay(20)
                tvBubble3.setCharacterDelay(50)
                // INVISIBLE rather than GONE keeps the balloon's space reserved, so the layout
                // does not shift when it appears.
                balloonTail.visibility = View.INVISIBLE
                balloon.visibility = View.INVISIBLE

                // The animations start from the show listener, so they do not run before the
                // dialog window is visible.
                dialog?.setOnShowListener { dialogInterface: DialogInterface? ->
                    // Zooms in the text
                    textNoAds.startAnimation(
                        AnimationUtils.loadAnimation(
                            activity, R.anim.zoom_in
                        )
                    )
                    val fadeIn = AnimationUtils.loadAnimation(
                        activity, android.R.anim.fade_in
                    )
                    // The fade of tapNode is stretched to 2000 ms. The balloon and the typing wait
                    // for its end.
                    fadeIn.duration = 2000L
                    fadeIn.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {}

                        override fun onAnimationEnd(animation: Animation) {
                            balloonTail.visibility = View.VISIBLE
                            balloon.visibility = View.VISIBLE
                            // After done animating, type the texts out one after another
                            tvBubble1.setOnFinishListener {
                                tvBubble2.setOnFinishListener {
                                    tvBubble3.startTyping()
                                }
                                tvBubble2.startTyping()
                            }
                            tvBubble1.startTyping()
                        }

                        override fun onAnimationRepeat(animation: Animation) {}
                    })
                    tapNode.startAnimation(fadeIn)

                    val args = Bundle()
                    args.putString("tag", TAG)
                    // shownCount is increased right after show() is requested, before the window
                    // appears. So the first dialog of the process logs times = 1.
                    args.putInt("times", shownCount)
                    FirebaseAnalytics.getInstance(view.context).logEvent("showNoAdsDialog", args)
                }
            }

            upgradeButton.setOnClickListener {
                // The subscription screen runs through launcher. Whatever its result, the flow
                // continues and the dialog is dismissed.
                openSubscriptions()
            }
            ignoreButton.setOnClickListener {
                cancelAndDismiss()
            }
        }

        private fun openSubscriptions() {
            launcher.launch(Intent(activity, SubscriptionsActivity::class.java))
        }

        /**
         * Notifies [ResultListener.onCancel] and dismisses the dialog.
         */
        private fun cancelAndDismiss() {
            // The listener runs first, then the dialog is dismissed. With no listener the dialog
            // only closes.
            resultListener?.onCancel()
            dismiss()
        }

        companion object {
            /**
             * The tag reported to analytics.
             */
            private const val TAG: String = "RemoveAdsDialog"
        }
    }
}
