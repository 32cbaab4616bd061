package alpha.combine.activity

import alpha.combine.adapter.StickerFragment
import alpha.combine.widget.DragFrameLayout
import alpha.sticker.maker.BaseActivity
import alpha.sticker.maker.R
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.ads.AdMediatorManager
import app.ads.AdMediatorManager.AdInterstitial
import app.ads.Subscription
import app.binding.LayoutBinding
import com.facebook.animated.webp.WebPImage
import search.SearchPopup
import sticker.StickerViews

/**
 * The combine-stickers screen: stickers picked in the search popup become image layers on a square
 * canvas, and the preview below shows the layers drawn together.
 */
class CombineStickersActivity : BaseActivity() {

    /** Holds the open search popup for the tabs that close it after a pick. */
    class CombineViewModel : ViewModel() {
        val popup = MutableLiveData<SearchPopup>()
    }

    private lateinit var binding: LayoutBinding
    private lateinit var stickerFragment: StickerFragment
    private val viewModel: CombineViewModel by viewModels()
    private var interstitial: AdInterstitial? = null
    private var adLoading = false
    private var animationStart = -1L
    private val animationFrame: Runnable = object : Runnable {
        override fun run() {
            stickerFragment.showStickers(SystemClock.uptimeMillis() - animationStart, false, false)
            binding.rootLayout.postDelayed(this, 40L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutBinding.inflate(layoutInflater)
        setContentView(binding.rootLayout)
        binding.footerLayout.viewTreeObserver.addOnGlobalLayoutListener(PreviewResizeListener(binding.footerLayout, this))
        stickerFragment = supportFragmentManager.findFragmentById(R.id.frameLayout) as? StickerFragment
            ?: StickerFragment().also {
                supportFragmentManager.beginTransaction().replace(R.id.frameLayout, it).commitNow()
            }
        stickerFragment.setListener(object : StickerFragment.StickerListener {
            override fun onDragStart(stickerViews: StickerViews) = Unit
            override fun onDragEnd(stickerViews: StickerViews) = updatePreview()
        })
        binding.addButton.setOnClickListener { showSearchPopup() }
        if (Subscription.getCurrent().isLimited) {
            loadInterstitial()
        }
        // The popup needs the window of this activity, so it opens once the activity has started.
        lifecycle.addObserver(StartOnceObserver(Runnable { window.decorView.post { showSearchPopup() } }, this))
    }

    override fun onDestroy() {
        binding.rootLayout.removeCallbacks(animationFrame)
        viewModel.popup.value?.takeIf { it.getActivity() == this }?.dismiss()
        super.onDestroy()
    }

    private fun showSearchPopup() {
        if (isFinishing || isDestroyed) return
        val popup = viewModel.popup.value?.takeIf { it.getActivity() == this } ?: SearchPopup(this)
        viewModel.popup.value = popup
        popup.show()
    }

    private fun loadInterstitial() {
        val manager = AdMediatorManager.getInstance(this)
        adLoading = true
        manager.dispatch {
            val unitId = when (manager.network) {
                AdMediatorManager.AdNetwork.ADMOB -> "ADMOB_INTERSTITIAL_AD_UNIT_ID"
                AdMediatorManager.AdNetwork.APPLOVIN -> "APPLOVIN_INTERSTITIAL_AD_UNIT_ID"
            }
            AdInterstitial.load(manager, unitId, manager.requestProvider, AdLoadCallback(this))
        }
    }

    /** A community sticker picked in the popup; called off the UI thread. */
    fun loadStickerImage(image: WebPImage, autoAnimate: Boolean, tags: List<String>?) {
        runOnUiThread {
            addLayer(image)
            if (autoAnimate) startAnimation()
        }
    }

    /** From now on the layers play their frames in a loop, on one clock for all of them. */
    private fun startAnimation() {
        if (animationStart >= 0) return
        animationStart = SystemClock.uptimeMillis()
        binding.rootLayout.post(animationFrame)
    }

    /** A sticker of the user's packs picked in the popup; called off the UI thread. */
    fun setLocalSticker(image: WebPImage, flagged: Boolean, emojis: List<*>?) {
        runOnUiThread { addLayer(image) }
    }

    private fun dragFrame(): DragFrameLayout = stickerFragment.requireView().findViewById(R.id.dragFrame)

    private fun addLayer(image: WebPImage) {
        val frame = dragFrame()
        stickerFragment.addSticker(frame, image) { updatePreview() }
        // The layer is centred 100 ms after it is added; the preview follows it then.
        frame.postDelayed({ updatePreview() }, 150L)
    }

    private fun updatePreview() {
        val frame = dragFrame()
        if (frame.width == 0 || frame.height == 0) return
        val bitmap = Bitmap.createBitmap(frame.width, frame.height, Bitmap.Config.ARGB_8888)
        stickerFragment.drawStickers(frame, Canvas(bitmap))
        binding.layerPreview.setImageBitmap(bitmap)
    }

    companion object {
        @JvmStatic
        fun getBinding(activity: CombineStickersActivity): LayoutBinding = activity.binding

        @JvmStatic
        fun setAdLoading(activity: CombineStickersActivity, loading: Boolean) {
            activity.adLoading = loading
        }

        @JvmStatic
        fun setInterstitial(activity: CombineStickersActivity, ad: AdInterstitial?) {
            activity.interstitial = ad
        }

        @JvmStatic
        fun updateProgress(activity: CombineStickersActivity, current: Int, total: Int) {
            val bar = activity.binding.progressBar
            bar.max = total
            bar.progress = current
            bar.visibility = if (current < total) View.VISIBLE else View.INVISIBLE
        }
    }
}
