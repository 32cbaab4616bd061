/*
 * Bottom sheet that shows a pack's name, a pack_updated_on_whatsapp message with the publisher, a
 * checkbox and up to five sticker thumbnails. Callers go through create, which puts the identifier
 * and two visibility flags in the arguments bundle; onCreate reads them back, and onViewCreated
 * loads the pack, fills the texts and hides the message or checkbox as flagged. Thumbnails first
 * show a placeholder, then load through Fresco, while a global layout listener resizes all five to
 * share the measured width. Toggling the checkbox writes the inverse of its state to shared
 * preferences.
 */
package alpha.sticker.pixel

import alpha.draw.store.AppExecutors
import alpha.draw.store.StickerPackLoader
import alpha.sticker.maker.MyApplication
import alpha.sticker.maker.R
import alpha.sticker.maker.StickerTools2
import alpha.sticker.model.StickerPack
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class UpdatePackDialogFragment : BottomSheetDialogFragment() {
    /**
     * Stays null when there are no arguments; then no pack is loaded and the layout's default
     * texts and placeholders remain.
     */
    private var identifier: String? = null
    private var hideCheck = false
    private var hideUpdatedMessage = false
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onViewCreated, so the
     * checkbox listener can rely on it.
     */
    private lateinit var prefs: SharedPreferences

    companion object {
        private const val ARG_IDENTIFIER = "arg_identifier"
        private const val ARG_HIDE_CHECK = "arg_hide_check"
        private const val ARG_HIDE_UPDATED_MESSAGE = "arg_hide_updated_message"

        /**
         * Computed once from the application context: the shorter screen side minus four gaps,
         * split five ways, capped at DensityUtil.dpToPx(100); on a 1080x2340 screen with 8px
         * padding that gives (1080 - 32) / 5 = 209 before the cap.
         */
        private val previewImageSize = MyApplication.getInstance().applicationContext.run {
            val screenW = resources.displayMetrics.widthPixels
            val screenH = resources.displayMetrics.heightPixels
            val dialogW = minOf(screenW, screenH)
            val padding = resources.getDimensionPixelSize(R.dimen.popup_pack_list_item_preview_image_padding)
            val available = (dialogW - 4 * padding) / 5
            minOf(available, DensityUtil.dpToPx(100))
        }

        @JvmStatic
        fun create(identifier: String, hideCheck: Boolean, hideUpdatedMessage: Boolean): UpdatePackDialogFragment {
            // Values travel in the arguments bundle so they are restored when the framework
            // recreates the fragment through its no-argument constructor.
            return UpdatePackDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_IDENTIFIER, identifier)
                    putBoolean(ARG_HIDE_CHECK, hideCheck)
                    putBoolean(ARG_HIDE_UPDATED_MESSAGE, hideUpdatedMessage)
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        prefs = context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            identifier = it.getString(ARG_IDENTIFIER)
            hideCheck = it.getBoolean(ARG_HIDE_CHECK)
            hideUpdatedMessage = it.getBoolean(ARG_HIDE_UPDATED_MESSAGE)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_update_on_wa, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tvUpdateMessage = view.findViewById<TextView>(R.id.tvUpdateMessage)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        val checkbox = view.findViewById<CheckBox>(R.id.checkbox)

        // pack is null if identifier is null or loadPack finds nothing; later steps then skip the
        // title, message and thumbnail loading.
        val pack: StickerPack? = identifier?.let { AppExecutors.getInstance().loadPack(context, it) }

        // Find views
        val textView19 = view.findViewById<TextView>(R.id.textView19)
        val ibClose = view.findViewById<ImageButton>(R.id.ibClose)
        val updatePackPreview = view.findViewById<TextView>(R.id.updatePackPreview)

        textView19.text = resources.getString(R.string.update_on_wa_dialog_message, resources.getString(R.string.update_pack))

        // Setting dismissWithAnimation before dismiss makes a BottomSheetDialog slide away instead
        // of closing at once.
        ibClose?.setOnClickListener { dialog.let { if (it is BottomSheetDialog) it.dismissWithAnimation = true }; dismiss() }

        updatePackPreview?.setOnClickListener {
            Toast.makeText(context, R.string.preview_message, Toast.LENGTH_LONG).show()
        }

        checkbox.setOnCheckedChangeListener { _, isChecked ->
            val editor = prefs.edit()
            // The stored value is the inverse of the check state: ticking the box saves false
            // under showUpdatedDialogKey.
            editor.putBoolean(StickerTools2.showUpdatedDialogKey, !isChecked)
            editor.apply()
        }


        // Pack title and update message
        if (pack != null) {
            tvTitle.text = pack.name
            tvUpdateMessage.text = resources.getString(R.string.pack_updated_on_whatsapp, pack.publisher)

        }

        // Hide views based on parameters
        tvUpdateMessage.visibility = if (hideUpdatedMessage) View.GONE else View.VISIBLE
        // Visibility is set whether or not the pack loaded, so the flags apply even when no pack
        // is found.
        checkbox.visibility = if (hideCheck) View.GONE else View.VISIBLE

        // Setup thumbnails
        val thumbnails = arrayOf(
            view.findViewById<SimpleDraweeView>(R.id.thumbnail1), view.findViewById<SimpleDraweeView>(R.id.thumbnail2), view.findViewById<SimpleDraweeView>(
                R.id.thumbnail3), view.findViewById<SimpleDraweeView>(R.id.thumbnail4), view.findViewById<SimpleDraweeView>(R.id.thumbnail5))
        val gap = view.resources.getDimensionPixelSize(R.dimen.popup_pack_list_item_preview_image_padding)
        // Initial size from the current measurements; the layout listener below recomputes it once
        // the view has been laid out.
        var thumbnailSize = minOf((view.measuredWidth - (5 - 1) * gap - view.paddingStart - view.paddingEnd) / 5, previewImageSize)

        fun applyThumbnailSizes() {
            // Width is split evenly after removing gaps and padding: measuredWidth 1080, gap 8 and
            // padding 16 on each side give (1080 - 32 - 32) / 5 = 203, then capped by
            // previewImageSize.
            thumbnailSize = minOf((view.measuredWidth - (thumbnails.size - 1) * gap - view.paddingStart - view.paddingEnd) / thumbnails.size, previewImageSize)
            thumbnails.forEach {
                it?.apply {
                    layoutParams = layoutParams.apply { height = thumbnailSize; width = thumbnailSize }
                    requestLayout()
                }
            }
        }

        fun showPlaceholder(thumbnail: SimpleDraweeView, size: Int) {
            thumbnail.setImageResource(R.drawable.def_sticker)
            thumbnail.visibility = View.VISIBLE
            thumbnail.layoutParams = thumbnail.layoutParams.apply { width = size; height = size }
            thumbnail.requestLayout()
        }

        fun loadThumbnail(thumbnail: SimpleDraweeView, stickerUri: Uri, size: Int) {
            thumbnail.visibility = View.VISIBLE
            thumbnail.layoutParams = thumbnail.layoutParams.apply { width = size; height = size }
            thumbnail.requestLayout()
            val controller = Fresco.newDraweeControllerBuilder().setUri(stickerUri).setAutoPlayAnimations(true).setControllerListener(object : ControllerListener<ImageInfo> {
                // A failed load puts the placeholder back at the same size, so every slot still
                // shows an image.
                override fun onFailure(id: String, throwable: Throwable) { showPlaceholder(thumbnail, size) }
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) { setImage(id, imageInfo) }
                override fun onRelease(id: String) {}
                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) { animateImage(id, imageInfo, anim) }
                override fun onSubmit(id: String, callerContext: Any?) {}
                override fun onIntermediateImageFailed(id: String, throwable: Throwable) {}

                private fun setImage(s: String?, m: ImageInfo?) {
                }

                // Static images arrive with a null animatable and are skipped; for animated ones,
                // the backend is wrapped and playback started only while the drawable is not
                // already running.
                private fun animateImage(s: String?, m: ImageInfo?, animatable: Animatable?) {
                    (animatable as AnimatedDrawable2?)?.let { ad ->
                        if (!ad.isRunning) ad.animationBackend = ZeroValueProvider(ad.animationBackend)
                        if (!ad.isRunning) ad.start()
                    }
                }

            }).build()

            thumbnail.controller = controller
        }

        // Apply dynamic sizes
        view.viewTreeObserver.addOnGlobalLayoutListener { applyThumbnailSizes() }

        // Set placeholders initially
        thumbnails.forEach { it?.let { thumb -> showPlaceholder(thumb, thumbnailSize) } }

        // Load pack thumbnails
        if (pack != null) {
            // Stickers are sorted first, so the five previews are the first five in sorted order;
            // with fewer stickers the remaining slots keep the placeholder.
            pack.sortStickers()
            val count = minOf(pack.stickers.size, 5)
            for (i in 0 until count) {
                val sticker = pack.stickers[i]
                // Each URI is built from the pack identifier and the sticker's image file name,
                // and is loaded at the size computed at this point.
                val uri = StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName)
                thumbnails[i]?.let { thumb -> loadThumbnail(thumb, uri, thumbnailSize) }
            }
        }
    }
}
