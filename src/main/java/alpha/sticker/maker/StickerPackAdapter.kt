/*
 * Shows one page of shared-link stickers as a grid of square cells, keeps a multi-sticker
 * selection, and opens a preview dialog for a single sticker. Each bind reads its item from
 * pageStickers and its image address from the shared stickerLinks cache. On an HTTP 403 load
 * failure the adapter signs in anonymously, asks StickerTools for a fresh link, caches it and
 * loads the image again. Clicks and long clicks share one selectionEnabled flag with the owning
 * fragment, which switches them between toggling selection and opening the preview. The preview
 * pauses every list animation while it is open, and its dismiss listener resumes them.
 */
package alpha.sticker.maker

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.net.toUri
import androidx.core.util.Supplier
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.ControllerListener
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.fresco.animation.drawable.AnimatedDrawable2
import com.facebook.fresco.animation.drawable.BaseAnimationListener
import com.facebook.imagepipeline.image.ImageInfo
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseUser

import alpha.sticker.pixel.StickerSelection
import alpha.sticker.pixel.ZeroValueProvider

import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * pageStickers holds only the cells of this page, and globalStickers holds the selections counted
 * across all pages. Both lists are locked while they are read, so other threads that change them
 * are expected to hold the same lock. stickerLinks maps a sticker's Firebase id to the address its
 * image is loaded from, and entries from the 403 retry path overwrite older ones.
 */
internal class StickerPackAdapter(private val recyclerView: RecyclerView, private val pageStickers: MutableList<StickerSelection>, private val globalStickers: MutableList<StickerSelection>, private val selectionEnabled: AtomicBoolean, private val stickerLinks: HashMap<String, Uri>, private val sharedLinkPageFragment: SharedLinkFragment) : RecyclerView.Adapter<StickerPackAdapter.StickerViewHolder>() {
    /**
     * Passed into every setImageWithPause call so that images loaded while the preview is open can
     * take the paused state into account; pauseAnimations sets it to true and resumeAnimations
     * sets it back to false.
     */
    private val animationsPaused: AtomicBoolean = AtomicBoolean(false)

    /**
     * Reads the size under the pageStickers lock so the count matches what bindItem and isBoundTo
     * see under the same lock.
     */
    override fun getItemCount(): Int {
        synchronized(pageStickers) {
            return pageStickers.size
        }
    }

    /**
     * Counts across globalStickers rather than this page, so selection mode stays on while any
     * sticker on any page is still selected.
     */
    fun countSelected(): Int {
        var count = 0
        synchronized(globalStickers) {
            for (sticker in globalStickers) {
                if (sticker.isSelected) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * Only cells attached to the RecyclerView are reached; recycled or off-screen holders are not
     * stopped here, and the flag is what later loads can read instead.
     */
    private fun pauseAnimations() {
        animationsPaused.set(true)

        // Iterate through visible ViewHolders and stop their animations
        for (i in 0..<recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            if (child is ViewGroup) {
                // findViewById yields null when a child has no view with this id, and that
                // child is skipped. A view of another type would throw.
                val imageView = child.findViewById<SimpleDraweeView?>(R.id.sticker_pack_list_item_image)
                if (imageView != null) {
                    val controller = imageView.getController()
                    if (controller != null) {
                        val animatable = controller.animatable
                        if (animatable != null) {
                            if (animatable.isRunning) {
                                animatable.stop()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors pauseAnimations: it clears the flag first, then restarts each visible animatable
     * that is not already running, so an animation that never stopped is not restarted.
     */
    private fun resumeAnimations() {
        animationsPaused.set(false)

        // Iterate through visible ViewHolders and resume their animations
        for (i in 0..<recyclerView.childCount) {
            val child = recyclerView.getChildAt(i)
            if (child is ViewGroup) {
                val imageView = child.findViewById<SimpleDraweeView?>(R.id.sticker_pack_list_item_image)
                if (imageView != null) {
                    val controller = imageView.getController()
                    if (controller != null) {
                        val animatable = controller.animatable
                        if (animatable != null) {
                            if (!animatable.isRunning) {
                                animatable.start()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Every cell is forced square at the fragment's stickerSize, whatever size the layout file
     * declares.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StickerViewHolder {
        val v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_pack_item, parent, false)

        val layoutParams = v.getLayoutParams()
        layoutParams.width = sharedLinkPageFragment.stickerSize
        layoutParams.height = sharedLinkPageFragment.stickerSize
        v.setLayoutParams(layoutParams)

        return StickerViewHolder(v)
    }

    override fun onBindViewHolder(holder: StickerViewHolder, position: Int) {
        bindItem(holder, position)
    }

    /**
     * The loading spinner is shown by default and is hidden only by a load callback, so a cell
     * with no sticker or no cached link stays in the loading state. Those cells also get no click
     * handlers, which keeps a half-loaded cell from opening the preview.
     */
    protected fun bindItem(holder: StickerViewHolder, position: Int) {
        var pageSelection: StickerSelection?
        synchronized<Unit?>(pageStickers) {
            pageSelection = pageStickers.get(position)
        }
        // The list element itself is non-null (StickerSelection, not StickerSelection?), so this
        // assertion holds once the read above has run.
        val selection = pageSelection!!

        // INVISIBLE rather than GONE keeps the icon's space, so the cell layout does not shift
        // when selection toggles.
        holder.getSelectedIcon().setVisibility(if (selection.isSelected) View.VISIBLE else View.INVISIBLE)

        // Default loading state
        holder.getProgressBar().setVisibility(View.VISIBLE)
        holder.getErrorIcon().setVisibility(View.INVISIBLE)

        if (selection.sticker == null) {
            holder.getStickerImage().setVisibility(View.INVISIBLE)
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            return
        }

        // Captured at bind time and handed to the click handlers, which later pass it to
        // notifyItemChanged.
        val bindPos = holder.getBindingAdapterPosition()

        // fetchedUri is a var because the 403 path below replaces it, and the preview supplier
        // reads the latest value when the dialog opens.
        var fetchedUri = stickerLinks.get(selection.sticker!!.getFirebaseId())
        if (fetchedUri == null) {
            // Show loading indicator when no data is available yet
            holder.getProgressBar().setVisibility(View.VISIBLE)
            holder.getErrorIcon().setVisibility(View.INVISIBLE)
            holder.getStickerImage().setVisibility(View.INVISIBLE)
            holder.itemView.setOnClickListener(null)
            holder.itemView.setOnLongClickListener(null)
            return
        } else {
            holder.getStickerImage().setVisibility(View.VISIBLE)
        }

        // Image loading with error handling
        val finalFetchedUri = fetchedUri

        // Error state hides the image and spinner and shows the error icon; hideLoading leaves the
        // image visible and only clears the spinner and error icon.
        val showErrorState: Runnable = Runnable {
            holder.getProgressBar().setVisibility(View.INVISIBLE)
            holder.getErrorIcon().setVisibility(View.VISIBLE)
            holder.getStickerImage().setVisibility(View.INVISIBLE)
        }

        val hideLoading: Runnable = Runnable {
            holder.getProgressBar().setVisibility(View.INVISIBLE)
            holder.getErrorIcon().setVisibility(View.INVISIBLE)
        }

        // The first attempt always uses the cached link. A failure whose message contains
        // "returned HTTP code 403" triggers the refresh path, and every other failure goes
        // straight to the error state.
        StickerTools.setImageWithPause(holder.getStickerImage(), finalFetchedUri,
                object : StickerTools.ImageLoadListener {
                    override fun onImageLoaded(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                        hideLoading.run()
                    }

                    override fun onImageFailed(id: String?, throwable: Throwable?) {
                        if (throwable != null && throwable.message != null && throwable.message!!.contains("returned HTTP code 403")) {
                            // Anonymous sign-in comes before reportInaccessibleSticker. That
                            // call's success value is cast to String and used as the replacement
                            // address, and a failure at either stage shows the error icon only if
                            // the holder still shows this item.
                            StickerTools.signInAnonymously(object : StickerTools.AuthCallback() {
                                override fun onSignedIn(user: FirebaseUser) {
                                    val sharedLinkId = sharedLinkPageFragment.sharedLinkId
                                    val stickerId = selection.sticker!!.getFirebaseId()!!

                                    StickerTools.reportInaccessibleSticker(sharedLinkId, stickerId)
                                            .addOnFailureListener({ e -> if (isBoundTo(holder, selection)) showErrorState.run() })
                                            .addOnSuccessListener({ obj ->
                                                val newUri = obj as String

                                                // Updates the captured variable so a preview opened
                                                // from this bind uses the refreshed address, not the
                                                // one that failed.
                                                fetchedUri = newUri.toUri()

                                                // Writing the new address into the shared cache
                                                // means later binds of the same sticker load the new
                                                // link directly and skip the 403 round trip.
                                                stickerLinks.put(selection.sticker!!.getFirebaseId(), newUri.toUri())

                                                // Try setting image again with the new link
                                                if (isBoundTo(holder, selection)) {
                                                StickerTools.setImageWithPause(holder.getStickerImage(), newUri.toUri(),
                                                        object : StickerTools.ImageLoadListener {
                                                            override fun onImageLoaded(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                                                hideLoading.run()
                                                            }

                                                            override fun onImageFailed(id: String?, throwable: Throwable?) {
                                                                showErrorState.run()
                                                            }
                                                        }, animationsPaused)
                                                }
                                            })
                                }

                                override fun onError(e: Exception) {
                                    if (isBoundTo(holder, selection)) showErrorState.run()
                                }
                            })
                        } else {
                            // Other errors
                            showErrorState.run()
                        }
                    }
                }, animationsPaused)

        // Preview dialog handler
        val openPreview = Runnable {
            // The supplier is read lazily, so the dialog gets whatever fetchedUri holds when the
            // user opens it, including a link refreshed after binding.
            showPreviewDialog(this@StickerPackAdapter, holder, selection, object : Supplier<Uri?> {
                override fun get(): Uri? {
                    return fetchedUri
                }
            }, bindPos)
        }

        // The long-click listener from an earlier bind is replaced here; it is cleared on the
        // early-return paths above.
        holder.itemView.setOnLongClickListener(View.OnLongClickListener { v: View? -> onItemLongClick(this@StickerPackAdapter, selection, bindPos, openPreview, v) })

        // A plain click routes through onItemClick with the same preview runnable, so both
        // gestures open the same preview.
        holder.itemView.setOnClickListener({ v: View? -> onItemClick(this@StickerPackAdapter, selection, bindPos, openPreview, v) })
    }

    /**
     * Compares by identity (===), not equality. For example, if the holder now sits at position 3
     * but pageStickers[3] is a different StickerSelection object, the result is false and stale
     * async callbacks leave the cell alone. A position past the end of the list or NO_POSITION
     * also yields false.
     */
    private fun isBoundTo(holder: StickerViewHolder, item: StickerSelection): Boolean {
        val pos = holder.getBindingAdapterPosition()
        if (pos == RecyclerView.NO_POSITION) return false
        synchronized(pageStickers) {
            return pos < pageStickers.size && pageStickers[pos] === item
        }
    }

    /**
     * Looks up the four child views once, at creation, so binds reuse them instead of searching
     * the layout each time.
     */
    inner class StickerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val stickerImage: SimpleDraweeView
        private val progressBar: ProgressBar
        private val selectedIcon: ImageView
        private val errorIcon: ImageView

        init {
            this.stickerImage = itemView.findViewById<SimpleDraweeView>(R.id.sticker_pack_list_item_image)
            this.progressBar = itemView.findViewById(R.id.pg_loader)
            this.selectedIcon = itemView.findViewById(R.id.iv_selected)
            this.errorIcon = itemView.findViewById(R.id.iv_error)
        }

        fun getStickerImage(): SimpleDraweeView {
            return stickerImage
        }

        fun getProgressBar(): ProgressBar {
            return progressBar
        }

        fun getSelectedIcon(): ImageView {
            return selectedIcon
        }

        fun getErrorIcon(): ImageView {
            return errorIcon
        }
    }

    companion object {
        /**
         * In selection mode a click toggles the item, and selection mode stays on only while
         * countSelected is above zero. For example, with one sticker selected, clicking it gives a
         * count of 0, the flag turns from true to false, and the download button is refreshed.
         * Outside selection mode the click opens the preview.
         */
        private fun onItemClick(adapter: StickerPackAdapter, item: StickerSelection, bindPos: Int, showPreviewDialog: Runnable, view: View?) {
            if (adapter.selectionEnabled.get()) {
                item.setSelected(!item.isSelected)
                val wasEnabled = adapter.selectionEnabled.get()
                // Recomputing from the global count, rather than just flipping the flag, keeps the
                // flag correct when other pages still hold selections.
                adapter.selectionEnabled.set(adapter.countSelected() > 0)

                if (wasEnabled != adapter.selectionEnabled.get()) {
                    adapter.sharedLinkPageFragment.updateDownloadButton()
                }

                // Redraws the cell at the position captured at bind time so its selected icon
                // matches the new state.
                adapter.notifyItemChanged(bindPos)
            } else {
                showPreviewDialog.run()
            }
        }

        /**
         * A long click outside selection mode turns the mode on and selects this item. Inside
         * selection mode it opens the preview instead of toggling.
         */
        private fun onItemLongClick(adapter: StickerPackAdapter, item: StickerSelection, bindPos: Int, showPreviewDialog: Runnable, view: View?): Boolean {
            if (!adapter.selectionEnabled.get()) {
                adapter.selectionEnabled.set(true)
                item.setSelected(true)
                adapter.notifyItemChanged(bindPos)
                adapter.sharedLinkPageFragment.updateDownloadButton()
            } else {
                showPreviewDialog.run()
            }
            // Returning true consumes the long press, so Android does not also deliver a click and
            // toggle the item straight back.
            return true
        }

        /**
         * The dismiss listener is the only caller that resumes list animations after
         * showPreviewDialog paused them.
         */
        private fun onPreviewDismissed(adapter: StickerPackAdapter, dialog: DialogInterface?) {
            adapter.resumeAnimations()
        }

        /**
         * Builds the profile URL from the shared link id and asks the import activity to import
         * and open it. onProgress shows the progress overlay with each message, and onFailed hides
         * it.
         */
        private fun shareStickers(adapter: StickerPackAdapter, item: StickerSelection, dialog: View, progressMsg: TextView, progressContainer: ConstraintLayout, v: View) {
            val url = StickerTools2.buildProfileUrl(v.getContext(), adapter.sharedLinkPageFragment.sharedLinkId)

            // With no url or no activity the button does nothing. Only this one sticker's id is
            // imported.
            if (url != null) {
                val activity = adapter.sharedLinkPageFragment.importActivity
                if (activity != null) {
                    activity.importLinkAndOpen(url, listOf(item.sticker!!.getFirebaseId()), object : StickerPackImportActivity.ImportProgressListener {
                        override fun onProgress(message: String) {
                            progressMsg.setText(message)
                            progressContainer.setVisibility(View.VISIBLE)
                        }

                        override fun onFailed() {
                            progressContainer.setVisibility(View.GONE)
                        }
                    })
                }
            }
        }

        /**
         * Same recompute-and-notify logic as onItemClick, driven by the dialog checkbox.
         * Unchecking the last selected sticker ends selection mode and refreshes the download
         * button.
         */
        private fun onSelectionChanged(item: StickerSelection, adapter: StickerPackAdapter, bindPos: Int, buttonView: CompoundButton?, isChecked: Boolean) {
            item.setSelected(isChecked)
            val wasEnabled = adapter.selectionEnabled.get()
            adapter.selectionEnabled.set(adapter.countSelected() > 0)

            if (adapter.selectionEnabled.get() != wasEnabled) {
                adapter.sharedLinkPageFragment.updateDownloadButton()
            }

            adapter.notifyItemChanged(bindPos)
        }

        @SuppressLint("MissingInflatedId")
        private fun showPreviewDialog(adapter: StickerPackAdapter, holder: StickerViewHolder, item: StickerSelection, getDownloadedLink: Supplier<Uri?>, bindPos: Int) {
            // List animations stop before the dialog appears so that only the preview animates
            // while it is open.
            adapter.pauseAnimations()
            val dialogView = View.inflate(holder.itemView.getContext(), R.layout.dialog_sticker_preview, null)
            val dialogBuilder = AlertDialog.Builder(holder.itemView.getContext())

            val selectCheckbox = dialogView.findViewById<CheckBox>(R.id.cb_selected)
            val previewImage = dialogView.findViewById<SimpleDraweeView>(R.id.sticker_image)
            val preloadPreviewImage = dialogView.findViewById<SimpleDraweeView>(R.id.preload_sticker_image)
            val importButton = dialogView.findViewById<MaterialButton>(R.id.b_download)
            val progressContainer = dialogView.findViewById<ConstraintLayout>(R.id.progressContainer)
            val progressMsg = dialogView.findViewById<TextView>(R.id.progress_message)

            selectCheckbox.setChecked(item.isSelected)
            selectCheckbox.setVisibility(View.VISIBLE)
            // Each checkbox change goes through onSelectionChanged, which updates the selection,
            // the flag and the grid cell at once.
            selectCheckbox.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener({ buttonView: CompoundButton?, isChecked: Boolean -> onSelectionChanged(item, adapter, bindPos, buttonView, isChecked) }))

            importButton.setOnClickListener(View.OnClickListener({ v: View -> shareStickers(adapter, item, dialogView, progressMsg, progressContainer, v) }))

            // The preload view starts with a warning drawable, which stays if the downloaded link
            // never loads.
            preloadPreviewImage.setImageResource(R.drawable.ic_warning_black_24dp)

            // Set when the main full-file image arrives. The preload animation checks it to decide
            // when it may hand over to the main view.
            val gotFullResolution = AtomicBoolean(false)

            // Initialize the main controller first
            val fileUrl = item.sticker!!.getFileUrl()
            val initialUri = fileUrl.toUri()
            // When the cached link is already the sticker's file URL there is only one image to
            // load, so the main view autoplays and no preload layer is used.
            val isAlreadyFullRes = initialUri == getDownloadedLink.get()

            val mainListener: ControllerListener<ImageInfo> = object : ControllerListener<ImageInfo> {
                override fun onFailure(id: String?, throwable: Throwable?) {
                }

                override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                }

                override fun onRelease(id: String?) {
                }

                // For an animated result the animation is not started here; the preload listener
                // starts it on a frame-0 boundary. For a still image the main view is made opaque,
                // and the preload layer is cleared 400 ms later so the two briefly overlap.
                override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                    if (animatable != null) {
                        // Non-infinite animations get their backend wrapped in ZeroValueProvider,
                        // in both this listener and the preload one.
                        val drawable = animatable as AnimatedDrawable2
                        if (!drawable.isInfiniteAnimation) {
                            drawable.animationBackend = ZeroValueProvider(drawable.animationBackend)
                        }
                    } else {
                        previewImage.setAlpha(1.0f)

                        previewImage.postDelayed(Runnable {
                            preloadPreviewImage.setVisibility(View.INVISIBLE)
                            preloadPreviewImage.setController(null)
                        }, 400)
                    }

                    // Set in both branches, so a still image also counts as arrived, although only
                    // the animated preload path reads the flag.
                    gotFullResolution.set(true)
                }

                override fun onSubmit(id: String?, callerContext: Any?) {
                }

                override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                }
            }

            // Autoplay is off when a preload runs, because the main animation is started by hand
            // when the preload loops back to frame 0.
            val mainController = Fresco.newDraweeControllerBuilder()
                    .setUri(initialUri)
                    .setAutoPlayAnimations(isAlreadyFullRes)
                    .setControllerListener(mainListener)
                    .build()

            // While the main file loads, the already downloaded link plays in the preload view and
            // the main view stays transparent (alpha 0) on top of it.
            if (!isAlreadyFullRes) {
                preloadPreviewImage.setVisibility(View.VISIBLE)

                preloadPreviewImage.setController(Fresco.newDraweeControllerBuilder()
                        .setUri(getDownloadedLink.get())
                        .setAutoPlayAnimations(true)
                        .setControllerListener(object : ControllerListener<ImageInfo> {
                            override fun onFailure(id: String?, throwable: Throwable?) {
                            }

                            override fun onIntermediateImageSet(id: String?, imageInfo: ImageInfo?) {
                            }

                            override fun onRelease(id: String?) {
                            }

                            @SuppressLint("CheckResult")
                            override fun onFinalImageSet(id: String?, imageInfo: ImageInfo?, animatable: Animatable?) {
                                if (animatable != null) {
                                    val animatedDrawable = animatable as AnimatedDrawable2
                                    if (!animatedDrawable.isInfiniteAnimation) {
                                        animatedDrawable.animationBackend = ZeroValueProvider(animatedDrawable.animationBackend)
                                    }
                                    animatedDrawable.setAnimationListener(object : BaseAnimationListener() {
                                        override fun onAnimationFrame(drawable: Drawable, frameNumber: Int) {
                                            // The handover waits for frame 0 after full resolution
                                            // has arrived. For example, if the main file loads
                                            // during frame 5, the preload keeps playing until it
                                            // wraps to frame 0, and only then is it cleared and
                                            // the main animation started, so the swap happens at
                                            // the start of a loop.
                                            if (frameNumber == 0) {
                                                if (gotFullResolution.get()) {
                                                    // The listener removes itself first so later frame-0
                                                    // events do not repeat the handover.
                                                    animatedDrawable.setAnimationListener(null)
                                                    preloadPreviewImage.setVisibility(View.INVISIBLE)
                                                    preloadPreviewImage.setController(null)
                                                    previewImage.setAlpha(1.0f)

                                                    // Start the main animation
                                                    val ctrl = mainController
                                                    if (ctrl != null) {
                                                        val mainAnimatable = ctrl.animatable
                                                        if (mainAnimatable != null) {
                                                            mainAnimatable.start()
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            }

                            override fun onSubmit(id: String?, callerContext: Any?) {
                            }

                            override fun onIntermediateImageFailed(id: String?, throwable: Throwable?) {
                            }
                        })
                        .build())

                // Stays transparent until a main-image callback or the frame-0 handover sets alpha
                // back to 1.
                previewImage.setAlpha(0.0f)
            }

            previewImage.setVisibility(View.VISIBLE)
            previewImage.setController(mainController)

            dialogBuilder.setView(dialogView)
            // Any dismissal, not only a button press, runs onPreviewDismissed and resumes the grid
            // animations paused above.
            dialogBuilder.setOnDismissListener(DialogInterface.OnDismissListener({ dialog: DialogInterface? -> onPreviewDismissed(adapter, dialog) }))
            val dialog = dialogBuilder.create()

            dialog.show()
        }
    }
}
