/*
 * Shows the .webp files from two possible WhatsApp sticker folders in a three-column grid, newest
 * first. When the current subscription is limited, ad banners are mixed in. refresh lists the
 * folders on a background task and posts the result to the UI thread. There showStickers refills
 * the list shared with the adapter and notifies it. Banners come from the ad mediator fetched in
 * onCreate and load their request on the UI thread after the mediator's dispatch.
 */
package app.packlist

import alpha.sticker.maker.R
import alpha.sticker.pixel.WhatsAppPackages
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.AdMediatorManager
import app.ads.Subscription
import app.drarevio.StickerListAdapter
import java.io.File

/**
 * The WhatsApp tab: the stickers WhatsApp keeps on the device's storage, three a row, with a
 * banner row every ninth item while ads are on. A tapped sticker is copied and handed to the
 * listener.
 */
class WhatsAppStickerListFragment : BaseFragment() {

    interface Listener {
        fun onFolderReady(file: File)
        fun onError(e: Exception)
    }

    @JvmField
    var listener: Listener? = null

    private lateinit var manager: AdMediatorManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: View
    /**
     * This list is the adapter's backing list, holding AdBanner and Uri entries; showStickers
     * clears and refills it in place rather than replacing it.
     */
    private val items = ArrayList<Any>()

    companion object {
        private const val COLUMNS = 3

        /** WhatsApp's sticker folder: under Android/media since Android 11, at the storage root before. */
        fun stickerFolders(): List<File> {
            val root = Environment.getExternalStorageDirectory()
            return listOf(
                File(root, "Android/media/${WhatsAppPackages.whatsAppPackage}/WhatsApp/Media/WhatsApp Stickers"),
                File(root, "WhatsApp/Media/WhatsApp Stickers")
            )
        }
    }

    fun setListener(l: Listener?) {
        listener = l
    }

    /** The side of a sticker cell: a third of the screen's width. */
    fun getBannerWidth(): Int = resources.displayMetrics.widthPixels / COLUMNS

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        manager = AdMediatorManager.getInstance(requireActivity())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_whatsapp_sticker_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.whatsapp_sticker_list)
        progressBar = view.findViewById(R.id.whatsapp_progress)
        emptyView = view.findViewById(R.id.tv_no_whatsapp_stickers)
        val adapter = StickerListAdapter(this, items, Subscription.getCurrent().isLimited)
        val layoutManager = GridLayoutManager(requireContext(), COLUMNS)
        // A banner row takes the whole width.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 1 is the banner type here; it spans all three columns, while a sticker
            // takes one.
            override fun getSpanSize(position: Int): Int = if (adapter.getItemViewType(position) == 1) COLUMNS else 1
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        refresh()
    }

    /** Reads the folder again, newest sticker first. */
    fun refresh() {
        // Returns before the view exists, since the list and progress bar are not yet looked up;
        // onViewCreated calls refresh itself once they are.
        if (view == null) return
        // Read on the calling thread and captured, so the listing and its display use the same ads
        // setting.
        val adsEnabled = Subscription.getCurrent().isLimited
        BaseFragment.FragmentTask.create(this, true).execute(Runnable {
            // listFiles gives null for a folder that is missing or unreadable. Such a folder adds
            // nothing, so with neither folder present the list is empty.
            val files = stickerFolders().flatMap { it.listFiles { f -> f.name.endsWith(".webp") }?.toList() ?: emptyList() }
                .sortedByDescending { it.lastModified() }
            // A detached fragment has no activity, and then the result is dropped.
            activity?.runOnUiThread { showStickers(files.map { Uri.fromFile(it) }, adsEnabled) }
        })
    }

    private fun showStickers(uris: List<Uri>, adsEnabled: Boolean) {
        // Checked again because the view may be gone by the time the posted result runs.
        if (view == null) return
        items.clear()
        for (uri in uris) {
            // Banners fall at positions 0, 9, 18 and so on. For example, 10 stickers give banner,
            // 8 stickers, banner, 2 stickers: 12 items.
            if (adsEnabled && items.size % 9 == 0) items.add(createBanner())
            items.add(uri)
        }
        (recyclerView.adapter as StickerListAdapter).setAdsEnabled(adsEnabled)
        recyclerView.adapter?.notifyDataSetChanged()
        // Follows the sticker count, not items, so banners alone never hide the empty view.
        emptyView.visibility = if (uris.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun createBanner(): AdMediatorManager.AdBanner {
        val adId = when (manager.network) {
            AdMediatorManager.AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_AD_UNIT_ID"
            AdMediatorManager.AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
        }
        val banner = manager.createBanner(adId, AdMediatorManager.BannerSize.BANNER, requireActivity())
        // The request provider is read inside dispatch and the load is posted to the UI thread.
        // The banner is returned at once and sits in the list before it has loaded.
        manager.dispatch {
            val request = manager.requestProvider
            activity?.runOnUiThread { banner.load(request) }
        }
        return banner
    }
}
