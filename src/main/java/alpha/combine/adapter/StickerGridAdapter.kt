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
import search.R

/**
 * Grid of one pack's stickers; a click reports the sticker together with this pack.
 */
class StickerGridAdapter(
    private val activity: CombineStickersActivity,
    private val stickerPack: StickerPack,
    private val getMaxThumbStickerWidthPx: () -> Int,
    private val onClickLocalSticker: (Sticker, StickerPack) -> Unit
) : BaseAdapter() {

    override fun getCount(): Int = stickerPack.stickers.size
    override fun getItem(i: Int): Any = stickerPack.stickers[i]
    override fun getItemId(i: Int): Long = 0L

    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        val sticker = getItem(i) as Sticker

        val myView = LayoutInflater.from(activity)
            .inflate(R.layout.sticker_thumb, parent, false) as SimpleDraweeView

        val stickerUri = StickerPackLoader.buildStickerUri(stickerPack.identifier, sticker.imageFileName)
        myView.setImageURI(stickerUri, activity)
        // Only animated stickers that are not flagged get the animated controller. Flagged or
        // static ones show a plain image.
        if (sticker.animated && !sticker.flagged) {
            loadThumbnail(myView, stickerUri)
        } else {
            showStaticImage(myView, stickerUri)
        }

        // The thumbnail is kept square, and the width is read at bind time, so later width updates
        // reach newly bound views.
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

        val controllerBuilder = bb.c_2.h()
            .b(uri)
            .z(true)
            .B(object : fb.d_2<pc.m_2> {
                override fun a(id: String?, throwable: Throwable?) {
                    // a receives a throwable and hides the thumbnail rather than leaving a blank
                    // slot visible.
                    target.visibility = View.INVISIBLE
                }
                override fun b(id: String?, imageInfo: pc.m_2?) {
                    onImageSet(id, imageInfo)
                }
                override fun c(id: String?) = Unit
                override fun d(id: String?, imageInfo: pc.m_2?, animatable: Animatable?) {
                    startAnimation(id, imageInfo, animatable)
                }
                override fun e(id: String?, callerContext: Any?) = Unit
                override fun f(id: String?, throwable: Throwable?) = Unit
                private fun startAnimation(id: String?, imageInfo: pc.m_2?, animatable: Animatable?) {
                    if (animatable != null) {
                        val drawable = animatable as ub.b_2
                        // A null animatable is ignored. d wraps b() in a StickerImageSource only
                        // when e() returns false.
                        if (!drawable.e()) {
                            drawable.i(StickerImageSource(drawable.b()))
                        }
                    }
                }
                private fun onImageSet(id: String?, imageInfo: pc.m_2?) {
                }
            })

        controllerBuilder.D(
            uc.b_2
                .x(uri)
                .J(true)
                .a()
        )
        // The controller is assigned only after its listener and the D argument are set.
        target.controller = controllerBuilder.build()
    }

    private fun showStaticImage(view: SimpleDraweeView, uri: Uri) {
        view.setImageURI(uri, view.context)
        view.visibility = View.VISIBLE
    }

    private fun onStickerClicked(sticker: Sticker, view: View) {
        onClickLocalSticker(sticker, stickerPack)
    }
}
