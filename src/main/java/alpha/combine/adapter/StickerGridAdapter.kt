/*
 * Supplies square thumbnail views for the stickers of one pack to a grid, sized by a width that
 * the caller computes on demand. Animated stickers that are not flagged get a Fresco controller
 * that plays the animation, and the rest are shown as static images. Tapping a thumbnail reports
 * the sticker and this adapter's pack to the click callback.
 */
package alpha.combine.adapter

import alpha.combine.activity.CombineStickersActivity
import alpha.draw.store.StickerPackLoader
import alpha.sticker.model.Sticker
import alpha.sticker.model.StickerPack
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.facebook.drawee.view.SimpleDraweeView
import alpha.sticker.maker.R
import alpha.sticker.pixel.ZeroValueProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

class StickerGridAdapter(
    private val activity: CombineStickersActivity,
    private val stickerPack: StickerPack,
    private val getMaxThumbStickerWidthPx: () -> Int,
    private val onClickLocalSticker: (Sticker, StickerPack) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = stickerPack.stickers.size
    /**
     * Entries must be non-null, since a null sticker at i throws here.
     */
    override fun getItem(i: Int): Any = stickerPack.stickers[i]!!
    /**
     * Every item reports id 0.
     */
    override fun getItemId(i: Int): Long = 0L

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        val sticker = getItem(i) as Sticker

        // A new view is inflated on every call, and convertView is not used.
        val myView = LayoutInflater.from(activity)
            .inflate(R.layout.sticker_thumb, parent, false) as SimpleDraweeView

        val stickerUri = StickerPackLoader.buildStickerUri(stickerPack.identifier, sticker.imageFileName)
        myView.setImageURI(stickerUri, activity)
        // flagged is set by the picker when the file already exists in the selected pack, and such
        // stickers stay static.
        if (sticker.animated && !sticker.flagged) {
            loadThumbnail(myView, stickerUri)
        } else {
            showStaticImage(myView, stickerUri)
        }

        // The width lambda is read at bind time, so views bound after a layout pass get the
        // updated size; height equals width to keep each cell square.
        myView.layoutParams?.let {
            it.height = getMaxThumbStickerWidthPx()
            it.width  = getMaxThumbStickerWidthPx()
        } ?: run {
            myView.layoutParams = ViewGroup.LayoutParams(getMaxThumbStickerWidthPx(), getMaxThumbStickerWidthPx())
        }
        myView.requestLayout()

        myView.setOnClickListener { v -> onStickerClicked(sticker, v) }

        return myView
    }

    private fun loadThumbnail(target: SimpleDraweeView, uri: Uri) {
        target.setImageURI(uri, target.context)
        target.visibility = View.VISIBLE

        // Auto-play starts the animation as soon as the final image is set.
        val controllerBuilder = Fresco.newDraweeControllerBuilder()
            .setUri(uri)
            .setAutoPlayAnimations(true)
            .setControllerListener(object : ControllerListener<ImageInfo> {
                override fun onFailure(id: String, throwable: Throwable) {
                    // A failed load hides the cell without removing it from the grid.
                    target.visibility = View.INVISIBLE
                }
                override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
                    onImageSet(id, imageInfo)
                }
                override fun onRelease(id: String) = Unit
                override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                    startAnimation(id, imageInfo, animatable)
                }
                override fun onSubmit(id: String, callerContext: Any?) = Unit
                override fun onIntermediateImageFailed(id: String, throwable: Throwable) = Unit
                private fun startAnimation(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    if (animatable != null) {
                        // The cast assumes Fresco's AnimatedDrawable2, and a different Animatable
                        // would throw here.
                        val drawable = animatable as AnimatedDrawable2
                        // A null animatable is ignored. The backend is wrapped to loop forever only
                        // while the drawable is not running.
                        if (!drawable.isRunning) {
                            drawable.animationBackend = ZeroValueProvider(drawable.animationBackend)
                        }
                    }
                }
                private fun onImageSet(id: String?, imageInfo: ImageInfo?) {
                }
            })

        // Progressive rendering lets partial images appear while the image decodes.
        controllerBuilder.setImageRequest(
            ImageRequestBuilder
                .newBuilderWithSource(uri)
                .setProgressiveRenderingEnabled(true)
                .build()
        )
        // Assigning this controller replaces the one set up by the earlier setImageURI calls.
        target.controller = controllerBuilder.build()
    }

    private fun showStaticImage(view: SimpleDraweeView, uri: Uri) {
        view.setImageURI(uri, view.context)
        view.visibility = View.VISIBLE
    }

    private fun onStickerClicked(sticker: Sticker, view: View) {
        // The clicked view is not used; only the sticker and this adapter's pack are passed on.
        onClickLocalSticker(sticker, stickerPack)
    }
}
