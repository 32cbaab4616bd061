/*
 * Shows one community-shared sticker as a pager page. newInstance packs the sticker's fields into
 * the fragment arguments, and onCreateView reads them back, binds the name, publisher, download
 * count and image, and wires the buttons. The image loads from the stored URL; after a 403 failure
 * it signs in anonymously, asks for a fresh URL and writes it into both uri and the arguments.
 * Go-to-pack fetches the shared-link document from Firestore and opens an import dialog, whose
 * handle is kept in pendingDialogs so onDestroyView can dismiss it. Block and report share one
 * BlockCallback that drives the progress overlay and greys out the buttons once used.
 */
package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import app.packlist.CommunityPackListFragment
import com.facebook.imagepipeline.image.ImageInfo
import alpha.sticker.pixel.Dismissable
import alpha.sticker.pixel.SharedLinkImportDialog
import java.util.Locale

/**
 * Built through newInstance: onCreateView throws IllegalStateException when the arguments bundle
 * is null or when any of the shared link, sticker, pack or file name strings is missing.
 */
class SharedStickerFragment : BoundsFragment() {

    private lateinit var name: String
    private lateinit var publisher: String
    private var downloads: Long = 0
    /**
     * Null means no image load is started, so the loader stays visible and no error image appears.
     * After a 403 it is replaced with the fresh URL.
     */
    private var uri: String? = null
    /**
     * Firestore id of the shared link. It keys the go-to-pack lookup, block and report, and
     * together with stickerFileName it builds the share and download URL.
     */
    private lateinit var sharedLinkId: String
    private lateinit var stickerPackId: String
    private lateinit var stickerId: String
    private lateinit var stickerFileName: String
    private var childFriendly: Boolean = true
    private lateinit var firestore: FirebaseFirestore
    /**
     * Starts false to match packTools.shrink() in onCreateView. onPackToolsClick flips it on each
     * click.
     */
    private var packToolsExpanded = false
    private var itemId: Long = -1

    private lateinit var progressContainer: ConstraintLayout
    private lateinit var progressMessage: TextView
    private lateinit var progressBarHorizontal: ProgressBar
    private lateinit var shareFab: FloatingActionButton
    private lateinit var packTools: ExtendedFloatingActionButton
    private lateinit var blockFab: FloatingActionButton
    private lateinit var reportFab: FloatingActionButton
    private lateinit var blockFabText: CardView
    private lateinit var reportFabText: CardView

    /**
     * Handles returned by SharedLinkImportDialog.show(). Every access synchronizes on the list
     * itself, in both addPackDialog and onDestroyView.
     */
    private val pendingDialogs = ArrayList<Dismissable>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_pager_shared_sticker, container, false)

        firestore = FirebaseFirestore.getInstance()

        // Bundle.getLong returns 0 for a missing key, so this throws only when arguments is null.
        // The getString lines below also throw when their key is absent.
        itemId = arguments?.getLong(KEY_ITEM_ID) ?: throw IllegalStateException()
        // A null stored value also falls back. For example, newInstance stores a null publisher as
        // is, and the page then shows "-".
        name = arguments?.getString(KEY_ITEM_NAME) ?: "-"
        publisher = arguments?.getString(KEY_ITEM_PUBLISHER) ?: "-"
        uri = arguments?.getString(KEY_URI)
        downloads = arguments?.getLong(KEY_DOWNLOADS) ?: 0L
        sharedLinkId = arguments?.getString(KEY_SHARED_LINK_ID) ?: throw IllegalStateException()
        stickerPackId = arguments?.getString(KEY_STICKER_PACK_ID) ?: throw IllegalStateException()
        stickerId = arguments?.getString(KEY_STICKER_ID) ?: throw IllegalStateException()
        stickerFileName = arguments?.getString(KEY_STICKER_FILE_NAME) ?: throw IllegalStateException()
        // True only when arguments is null. A bundle without the key yields false from getBoolean.
        childFriendly = arguments?.let { return@let (it.getBoolean(KEY_CHILD_FRIENDLY)) } ?: true

        progressContainer = view.findViewById(R.id.progressContainer)
        progressMessage = view.findViewById(R.id.progress_message)
        progressBarHorizontal = view.findViewById(R.id.progressBarH)

        shareFab = view.findViewById(R.id.share_fab)
        packTools = view.findViewById(R.id.packTools)

        blockFab = view.findViewById(R.id.block_fab)
        reportFab = view.findViewById(R.id.report_fab)
        blockFabText = view.findViewById(R.id.block_fab_text)
        reportFabText = view.findViewById(R.id.report_fab_text)

        shareFab.setOnClickListener { onShareClick(it) }

        // Shared by the block and report flows. Each hook posts to the page view, so its UI change
        // runs on the view's main-thread queue whichever thread invokes it.
        val callback: CommunityPackPopup.BlockCallback = object : CommunityPackPopup.BlockCallback {

            override fun onBlockStarted() {
                view.post { showProgress() }
            }

            override fun onBlockFinished() {
                view.post { hideProgress() }
            }

            override fun onBlocked() {
                view.post { showBlockedResult(view) }
            }

            fun showBlockedResult(view: View) {
                Toast.makeText(view.context, R.string.block_successfully, Toast.LENGTH_SHORT).show()
                // Drops the blocked link from the communityFragment's list. blockFab stays disabled and grey
                // for the rest of this view.
                communityFragment?.sharedLinkBlocked(sharedLinkId)
                blockFab.isEnabled = false
                blockFab.imageTintList = ColorStateList.valueOf(Color.LTGRAY)
            }

            fun hideProgress() {
                progressContainer.visibility = View.INVISIBLE
            }

            // Shows the overlay with only the spinner. onDownloadClick shows the same overlay with
            // its message visible.
            fun showProgress() {
                progressContainer.visibility = View.VISIBLE
                progressMessage.visibility = View.INVISIBLE
            }
        }

        reportFab.setOnClickListener { onReportClick(callback, view, it) }
        blockFab.setOnClickListener { onBlockClick(callback, it) }
        // Starts collapsed so the first pack-tools click takes the expand branch.
        packTools.shrink()
        packTools.setOnClickListener { onPackToolsClick(view, it) }

        // update margins based on bounds
        (view.findViewById<ConstraintLayout?>(R.id.contentLayout))?.let {
            // The cast requires contentLayout's parent to supply MarginLayoutParams. Reassigning
            // layoutParams makes the new margins take effect; for example, a bounds top of 24
            // gives a 24 px top margin.
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = bounds.top
            params.leftMargin = bounds.left
            params.bottomMargin = bounds.bottom
            params.rightMargin = bounds.right
            it.layoutParams = params
        }

        (view.findViewById<TextView?>(R.id.tv_name))?.setText(name)
        (view.findViewById<TextView?>(R.id.tv_publisher))?.setText(publisher)
        (view.findViewById<TextView?>(R.id.tv_downloads))?.setText(StickerTools2.formatCount(view.context, downloads))
        (view.findViewById<TextView?>(R.id.tv_downloads_label))?.apply { text = getString(R.string.downloads).replace(":", "").lowercase(Locale.ROOT) }

        val goToPack = view.findViewById<MaterialButton?>(R.id.b_go_to_pack)
        goToPack?.setOnClickListener { onGoToPackClick(view, it) }

        val download = view.findViewById<MaterialButton?>(R.id.b_download)
        download?.setOnClickListener { onDownloadClick(it) }

        val simpleDraweeView = view.findViewById<SimpleDraweeView?>(R.id.sticker_list_item_image)
        val progressBar = view.findViewById<ProgressBar>(R.id.pg_loader)
        val errorImage = view.findViewById<ImageView>(R.id.iv_error)

        // Only the non-null uri case acts. With a null uri the loader stays visible and nothing
        // else changes.
        when {
            uri != null -> {
                StickerTools.setImageWithPause(simpleDraweeView!!, Uri.parse(uri), object : StickerTools.ImageLoadListener {
                    override fun onImageFailed(id: String?, throwable: Throwable?) {

                        // These two Runnables are shared by the first listener and the retry
                        // listener, so a failure on either path ends in the same UI state.
                        val showErrorImage = Runnable {
                            progressBar.visibility = View.INVISIBLE
                            errorImage.visibility = View.VISIBLE
                        }

                        val hideProgressBar = Runnable {
                            progressBar.visibility = View.INVISIBLE
                        }

                        // a 403 means the stored URL expired: sign in and resolve a fresh one
                        if (throwable?.message?.contains("returned HTTP code 403") == true) {
                            StickerTools.signInAnonymously(object : StickerTools.AuthCallback() {
                                override fun onSignedIn(user: FirebaseUser) {
                                    // The returned task yields the fresh URL. A failure there, or
                                    // a sign-in error, ends with the error image.
                                    StickerTools.reportInaccessibleSticker(sharedLinkId, stickerId)
                                            .addOnFailureListener { showErrorImage.run() }
                                            .addOnSuccessListener { freshUrl ->
                                                uri = freshUrl
                                                // Writing the URL into the arguments means a
                                                // recreated view starts from the fresh URL and not
                                                // the expired one.
                                                arguments?.putString(KEY_URI, freshUrl)
                                                // The retry listener never checks for 403 again. A
                                                // second failure goes straight to the error image.
                                                StickerTools.setImageWithPause(simpleDraweeView!!, Uri.parse(freshUrl!!), object : StickerTools.ImageLoadListener {
                                                    override fun onImageFailed(id: String?, throwable: Throwable?) {
                                                        showErrorImage.run()
                                                    }

                                                    override fun onImageLoaded(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                                                        hideProgressBar.run()
                                                    }
                                                })
                                            }
                                }

                                override fun onError(ex: Exception) {
                                    showErrorImage.run()
                                }
                            })
                        } else {
                            showErrorImage.run()
                        }
                    }

                    override fun onImageLoaded(id: String?, imageInfo: ImageInfo?, anim: Animatable?) {
                        progressBar.visibility = View.INVISIBLE
                    }
                })
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dismisses any open import dialog so it does not outlive the page view. Clearing the list
        // keeps handles from being dismissed twice.
        synchronized(pendingDialogs) {
            pendingDialogs.forEach { it.dismiss() }
            pendingDialogs.clear()
        }
    }

    private fun onGoToPackClick(pager: View, clicked: View) {
        // Hidden again by both onDetailsError and onPackDetailsResult, so every finished lookup
        // clears it.
        progressBarHorizontal.visibility = View.VISIBLE
        firestore.collection(FirestoreSharedLink.COLLECTION).document(sharedLinkId).get()
                .addOnFailureListener { onDetailsError(pager, it) }
                .addOnSuccessListener { onPackDetailsResult(pager, it) }
    }

    private fun onDetailsError(pager: View, e: Exception) {
        Toast.makeText(pager.context, R.string.error_getting_sticker_pack, Toast.LENGTH_SHORT).show()
        progressBarHorizontal.visibility = View.INVISIBLE
    }

    /**
     * A missing document gives the same toast as a failed fetch. When importActivity or
     * communityFragment is null, nothing opens and only the progress bar is hidden.
     */
    private fun onPackDetailsResult(pager: View, linkSnapshot: DocumentSnapshot) {
        if (linkSnapshot.exists()) {
            val importActivity = importActivity
            val anchor = communityFragment
            if (importActivity != null && anchor != null) {
                // Dialog creation is deferred into the Runnable given to runCheckingInterstitial
                // under the COMMUNITY prompt type.
                importActivity.runCheckingInterstitial(Runnable { addPackDialog(importActivity, anchor, linkSnapshot) }, MyApplication.PromptType.COMMUNITY)
            }
        } else {
            Toast.makeText(pager.context, R.string.error_getting_sticker_pack, Toast.LENGTH_SHORT).show()
        }

        // Hidden right after the Runnable is handed over, not when the dialog appears.
        progressBarHorizontal.visibility = View.INVISIBLE
    }

    private fun addPackDialog(host: StickerPackImportActivity, anchor: CommunityPackListFragment, linkSnapshot: DocumentSnapshot) {
        synchronized(pendingDialogs) {
            // Attaches the document id and reference to the deserialized link. Each with-call
            // result is cast back to FirestoreSharedLink.
            val link = (linkSnapshot.toObject(FirestoreSharedLink::class.java)!!.withId(linkSnapshot.id) as FirestoreSharedLink).withDocumentReference(linkSnapshot.reference) as FirestoreSharedLink
            val dialog = SharedLinkImportDialog(host, anchor, link, HashSet<String>())
            pendingDialogs.add(dialog.show())
        }
    }

    private fun onDownloadClick(clicked: View) {
        // Builds the same URL as onShareClick, from sharedLinkId and stickerFileName.
        val url = StickerTools2.buildStickerUrl(clicked.context, sharedLinkId, stickerFileName)
        // Does nothing when importActivity is null. onProgress shows the message and the overlay,
        // and onFailed removes the overlay with GONE.
        importActivity?.importLinkAndOpen(url, progressListener = object : StickerPackImportActivity.ImportProgressListener {
            override fun onProgress(message: String) {
                progressMessage.text = message
                progressMessage.visibility = View.VISIBLE
                progressContainer.visibility = View.VISIBLE
            }

            override fun onFailed() {
                progressContainer.visibility = View.GONE
            }
        })
    }

    private fun onPackToolsClick(pager: View, view: View) {
        // packToolsExpanded toggles the tool menu. When false, a click expands the block and report actions.
        // When true, a click collapses them.
        if (!packToolsExpanded) {
            blockFab.show()
            reportFab.show()
            // Report is enabled only when CommunityPackPopup.canReport allows it. A disabled
            // button is also tinted light grey.
            reportFab.isEnabled = CommunityPackPopup.canReport(pager.context)
            if (!reportFab.isEnabled) reportFab.setImageTintList(ColorStateList.valueOf(Color.LTGRAY))
            blockFabText.visibility = View.VISIBLE
            reportFabText.visibility = View.VISIBLE
            packTools.extend()
        } else {
            blockFab.hide()
            reportFab.hide()
            blockFabText.visibility = View.GONE
            reportFabText.visibility = View.GONE
            packTools.shrink()
        }

        // Flipped after either branch, so clicks alternate between expand and collapse.
        packToolsExpanded = !packToolsExpanded
    }

    private fun onBlockClick(callback: CommunityPackPopup.BlockCallback, view: View) {
        CommunityPackPopup.showBlockDialog(view.context, sharedLinkId, true, callback)
    }

    private fun onReportClick(callback: CommunityPackPopup.BlockCallback, pager: View, view: View) {
        // The disabled state of blockFab is passed because only showBlockedResult disables it, so
        // the value reflects whether this link was blocked from this page. The shared
        // BlockCallback is handed on as well.
        CommunityPackPopup.showReportDialog(this, sharedLinkId, !blockFab.isEnabled, object : CommunityPackPopup.ReportCallback {
            override fun onReported() {
                pager.post {
                    // Posted to the page view. After a successful report the button stays disabled
                    // and grey for the rest of this view.
                    reportFab.isEnabled = false
                    reportFab.imageTintList = ColorStateList.valueOf(Color.LTGRAY)
                }
            }
        }, callback)
    }

    private fun onShareClick(view: View) {
        val url = StickerTools2.buildStickerUrl(view.context, sharedLinkId, stickerFileName)
        // Shares the same URL that onDownloadClick imports, with the publisher and name.
        CommunityPackPopup.showShareLinkDialog(view.context, url, publisher, name)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Recomputes the margins from the bounds property the same way onCreateView does. Before the
     * view exists, view is null and nothing changes; onCreateView then applies bounds itself.
     */
    override fun onBoundsChanged(newBounds: Rect) {
        // update margins based on bounds
        (view?.findViewById<ConstraintLayout?>(R.id.contentLayout))?.let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = bounds.top
            params.leftMargin = bounds.left
            params.bottomMargin = bounds.bottom
            params.rightMargin = bounds.right
            it.layoutParams = params
        }
    }

    companion object {
        /**
         * Argument keys shared by newInstance and onCreateView. Each key must match on both sides
         * for a value to round-trip.
         */
        private const val KEY_ITEM_ID = "KEY_ITEM_ID"
        private const val KEY_ITEM_NAME = "KEY_ITEM_NAME"
        private const val KEY_ITEM_PUBLISHER = "KEY_ITEM_PUBLISHER"
        private const val KEY_DOWNLOADS = "KEY_DOWNLOADS"
        private const val KEY_URI = "KEY_URI"
        private const val KEY_SHARED_LINK_ID = "KEY_SHARED_LINK_ID"
        private const val KEY_STICKER_ID = "KEY_STICKER_ID"
        private const val KEY_STICKER_PACK_ID = "KEY_STICKER_PACK_ID"
        private const val KEY_STICKER_FILE_NAME = "KEY_STICKER_FILE_NAME"
        private const val KEY_CHILD_FRIENDLY = "KEY_CHILD_FRIENDLY"

        /**
         * Casting item to FirestoreSharedSticker throws ClassCastException for any other type. The
         * Bundle capacity of 10 matches the ten keys written below.
         */
        fun newInstance(id: Long, item: Any): SharedStickerFragment {
            val fragment = SharedStickerFragment()

            val args = Bundle(10)
            val sticker = item as FirestoreSharedSticker
            args.putLong(KEY_ITEM_ID, id)
            // A null sticker name is stored as "--". A null publisher is stored as null, and
            // onCreateView turns it into "-".
            args.putString(KEY_ITEM_NAME, sticker.getName() ?: "--")
            args.putString(KEY_ITEM_PUBLISHER, sticker.getPublisher())
            args.putString(KEY_URI, sticker.getFileUrl())
            args.putLong(KEY_DOWNLOADS, sticker.getDownloads().toLong())
            args.putString(KEY_SHARED_LINK_ID, sticker.getSharedLinkId())
            // Only the document ids are kept from the sticker and pack references, since the
            // bundle holds strings.
            args.putString(KEY_STICKER_ID, sticker.getStickerRef().getId())
            args.putString(KEY_STICKER_FILE_NAME, sticker.getImageFileName())
            args.putString(KEY_STICKER_PACK_ID, sticker.getSharedStickerPackRef().getId())
            args.putBoolean(KEY_CHILD_FRIENDLY, sticker.getChildFriendly())
            fragment.arguments = args
            return fragment
        }
    }
}
