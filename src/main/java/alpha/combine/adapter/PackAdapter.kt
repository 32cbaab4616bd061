/*
 * Shows sticker packs as list rows, each with a cleaned title and publisher and up to
 * PackPickerFragment.getColumnCount() sticker thumbnails. onCreateViewHolder inflates the row and
 * stores the hosting activity, and onBindViewHolder fills it and chooses an animated or static
 * thumbnail path for each sticker. Tapping a thumbnail passes that sticker and its pack to
 * onClickLocalSticker. When a pack has more stickers than the column count, an arrow opens a
 * dialog whose grid lists every sticker. The dialog reads the stored activity, so it depends on
 * onCreateViewHolder having run first.
 */
package alpha.combine.adapter

import alpha.combine.activity.CombineStickersActivity
import alpha.draw.store.StickerPackLoader
import alpha.sticker.model.Sticker
import alpha.sticker.model.StickerPack
import android.content.DialogInterface
import android.graphics.drawable.Animatable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import alpha.sticker.maker.R
import alpha.sticker.pixel.ZeroValueProvider
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder

/**
 * getMaxThumbStickerWidthPx is a function that is called again on every bind, so each thumbnail is
 * sized with the value it returns at that moment.
 */
class PackAdapter constructor(
   private val dataArray: ArrayList<StickerPack>,
   private val getMaxThumbStickerWidthPx: () -> Int,
   private val onClickLocalSticker: (Sticker, StickerPack) -> Unit
) : RecyclerView.Adapter<PackAdapter.PackViewHolder>() {

    /**
     * Assigned by casting the parent's context in onCreateViewHolder; that cast throws if the list
     * is hosted by any other context type.
     */
    private lateinit var activity: CombineStickersActivity

    override fun getItemCount(): Int {
        return dataArray.size
    }

    private fun bindAnimatedThumbnail(
            viewHolder: RecyclerView.ViewHolder,
            imageUri: Uri,
            position: Int,
            sp: StickerPack,
            index: Int
    ) {
        // The thumbnail is bound only while the holder's current adapter position still equals the
        // one captured in onBindViewHolder.
        if (viewHolder.bindingAdapterPosition == position) {
            val holder = viewHolder as PackViewHolder
            // This is a non-null cast, so it throws if the row has no child at this index, whereas
            // the static path skips that case.
            val view = holder.imageList.getChildAt(index) as SimpleDraweeView
            view.setImageURI(imageUri, holder.imageList.context)
            view.visibility = View.VISIBLE
            setPackItemClickListener(view, sp, index)
            // Width and height both take the same value, so thumbnails are square; a value of 96
            // gives a 96x96 view.
            if (view.layoutParams == null) {
                view.layoutParams = ViewGroup.LayoutParams(getMaxThumbStickerWidthPx(), getMaxThumbStickerWidthPx())
            } else {
                view.layoutParams.height = getMaxThumbStickerWidthPx()
                view.layoutParams.width = getMaxThumbStickerWidthPx()
            }
            view.requestLayout()
            // Autoplay starts animations as soon as frames are available; PackImageListener hides
            // the view if loading fails.
            val controller =
                Fresco.newDraweeControllerBuilder().setUri(imageUri).setAutoPlayAnimations(true).setControllerListener(PackImageListener(view))
            controller.setImageRequest(ImageRequestBuilder.newBuilderWithSource(imageUri).setProgressiveRenderingEnabled(true).build())
            view.controller = controller.build()
        }
    }

    private fun bindStaticThumbnail(
            viewHolder: RecyclerView.ViewHolder,
            imageUri: Uri,
            position: Int,
            sp: StickerPack,
            index: Int
    ) {
        if (viewHolder.bindingAdapterPosition == position) {
            val holder = viewHolder as PackViewHolder
            // A nullable cast, so a missing child simply skips binding for that index.
            val view = holder.imageList.getChildAt(index) as SimpleDraweeView?
            if (view != null) {
                view.setImageURI(imageUri, holder.imageList.context)
                view.visibility = View.VISIBLE
                setPackItemClickListener(view, sp, index)
                if (view.layoutParams == null) {
                    view.layoutParams = ViewGroup.LayoutParams(getMaxThumbStickerWidthPx(), getMaxThumbStickerWidthPx())
                } else {
                    view.layoutParams.height = getMaxThumbStickerWidthPx()
                    view.layoutParams.width = getMaxThumbStickerWidthPx()
                }
                view.requestLayout()
            }

        }
    }


    /**
     * presAdapter supplies the activity, width provider and click callback to the grid; picking a
     * sticker in the grid first calls the callback and then dismisses the dialog.
     */
    private fun showPackDialog(sp: StickerPack, presAdapter: PackAdapter, clicked: View) {
        val dialogBuilder = AlertDialog.Builder(clicked.context)
        var title =  sp.name
        // The order matters: each newline run becomes two spaces, then any run of three or more
        // whitespace shrinks to two. For example "A \n B" becomes "A    B" and then "A  B".
        title = Regex("\u3164{2,}", RegexOption.MULTILINE).replace(title,  " ")
        title = Regex("\\n{1,}", RegexOption.MULTILINE).replace(title,  "  ")
        title = Regex("\\s{3,}", RegexOption.MULTILINE).replace(title,  "  ")
        dialogBuilder.setTitle(title.trim())
        val root = LayoutInflater.from(clicked.context).inflate(R.layout.dialog_sticker_grid, null)
        val progressBar: ProgressBar = root.findViewById<View>(R.id.progress_bar) as ProgressBar
        val gridView: GridView = root.findViewById<View>(R.id.grid_view) as GridView
        // The progress bar is hidden from the start because the grid adapter is set immediately,
        // with no loading phase.
        progressBar.visibility = View.INVISIBLE
        dialogBuilder.setView(root)
        dialogBuilder.setNegativeButton(android.R.string.cancel, PackDialogCancelListener())
        val alertDialog = dialogBuilder.create()
        gridView.adapter = StickerGridAdapter(presAdapter.activity, sp, presAdapter.getMaxThumbStickerWidthPx) { sticker, stickerPack ->
            presAdapter.onClickLocalSticker.invoke(sticker, stickerPack)
            alertDialog.dismiss()
        }
        alertDialog.show()
    }

    private fun setPackItemClickListener(
        thumbView: SimpleDraweeView,
        stickerPack: StickerPack,
        index: Int
    ) {
        // The sticker is looked up once at bind time; the !! inside the listener throws on click,
        // not here, if that entry is null.
        val sticker = stickerPack.stickers[index] as Sticker?
        thumbView.setOnClickListener { view: View ->
            onClickLocalSticker.invoke(sticker!!, stickerPack)
        }
    }

    override fun onBindViewHolder(holder: PackViewHolder, position: Int) {
        val pack = dataArray[position]
        val bindPosition = holder.bindingAdapterPosition
        // Collapse filler characters, line breaks and long whitespace runs before display
        var titlename: String = pack.name
        titlename = Regex("\u3164{2,}", RegexOption.MULTILINE).replace(titlename,  " ")
        titlename = Regex("\\n{1,}", RegexOption.MULTILINE).replace(titlename,  "  ")
        titlename = Regex("\\s{3,}", RegexOption.MULTILINE).replace(titlename,  "  ")
        titlename = titlename.trim()
        var publishername: String = pack.publisher
        publishername = Regex("\u3164{2,}", RegexOption.MULTILINE).replace(publishername,  " ")
        publishername = Regex("\\n{1,}", RegexOption.MULTILINE).replace(publishername,  "  ")
        publishername = Regex("\\s{3,}", RegexOption.MULTILINE).replace(publishername,  "  ")
        publishername = publishername.trim()
        holder.title.setText(titlename)
        holder.publisher.setText(publishername)
        // Every column slot is hidden first, so a recycled row that had more stickers than this
        // pack does not keep showing stale thumbnails.
        for (index in 0 until PackPickerFragment.getColumnCount()) {
            holder.imageList.getChildAt(index).visibility = View.INVISIBLE
        }
        // The preview takes the first stickers after this call, and the same pack object is later
        // handed to the dialog grid.
        pack.sortStickers()
        // With a column count of 5, a pack of 3 stickers shows 3 thumbnails and no arrow, while a
        // pack of 8 shows 5 thumbnails and the arrow.
        val previewStickerAmount = Math.min(PackPickerFragment.getColumnCount(), pack.stickers.size)
        for (i in 0 until previewStickerAmount) {
            val sticker = pack.stickers[i] as Sticker
            val stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName)
            // Animated stickers that are flagged take the static path, so they get no Fresco
            // controller or autoplay.
            if (sticker.animated && !sticker.flagged) {
                bindAnimatedThumbnail(holder, stickerUri, bindPosition, pack, i)
            } else {
                bindStaticThumbnail(holder, stickerUri, bindPosition, pack, i)
            }
        }
        // The arrow's visibility is set on every bind because recycled holders keep whatever state
        // the previous pack left.
        if (pack.stickers.size > PackPickerFragment.getColumnCount()) {
            holder.arrow.visibility = View.VISIBLE
            holder.arrow.setOnClickListener { clicked: View -> showPackDialog(pack, this, clicked) }
            return
        }
        holder.arrow.visibility = View.GONE
    }

    /**
     * Every view type produces the same row layout, so the type argument is not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, type: Int): PackViewHolder {
        activity = parent.context as CombineStickersActivity
        val itemView =  LayoutInflater.from(activity).inflate(R.layout.pack_picker_item, null)
        // The item is inflated without a parent, so its XML layout params are dropped. These
        // restore match-parent width and wrap-content height.
        itemView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        val title: TextView = itemView.findViewById<TextView>(R.id.sticker_pack_title)
        val publisher: TextView = itemView.findViewById<TextView>(R.id.sticker_pack_publisher)
        val imageList: LinearLayout = itemView.findViewById<LinearLayout>(R.id.sticker_packs_list_item_image_list)
        val arrow: ImageView = itemView.findViewById<ImageView>(R.id.iv_arrow)
        return PackViewHolder(
            itemView, title, publisher, imageList, arrow
        )
    }





    /**
     * Holds the views found once in onCreateViewHolder, so binds do not repeat findViewById
     * lookups.
     */
    class PackViewHolder(
            itemView: View,
            val title: TextView,
            val publisher: TextView,
            val imageList: LinearLayout,
            val arrow: ImageView
    ) :
            RecyclerView.ViewHolder(itemView)

    /**
     * Attached only to animated thumbnails. On failure it hides the view, and on the final image
     * it hands the Animatable to startAnimation.
     */
    private class PackImageListener(
            private val view: SimpleDraweeView
    ) : ControllerListener<ImageInfo> {
        fun onImageSet(id: String?, imageInfo: ImageInfo?) {}
        fun startAnimation(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
            if (anim != null) {
                // The cast assumes Fresco produced an AnimatedDrawable2 and throws for any other
                // Animatable type.
                val drawable = anim as AnimatedDrawable2
                if (!drawable.isRunning) {
                    // Only a drawable that is not yet running has its current backend wrapped in
                    // ZeroValueProvider.
                    drawable.animationBackend = ZeroValueProvider(drawable.animationBackend)
                }
            }
        }

        override fun onRelease(id: String) {}

        override fun onFailure(id: String, throwable: Throwable) {
            view.visibility = View.INVISIBLE
        }

        override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, anim: Animatable?) {
            startAnimation(id, imageInfo, anim)
        }

        /**
         * Intermediate images are forwarded to onImageSet, which does nothing.
         */
        override fun onIntermediateImageSet(id: String, imageInfo: ImageInfo?) {
            onImageSet(id, imageInfo)
        }

        override fun onSubmit(id: String, callerContext: Any?) {}
        override fun onIntermediateImageFailed(id: String, throwable: Throwable) {}
    }


    /**
     * Used for the dialog's cancel button, which only dismisses the dialog without invoking any
     * sticker callback.
     */
    class PackDialogCancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }
}
