/*
 * Shows a vertically scrolling list of sticker packs for the combine screen, loading them 20 at a
 * time from AppExecutors.queryPacks. requestPage works out the offset and search tokens on the
 * calling thread, then hands loadPacks to an async task. loadPacks posts list changes and adapter
 * notifications back through runOnUiThread. The endless scroll listener asks for more pages while
 * the last query returned results, and setSearchQuery resets it and reloads from offset 0.
 * Clicking a sticker inside a pack loads its image, passes it to the host activity, then closes
 * the view model's popup.
 */
package alpha.combine.adapter

import alpha.combine.activity.CombineStickersActivity
import alpha.draw.store.AppExecutors
import alpha.sticker.model.Sticker
import alpha.sticker.model.StickerPack
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.EndlessScrollListener
import alpha.sticker.maker.BaseActivity
import alpha.sticker.maker.R
import alpha.sticker.pixel.DensityUtil
import java.text.Normalizer
import java.util.Locale

class PackPickerFragment : Fragment() {
    private lateinit var activity: CombineStickersActivity
    private lateinit var packsList: ArrayList<StickerPack>
    private lateinit var endlessScrollEventListener: EndlessScrollListener
    private lateinit var packAdapter: PackAdapter
    /**
     * Set by each finished query and false after an empty page, which stops onLoadMore from asking
     * for more until restartLoading runs.
     */
    private var resultsFound = false
    private lateinit var progressBar: ProgressBar
    private lateinit var packsRecyclerView: RecyclerView
    private lateinit var cl_no_results: ConstraintLayout
    /**
     * Search text as given, where null means no token filter; it is restored in onCreate and not
     * saved when blank.
     */
    private var currSearch: String? = null
    /**
     * Upper bound for thumbnail width, computed once in onCreate; itemWidthPx is recomputed on
     * layout and never goes above it.
     */
    private var minItemWidth = 0
    private var itemWidthPx = 0

    private val viewModel: CombineStickersActivity.CombineViewModel by activityViewModels()
    /**
     * Splits on runs of whitespace, dots, colons and commas, so "cafe, cat.dog" yields [cafe, cat,
     * dog].
     */
    private val splitPattern = "(\\s|\\.|\\:|\\,)+".toPattern()

    /**
     * NFKD decomposition separates accents from their base letters so the mark-stripping regex can
     * drop them: "Café" becomes "cafe" before lowercasing.
     */
    private fun normalizeQuery(text: String): String = Normalizer.normalize(text, Normalizer.Form.NFKD)
        .replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
        .lowercase(Locale.getDefault())

    private fun loadPacks(
        offset: Int,
        filter: AppExecutors.PackFilter,
        sort: AppExecutors.PackSortKey,
        direction: AppExecutors.SortDirection,
        tokens: List<String>?,
        append: Boolean
    ) {
        // Page size is fixed at 20 here and must match the multiplier used for offsets in
        // requestPage.
        val results = AppExecutors.getInstance().queryPacks(context, offset.toLong(), 20, filter, sort, direction, tokens)
        // List changes run on the UI thread, where the adapter reads packsList; they lock on it.
        if (!append) {
            // The clear and the add are both posted from this same thread, so the clear runs
            // before the new page is added.
            activity.runOnUiThread {
                synchronized(packsList) { packsList.clear() }
                scrollToTop()
            }
        }
        if (results.isNotEmpty()) {
            resultsFound = true
            activity.runOnUiThread {
                synchronized(packsList) { packsList.addAll(results) }
                notifyPacksChanged(append, offset, results)
            }
        } else {
            // An empty page keeps any rows already shown, because showNoResults only reveals the
            // empty view when the list holds nothing.
            resultsFound = false
            activity.runOnUiThread { showNoResults() }
        }
    }

    private fun notifyPacksChanged(append: Boolean, offset: Int, results: ArrayList<StickerPack>) {
        if (append) {
            // Appended rows start at offset, which equals the old list size when pages arrive in
            // order; for example, page 2 inserts 20 rows at 40.
            packAdapter.notifyItemRangeInserted(offset, results.size)
        } else {
            packAdapter.notifyDataSetChanged()
        }
        hideProgress()
    }

    private fun scrollToTop() {
        packsRecyclerView.scrollToPosition(0)
    }

    private fun showNoResults() {
        hideProgress()
        if (packsList.isEmpty()) cl_no_results.visibility = View.VISIBLE
    }

    /**
     * Resets paging state before loading page 0 so the scroll listener can fire again for the new
     * query.
     */
    private fun restartLoading() {
        resultsFound = false
        endlessScrollEventListener.reset()
        requestPage(false, 0)
    }

    private fun requestPage(append: Boolean, page: Int) {
        cl_no_results.visibility = View.INVISIBLE
        // A fresh load always starts at 0, while appends map page 3 to offset 60.
        val offset = if (append) page * 20 else 0
        val packFilter = AppExecutors.PackFilter.ALL
        val sortKey = AppExecutors.PackSortKey.ID
        val direction = AppExecutors.SortDirection.DESC
        // Tokens are built here, before the async task starts, from the query that is current at
        // request time.
        val tokens = currSearch?.let { query ->
            splitPattern.split(normalizeQuery(query)).toList()
        }
        showProgress()
        BaseActivity.ActivityAsyncTask.factory.create(activity, false).execute {
            loadPacks(offset, packFilter, sortKey, direction, tokens, append)
        }
    }

    private fun hasResults() = resultsFound

    private fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        progressBar.visibility = View.INVISIBLE
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = layoutInflater.inflate(R.layout.pack_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        packsRecyclerView = view.findViewById(R.id.packsRecyclerView)
        cl_no_results = view.findViewById(R.id.clNoResults)
        packsList = arrayListOf()
        // Runs on every global layout pass, so item width follows size changes; the adapter reads
        // it lazily through getItemWidth.
        view.viewTreeObserver.addOnGlobalLayoutListener { updateItemWidth(view) }
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        packAdapter = PackAdapter(
            packsList,
            { getItemWidth() },
            { sticker, selectedPack -> onLocalStickerClick(sticker, selectedPack) }
        )
        packsRecyclerView.adapter = packAdapter
        packsRecyclerView.layoutManager = linearLayoutManager
        endlessScrollEventListener = object : EndlessScrollListener(linearLayoutManager, 2) {
            override fun onFirstVisibleChanged(position: Int, recyclerView: RecyclerView) = Unit
            // More pages are only requested while the last query found results.
            override fun onLoadMore(position: Int, recyclerView: RecyclerView) {
                if (hasResults()) requestPage(true, position)
            }
        }
        packsRecyclerView.addOnScrollListener(endlessScrollEventListener)
        // Uses any query restored in onCreate or set before the view existed.
        requestPage(append = false, page = 0)
    }

    // Fits columnCount thumbnails into the measured width, never wider than the initial estimate
    private fun updateItemWidth(root: View) {
        val spacing = root.resources.getDimensionPixelSize(R.dimen.spacing)
        // Subtracts the gaps between columns, the root's horizontal padding and three 16dp margins
        // before dividing the rest among the columns.
        val availableWidth = root.measuredWidth - (columnCount - 1) * spacing - root.paddingStart - root.paddingEnd - (DensityUtil.dpToPx(16) * 3)
        itemWidthPx = (availableWidth / columnCount).coerceAtMost(minItemWidth)
    }

    private fun getItemWidth(): Int = itemWidthPx

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val resources = resources
        // Uses the shorter screen side so the estimate holds in both orientations; for example, a
        // 1080px side with 8px spacing gives (1080 - 32) / 5 = 209px, which is then capped at
        // 100dp.
        val initialWidth = resources.displayMetrics.widthPixels.coerceAtMost(
            resources.displayMetrics.heightPixels
        ) - (columnCount - 1) * resources.getDimensionPixelSize(R.dimen.spacing)
        minItemWidth = (initialWidth / columnCount).coerceAtMost(DensityUtil.dpToPx(100))
        itemWidthPx = minItemWidth
        if (savedInstanceState != null) {
            currSearch = savedInstanceState.getString(ARG_CURR_SEARCH)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Blank queries are not saved, so they come back as null, meaning no filter.
        currSearch?.takeIf { it.isNotBlank() }?.let { outState.putString(ARG_CURR_SEARCH, it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // activity is only assigned when the host is a CombineStickersActivity, and the other
        // methods read it.
        if (context is CombineStickersActivity) {
            activity = context
        }
    }

    fun setSearchQuery(query: String?) {
        if (query != currSearch) {
            currSearch = query
            // An unchanged query is ignored; before the view exists the value is only stored, and
            // onViewCreated loads it.
            if (viewLifecycleOwnerLiveData.value != null) restartLoading()
        }
    }

    private fun onLocalStickerClick(sticker: Sticker, selectedPack: StickerPack) {
        // The ad container stays shown while the sticker loads and is hidden again in
        // refreshSelectionState.
        viewModel.popup.value?.showAdContainer()
        BaseActivity.ActivityAsyncTask.factory.create(activity, false).execute {
            addLocalSticker(sticker, selectedPack)
        }
    }

    private fun addLocalSticker(sticker: Sticker, selectedPack: StickerPack) {
        val store = AppExecutors.getInstance()
        // Writes onto the shared Sticker whether its file is already in the selected pack; the
        // grid adapter shows flagged stickers as static images.
        sticker.flagged = store.hasStickerFileInPack(activity, selectedPack.identifier, sticker.imageFileName)
        val image = AppExecutors.getInstance().loadAnimatedSticker(activity, selectedPack.identifier, sticker.imageFileName, false)
        val emojis = AppExecutors.getInstance().getSticker(activity, selectedPack.identifier, sticker.imageFileName)?.emojis
        // When no image loads, nothing is passed to the activity and the popup is not dismissed.
        if (image != null) {
            activity.setLocalSticker(image, sticker.flagged, emojis)
            activity.runOnUiThread { refreshSelectionState() }
        }
    }

    private fun refreshSelectionState() {
        viewModel.popup.value?.apply {
            hideAdContainer()
            dismiss()
        }
    }

    companion object {
        private const val ARG_CURR_SEARCH = "arg-curr-search"
        /**
         * Shared by all instances and read by both width calculations.
         */
        private var columnCount = 5

        fun getColumnCount(): Int = columnCount
    }
}
