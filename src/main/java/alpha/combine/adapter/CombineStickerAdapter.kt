/*
 * Shows a list of rows with up to two stickers each, loading each sticker image with Fresco into a
 * square view whose side comes from the width supplier. onCreateViewHolder inflates a row and
 * records the hosting activity, and onBindViewHolder hands the row to bindRow. bindRow sets
 * visibility, spinners and click handlers, then calls bindImages to size the views and start the
 * loads. Each load attaches an AnimatedImageControllerListener, which passes Fresco results to a
 * per-slot listener and wraps and starts animated drawables unless paused.
 */
package alpha.combine.adapter

import alpha.combine.activity.CombineStickersActivity
import alpha.sticker.firestore.FirestoreSharedSticker
import android.graphics.drawable.Animatable
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import alpha.sticker.maker.R
import alpha.sticker.pixel.ZeroValueProvider
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single adapter that renders a list of [SharedStickerHolder] rows.
 */
class CombineStickerAdapter(
    private val items: ArrayList<SharedStickerHolder>,
    private val maxWidthPx: () -> Number,
    private val onClickSharedSticker: (FirestoreSharedSticker) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Row count follows the caller's list directly, so changes to that list appear only after the
     * caller notifies the adapter.
     */
    override fun getItemCount(): Int = items.size

    /**
     * Assigned in onCreateViewHolder; reading it before any holder has been created throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: CombineStickersActivity

    /**
     * Each slot that has a URI is resized to a square of maxWidthPx and loaded; a slot without a
     * URI is left untouched.
     */
    fun bindImages(holder: StickerViewHolder, item: SharedStickerHolder, position: Int) {
        // two stickers per row - simply bind images here
        val front = item.sticker
        // Prefers thumbnail2Url and falls back to fileUrl; the URI is null when there is no
        // sticker or both URLs are null.
        val frontUri: Uri? = front?.let { (it.thumbnail2Url ?: it.fileUrl)?.let(Uri::parse) }
        val back = item.previewSticker
        val backUri: Uri? = back?.let { (it.thumbnail2Url ?: it.fileUrl)?.let(Uri::parse) }
        if (frontUri != null) {
            val view = holder.firstImage
            // Params are null before the view is first laid out in a parent, so fresh ones are
            // made; otherwise they are changed in place. maxWidthPx is called on each use and
            // truncated, e.g. 240.7 becomes 240.
            val params = view.layoutParams
            if (params == null) {
                view.layoutParams =
                    ViewGroup.LayoutParams(
                        maxWidthPx().toInt(),
                        maxWidthPx().toInt()
                    )
            } else {
                params.height = maxWidthPx().toInt()
                params.width = maxWidthPx().toInt()
            }
            // Changing existing params in place does not schedule a layout pass by itself, so one
            // is requested here.
            view.requestLayout()
            // The listener holds this holder, so its spinner and error icon react to this load.
            loadImage(view, frontUri, FirstImageLoadListener(holder))
        }
        if (backUri != null) {
            val view = holder.secondImage
            val params = view.layoutParams
            if (params == null) {
                view.layoutParams =
                    ViewGroup.LayoutParams(
                        maxWidthPx().toInt(),
                        maxWidthPx().toInt()
                    )
            } else {
                params.height = maxWidthPx().toInt()
                params.width = maxWidthPx().toInt()
            }
            view.requestLayout()
            loadImage(view, backUri, SecondImageLoadListener(holder))
        }
    }

    /**
     * With the default paused flag of false, a loaded animation starts at once. Setting the
     * controller replaces the view's previous one, and with it the previous request and listener.
     */
    private fun loadImage(
        view: SimpleDraweeView,
        uri: Uri,
        listener: StickerLoadListener,
        paused: AtomicBoolean = AtomicBoolean(false)
    ) {
        val builder =
            Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true)
        view.controller = builder
            .setControllerListener(AnimatedImageControllerListener(listener, paused))
            .setImageRequest(
                ImageRequestBuilder.newBuilderWithSource(uri)
                    .setProgressiveRenderingEnabled(true).build()
            ).build()
    }

    /**
     * The item is taken from the position argument, while bindImages receives the holder's current
     * binding position.
     */
    fun bindRow(holder: StickerViewHolder, position: Int) {
        val item: SharedStickerHolder = this.items[position]
        val pos = holder.bindingAdapterPosition
        // The spinner is shown and the error icon hidden only for a present sticker; the click
        // handler captures that exact sticker.
        item.sticker?.let { sticker ->
            holder.firstProgressBar.visibility = View.VISIBLE
            holder.firstErrorIcon.visibility = View.INVISIBLE
            holder.firstLayout.setOnClickListener { onClickSharedSticker(sticker) }
        }
        // INVISIBLE rather than GONE keeps the empty slot's space, so a lone sticker stays in its
        // own column.
        holder.firstLayout.visibility = if (item.sticker != null) View.VISIBLE else View.INVISIBLE

        item.previewSticker?.let { sticker ->
            holder.secondProgressBar.visibility = View.VISIBLE
            holder.secondErrorIcon.visibility = View.INVISIBLE
            holder.secondLayout.setOnClickListener { onClickSharedSticker(sticker) }
        }
        holder.secondLayout.visibility = if (item.previewSticker != null) View.VISIBLE else View.INVISIBLE
        bindImages(holder, item, pos)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // Holds because onCreateViewHolder only ever returns StickerViewHolder.
        bindRow(holder as StickerViewHolder, pos)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        // Throws ClassCastException if the list is hosted by any other context.
        activity = parent.context as CombineStickersActivity
        // Inflating with a null parent drops the root's XML layout params, so full-width params
        // are set right after.
        val contentView = LayoutInflater.from(activity).inflate(R.layout.combine_sticker_item, null)
        contentView.layoutParams = ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.MATCH_PARENT,
            ConstraintLayout.LayoutParams.WRAP_CONTENT
        )
        // Argument order must match the constructor: spinners, error icons, images, then layouts.
        return StickerViewHolder(
            contentView,
            contentView.findViewById(R.id.pg_loader1),
            contentView.findViewById(R.id.pg_loader2),
            contentView.findViewById(R.id.iv_error1),
            contentView.findViewById(R.id.iv_error2),
            contentView.findViewById(R.id.sticker_list_item_image1),
            contentView.findViewById(R.id.sticker_list_item_image2),
            contentView.findViewById(R.id.cl_first),
            contentView.findViewById(R.id.cl_second)
        )
    }

    /**
     * Per-slot callbacks through which the controller listener updates one slot's spinner and
     * error icon.
     */
    interface StickerLoadListener {
        fun onFailure(
            id: String?, throwable: Throwable?
        )

        fun onFinalImageSet(
            id: String?, imageInfo: ImageInfo?, animatable: Animatable?
        )
    }

    /**
     * Controller listener that logs load failures, forwards results to a [StickerLoadListener]
     * and starts or stops animated images.
     */
    class AnimatedImageControllerListener(
        private val listener: StickerLoadListener, private val paused: AtomicBoolean
    ) :
        ControllerListener<ImageInfo> {
        /**
         * Submission, intermediate results and release need no handling here.
         */
        override fun onSubmit(id: String?, callerContext: Any?) {
        }

        override fun onFailure(id: String?, throwable: Throwable?) {
            // With a null throwable and a null id the logged text is "Can't load image id: -".
            val msg = throwable?.message ?: ("Can't load image id: " + (id ?: "-"))
            Log.e("CommunityAdapter", msg)
            listener.onFailure(id, throwable)
        }

        override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
        }

        override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
        }

        override fun onFinalImageSet(
            id: String?, imageInfo: ImageInfo?, animatable: Animatable?
        ) {
            // propagate event
            listener.onFinalImageSet(id, imageInfo, animatable)
            // Still images give a null animatable, so for them only the forward above happens.
            if (animatable != null) {
                // Every non-null animatable must be an AnimatedDrawable2, or this cast throws
                // ClassCastException inside the Fresco callback.
                val drawable = (animatable as AnimatedDrawable2)
                // The loop-forever backend is set before the start/stop decision, so it is in
                // place before the drawable starts.
                if (!drawable.isRunning) {
                    drawable.animationBackend = ZeroValueProvider(drawable.animationBackend)
                }
                // Start the animation unless paused; stop it if paused while running.
                if (paused.get() || drawable.isRunning) {
                    // Paused and running stops; paused and stopped, or unpaused and running, does
                    // nothing; only unpaused and stopped reaches start.
                    if (paused.get() && drawable.isRunning) {
                        drawable.stop()
                    }
                    return
                }
                drawable.start()
            }
        }

        override fun onRelease(id: String?) {
        }
    }

    /**
     * Drives the first slot's widgets; success only hides the spinner because bindRow already hid
     * the error icon.
     */
    class FirstImageLoadListener(private val holder: StickerViewHolder) : StickerLoadListener {
        override fun onFailure(id: String?, throwable: Throwable?) {
            holder.firstProgressBar.visibility = View.INVISIBLE
            holder.firstErrorIcon.visibility = View.VISIBLE
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            holder.firstProgressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Same handling as the first-slot listener, applied to the second slot's spinner and error
     * icon.
     */
    class SecondImageLoadListener(private val holder: StickerViewHolder) : StickerLoadListener {
        override fun onFailure(id: String?, throwable: Throwable?) {
            holder.secondProgressBar.visibility = View.INVISIBLE
            holder.secondErrorIcon.visibility = View.VISIBLE
        }

        override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
            holder.secondProgressBar.visibility = View.INVISIBLE
        }
    }

    /**
     * Holds direct references to both slots' views, so binding and the load callbacks avoid
     * repeated lookups.
     */
    class StickerViewHolder(
        itemView: View,
        val firstProgressBar: ProgressBar,
        val secondProgressBar: ProgressBar,
        val firstErrorIcon: ImageView,
        val secondErrorIcon: ImageView,
        val firstImage: SimpleDraweeView,
        val secondImage: SimpleDraweeView,
        val firstLayout: ConstraintLayout,
        val secondLayout: ConstraintLayout
    ) : RecyclerView.ViewHolder(itemView)

    companion object
}
