/*
 * Fills the fragment with an ad, falling back to a placeholder grid or an in-app upgrade prompt.
 * onCreateView sizes a three-column placeholder grid from the parent fragment's measured size. It
 * then tries a native ad, then a banner, both from CommunityPackPopup, and otherwise shows the
 * remove-ads prompt, hiding the grid on each of these paths. The native ad's media height reuses
 * the grid's row count times image size, and ad content is inset by the bounds from
 * BoundsFragment, which onBoundsChanged reapplies. The prompt fades in a speech balloon and then
 * types three bubbles in sequence through TypewriterAnimationListener, and the ad handles kept in
 * fields are destroyed in onDestroyView.
 */
package alpha.sticker.maker

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.ads.AdMediatorManager
import app.media.KeyPool
import alpha.sticker.pixel.PlaceholderAdapter
import alpha.sticker.pixel.ZeroValueProvider
import databinding.FragmentStickerAdBinding
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.google.android.gms.ads.nativead.MediaView

class StickerAdFragment : BoundsFragment() {
    private lateinit var binding: FragmentStickerAdBinding

    private lateinit var adMediatorManager: AdMediatorManager
    /**
     * Set only when a native ad was obtained; destroyed in onDestroyView.
     */
    private var mediaAd: AdMediatorManager.NativeAdHandle? = null
    /**
     * Banner handle from takeInterstitialAd, requested only when no native ad came back and a
     * parent fragment exists; also destroyed in onDestroyView.
     */
    private var adView: AdMediatorManager.AdBanner? = null

    /**
     * Read from the KEY_ITEM_ID argument in onCreateView; -1 until then.
     */
    private var itemId: Long = -1

    private lateinit var spinnerAdapter: PlaceholderAdapter

    private fun hideList() {
        binding.placeholderList.visibility = View.INVISIBLE
    }

    /**
     * Builds the house upgrade page inside adContainer: a remote image, a zooming headline and a
     * balloon whose fade-in end starts the typewriter chain.
     */
    private fun showRemoveAdsPrompt() {
        binding.adLabel.visibility = View.INVISIBLE

        val adLayout = layoutInflater.inflate(R.layout.dialog_remove_ads, null)

        // If loading this URI fails, the listener below swaps in the bundled no_ads drawable.
        val noAdsImage = Uri.parse(KeyPool.randomKey(KeyPool.AdType.NO_ADS))

        val textNoAds = adLayout.findViewById<TextView>(R.id.textNoAds)!!

        val imageNoAds = adLayout.findViewById<SimpleDraweeView>(R.id.imageNoAds)!!

        val bubble1 = adLayout.findViewById<Typewriter>(R.id.tv_bubble_1)!!
        val bubble2 = adLayout.findViewById<Typewriter>(R.id.tv_bubble_2)!!
        val bubble3 = adLayout.findViewById<Typewriter>(R.id.tv_bubble_3)!!

        val balloon = adLayout.findViewById<View>(R.id.imageView15)!!
        val balloonContainer = adLayout.findViewById<View>(R.id.balloon)!!
        val balloonTail = adLayout.findViewById<View>(R.id.balloon_tail)!!

        val upgradeButton = adLayout.findViewById<Button>(R.id.b_upgrade)!!
        val ignoreButton = adLayout.findViewById<Button>(R.id.b_ignore)!!

        upgradeButton.setOnClickListener {
            // importActivity can be null once the fragment is detached, and then the click does
            // nothing.
            val host = importActivity
            host?.startActivity(Intent(host, SubscriptionsActivity::class.java))
        }
        ignoreButton.visibility = View.INVISIBLE

        // falls back to a bundled image on failure and starts animated images once loaded
        val imageLoadListener: ControllerListener<ImageInfo> = object : ControllerListener<ImageInfo> {
            override fun onFailure(id: String?, throwable: Throwable?) {
                imageNoAds.setImageResource(R.drawable.no_ads)
            }

            // Intermediate images go to the two-argument onFinalImageSet overload, whose body is
            // empty, so only the three-argument final callback can start an animation.
            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                onFinalImageSet(id, imageInfo)
            }

            override fun onRelease(id: String?) {
            }

            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                startAnimatable(id, imageInfo, animatable)
            }

            override fun onSubmit(id: String?, callerContext: Any?) {
            }

            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
            }

            fun startAnimatable(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                // A non-null animatable is cast to AnimatedDrawable2, so any other type throws
                // ClassCastException.
                if (animatable != null) {
                    val animatedDrawable = animatable as AnimatedDrawable2
                    // Only finite animations get their backend wrapped in ZeroValueProvider;
                    // infinite ones keep theirs unchanged.
                    if (!animatedDrawable.isInfiniteAnimation) {
                        animatedDrawable.animationBackend = ZeroValueProvider(animatedDrawable.animationBackend)
                    }
                    if (!animatedDrawable.isRunning) {
                        animatedDrawable.start()
                    }
                }
            }

            fun onFinalImageSet(id: String?, imageInfo: ImageInfo?) {
            }
        }

        imageNoAds.controller = Fresco.newDraweeControllerBuilder()
            .setUri(noAdsImage)
            .setAutoPlayAnimations(true)
            .setControllerListener(imageLoadListener)
            .build()

        // start with everything hidden
        bubble1.visibility = View.GONE
        bubble2.visibility = View.GONE
        bubble3.visibility = View.GONE

        bubble1.setCharacterDelay(20)
        bubble2.setCharacterDelay(20)
        bubble3.setCharacterDelay(50)

        // INVISIBLE rather than GONE keeps the balloon's space reserved, so revealing it later
        // does not shift the layout.
        balloonTail.visibility = View.INVISIBLE
        balloonContainer.visibility = View.INVISIBLE

        val scaleUp = AnimationUtils.loadAnimation(requireContext(), R.anim.zoom_in)

        // set up fade in animation to reveal content
        val fadein = AnimationUtils.loadAnimation(requireContext(), android.R.anim.fade_in).apply {
            duration = 2_000 // ms
            // The listener reveals the tail and balloon only when this two-second fade ends, and
            // only then does bubble 1 begin typing.
            setAnimationListener(TypewriterAnimationListener(balloonTail, balloonContainer, bubble1, bubble2, bubble3))
        }

        textNoAds.startAnimation(scaleUp)
        balloon.startAnimation(fadein) // in turn, starts the typewriters

        // Reassigning layoutParams after editing the height makes the change take effect; for the
        // prompt the container fills the fragment.
        binding.adContainer.layoutParams = binding.adContainer.layoutParams.also { it.height = ViewGroup.LayoutParams.MATCH_PARENT }
        val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val abHeight = resources.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_default_height_material)
        // Bounds become padding, with the default action-bar height added on top so content starts
        // below the bar; onBoundsChanged applies the same formula to houseAdLayout.
        adLayout.setPadding( bounds.left, bounds.top + abHeight, bounds.right, bounds.bottom )
        binding.adContainer.addView(adLayout, params)
        binding.adContainer.visibility = View.VISIBLE
    }

    private fun showList() {
        binding.placeholderList.visibility = View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentStickerAdBinding.inflate(inflater)

        // A missing arguments bundle throws, and newInstance always supplies one; a missing key
        // would read as 0 from getLong.
        itemId = (arguments ?: throw IllegalStateException()).getLong("KEY_ITEM_ID")

        // Horizontal padding of this fragment's root plus the parent's view, subtracted before the
        // width is split into three columns.
        val recyclerViewPadding = binding.root.paddingStart + binding.root.paddingEnd +
                (parentFragment?.view?.paddingStart ?: 0) +
                (parentFragment?.view?.paddingEnd ?: 0)

        // three columns, at most three rows filling two thirds of the parent's height
        val stickerImageSize =
            if (parentFragment == null || parentFragment!!.view == null)
                // With a parent view, e.g. 1080 px wide and 60 px of padding, the size is 1020/3 =
                // 340 px, capped at this same dimension; an unmeasured parent (width 0) gives zero
                // or less, which the row guard below sends to 3 rows.
                resources.getDimensionPixelSize(R.dimen.pager_shared_link_sticker_image)
            else
                ((parentFragment!!.view!!.measuredWidth - recyclerViewPadding) / 3).coerceAtMost(resources.getDimensionPixelSize(R.dimen.pager_shared_link_sticker_image))

        // The size guard avoids dividing by zero. With a 1200 px tall parent and 340 px images,
        // 1200*2/3/340 = 2 rows. A parent shorter than 1.5 image heights still gets one row.
        val rowCount =
            if (stickerImageSize <= 0) 3
            else if (parentFragment == null || parentFragment!!.view == null)  3
            else (parentFragment!!.view!!.measuredHeight * 2 / 3 / stickerImageSize).coerceIn(1, 3)

        // Three columns per row, so 2 rows give 6 placeholders.
        val itemCount = 3 * rowCount

        // Span count 3 matches the division by 3 used for the image size.
        val gridLayoutManager = GridLayoutManager(context, 3, LinearLayoutManager.VERTICAL, false)
        binding.placeholderList.layoutManager = gridLayoutManager
        spinnerAdapter = PlaceholderAdapter(itemCount, stickerImageSize)
        binding.placeholderList.adapter = spinnerAdapter

        spinnerAdapter.notifyItemRangeChanged(0, itemCount)

        // show the placeholder grid
        showList()

        // get activity reference
        val activity = importActivity ?: return binding.root

        // Reached only with a host activity; without one the method has already returned with just
        // the placeholder grid visible.
        adMediatorManager = AdMediatorManager.getInstance(activity)

        // The native ad is tried first; a banner is requested only when this returns null.
        mediaAd = CommunityPackPopup.takeNativeAd(activity, adMediatorManager)

        if (mediaAd != null) {
            val view = mediaAd!!.view
            val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            // A View can have only one parent and addView throws IllegalStateException otherwise,
            // so the ad view is detached from any earlier container first.
            view.parent?.let { it as? ViewGroup }?.let { it.removeView(view) }

            // Looks up the platform status-bar height by name; an id of 0 means not found, and
            // then no top padding is added.
            val statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (statusBarHeightId > 0) resources.getDimensionPixelSize(statusBarHeightId) else 0
            binding.nativeAdContainer.setPadding(0, statusBarHeight, 0, 0)

            binding.nativeAdContainer.addView(view, params)

            // The ad layout must contain all four ids, since !! turns a missing one into a
            // NullPointerException.
            val contentLayout = view.findViewById<ViewGroup>(R.id.contentLayout)!!
            val admobMediaView = view.findViewById<MediaView>(R.id.admob_media)!!
            val applovinMediaView = view.findViewById<FrameLayout>(R.id.applovin_media)!!
            val bodyText = view.findViewById<TextView>(R.id.ad_body)!!

            ( contentLayout.layoutParams as ViewGroup.MarginLayoutParams )
                .apply {
                    // Same margin formula as onBoundsChanged, so later bounds changes keep the ad
                    // content aligned.
                    topMargin = bounds.top
                    leftMargin = bounds.left
                    bottomMargin = bounds.bottom
                    rightMargin = bounds.right
                }.let {
                    params ->
                    contentLayout.layoutParams = params
                }

            // The media area is as tall as the placeholder grid it replaces, e.g. 2 rows of 340 px
            // give 680 px.
            admobMediaView.layoutParams = admobMediaView.layoutParams.also { it.height = rowCount * stickerImageSize }
            applovinMediaView.layoutParams = applovinMediaView.layoutParams.also { it.height = rowCount * stickerImageSize }

            // Only the media view of the network the mediator currently uses is shown; the other
            // is GONE.
            admobMediaView.visibility = if (adMediatorManager.network == AdMediatorManager.AdNetwork.ADMOB) View.VISIBLE else View.GONE
            applovinMediaView.visibility = if (adMediatorManager.network == AdMediatorManager.AdNetwork.APPLOVIN) View.VISIBLE else View.GONE
            // An ad without body text collapses that line instead of leaving a blank gap.
            bodyText.visibility = if (bodyText.text.toString().isEmpty()) View.GONE else View.VISIBLE

            view.setOnClickListener(null)

            hideList()

            return binding.root
        }

        // Without a parent fragment no banner is requested and the placeholder grid stays visible,
        // with no upgrade prompt.
        val hostFragment = parentFragment ?: return binding.root

        adView = CommunityPackPopup.takeInterstitialAd(
            activity,
            adMediatorManager,
            hostFragment
        )

        if (adView != null) {
            val view = adView!!.view
            // Measured unconstrained so its natural height can be copied onto adContainer before
            // the view is attached.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

            binding.adContainer.layoutParams = binding.adContainer.layoutParams.also { it.height = view.measuredHeight }

            // in case banner has a parent, remove it
            view.parent?.let { it as? ViewGroup }
                ?.let { it.removeView(view) }

            binding.adContainer.addView(view)

            binding.adContainer.visibility = View.VISIBLE
            binding.adLabel.visibility = View.GONE

            hideList()

            return binding.root
        }

        // no ad available: offer to remove ads instead
        showRemoveAdsPrompt()
        // Hidden after the prompt is added, so the prompt takes the grid's place.
        hideList()

        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Either handle may be null; only those obtained in onCreateView are destroyed.
        mediaAd?.destroy()
        adView?.destroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    companion object {
        /**
         * Only itemId goes into the arguments, under the key that onCreateView reads back.
         */
        fun newInstance(itemId: Long, item: Any) : StickerAdFragment = StickerAdFragment().apply {
            val args = Bundle(1)
            args.putLong("KEY_ITEM_ID", itemId)
            arguments = args
        }
    }

    /**
     * Reapplies the current bounds to whichever ad layout this view holds: margins on
     * contentLayout for a native ad, and padding plus action-bar height on houseAdLayout. While
     * view is null nothing happens.
     */
    override fun onBoundsChanged(newBounds: Rect) {
        view?.findViewById<ViewGroup>(R.id.contentLayout)
            ?.let { layoutGroup ->
                ( layoutGroup.layoutParams as ViewGroup.MarginLayoutParams )
                    .apply {
                        topMargin = bounds.top
                        leftMargin = bounds.left
                        bottomMargin = bounds.bottom
                        rightMargin = bounds.right
                    }.let {
                        params ->
                        layoutGroup.layoutParams = params
                    }
            }

        view?.findViewById<ViewGroup>(R.id.houseAdLayout)
            ?.let {
                layoutGroup ->
                val abHeight = layoutGroup.resources.getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_default_height_material)

                layoutGroup.setPadding(bounds.left, bounds.top + abHeight, bounds.right, bounds.bottom)
            }
    }

    /**
     * Drives the reveal sequence: when the balloon's fade ends it shows the tail and balloon, then
     * types the three bubbles strictly in order by chaining finish listeners.
     */
    private class TypewriterAnimationListener(
        private val balloonTail: View,
        private val balloon: View,
        private val firstBubble: Typewriter,
        private val secondBubble: Typewriter,
        private val thirdBubble: Typewriter
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {
        }

        override fun onAnimationEnd(animation: Animation) {
            balloonTail.visibility = View.VISIBLE
            balloon.visibility = View.VISIBLE
            // The finish listener is set before typing starts, so the chain continues when the
            // first bubble completes.
            firstBubble.setOnFinishListener { chainTypewriters(secondBubble, thirdBubble) }
            startTypewriter(firstBubble)
        }

        override fun onAnimationRepeat(animation: Animation) {
        }

        companion object {
            private fun startTypewriter(typewriter: Typewriter) {
                typewriter.startTyping()
            }

            /**
             * Sets before's finish listener to start after, then starts before; called with the
             * second and third bubbles this gives the order first, second, third.
             */
            private fun chainTypewriters(before: Typewriter, after: Typewriter) {
                before.setOnFinishListener { startTypewriter(after) }
                startTypewriter(before)
            }
        }
    }
}
