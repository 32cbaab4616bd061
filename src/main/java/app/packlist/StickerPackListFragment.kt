/*
 * Shows the stored sticker packs as a paged, scrollable list with filter chips (all, mine,
 * downloaded), a text search, a sort menu, a banner ad and a choice between static and animated
 * thumbnails. fetchStickerPacks shows a progress bar and runs loadStickerPacks on a background
 * task. That task queries one page, one reloaded pack, or reports a deleted pack, and adds
 * metadata and whitelist state to each result. The result then reaches handleFetchedPacks on the
 * UI thread, which merges it into stickerPackList and stickerPackHash. updatePackList then
 * notifies the adapter. Both collections must stay in step and are only changed under a lock on
 * stickerPackList. Search, sort, filter and error-refresh actions all end in resetListAfterError,
 * which replaces the list from offset zero.
 */
package app.packlist

import app.ads.AdMediatorManager
import app.ads.Subscription
import app.ads.EndlessScrollListener
import app.ads.SuspendTask
import alpha.sticker.maker.MyApplication
import alpha.sticker.model.StickerPack
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.core.view.updatePaddingRelative
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import app.packlist.GpuBenchmarkRenderer.Companion.PerformanceLevel
import app.anim.ViewAnimator
import java.lang.ref.WeakReference
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern
import alpha.draw.store.AppExecutors
import alpha.draw.store.StickerPackLoader
import alpha.draw.store.StickerPackValidator
import alpha.sticker.pixel.WhitelistCheck
import alpha.sticker.pixel.DensityUtil
import app.drarevio.StickerPackAdapter
import app.drarevio.StickerPackViewHolder

/**
 * Owns the pack list the adapter renders and the background loading, repair and whitelist-refresh
 * work that feeds it. Every call that touches views assumes onViewCreated has already bound the
 * lateinit view fields.
 */
class StickerPackListFragment : BaseFragment() {

    /**
     * Trimmed text from the search field. When it is null or blank, listing uses the selected
     * filter chip; otherwise it uses word search over all packs. It survives recreation through
     * onSaveInstanceState.
     */
    private var searchQuery: String? = null
    /**
     * When true, the adapter gets progressive loading disabled. onCreate overwrites the starting
     * value with the stored preference, falling back to the shared default that
     * updateRenderingMode sets.
     */
    private var useStaticThumbnails: Boolean = sortStaticThumbnailsDefault
    private lateinit var allStickerPacksListAdapter: StickerPackAdapter
    private lateinit var packRecyclerView: RecyclerView
    /**
     * The same instance is handed to the adapter, so every change here is what the list shows.
     * Mutations lock on this object, and so does PackInfoLoadTask.
     */
    private lateinit var stickerPackList: ArrayList<StickerPack>
    private lateinit var stickerPackHash: HashMap<String, StickerPack>  // Sticker packs indexed by identifier
    /**
     * Gates endless scrolling. A paged query that returns no packs sets it false, which stops
     * further page requests. A non-empty page or a single-pack reload sets it true again.
     */
    private var hasLoadedPacks = false
    private lateinit var endlessScrollEventListener: EndlessScrollListener
    private lateinit var progressBar: ProgressBar
    private lateinit var progressBarAppend: ProgressBar
    private lateinit var progressMessage: TextView
    private lateinit var errorMessageCardView: CardView
    private lateinit var errorMessageTV: TextView
    private lateinit var refreshButton: ImageButton
    private lateinit var listEmpty: ConstraintLayout
    private lateinit var listEmptyLine1: TextView
    private lateinit var listEmptyLine2: TextView
    private lateinit var view_animation_fab: View
    // Filters
    private lateinit var filtersContainer: ConstraintLayout
    private lateinit var chipAll: Chip
    private lateinit var ib_sort: ImageButton
    private lateinit var chipMine: Chip
    private lateinit var chipDownloaded: Chip
    private lateinit var searchView: SearchView
    private lateinit var ib_cancelSearch: ImageButton
    private lateinit var chipGroupFilters: ChipGroup
    private lateinit var chipGroup_search: ChipGroup
    private lateinit var searchLayout: ConstraintLayout
    private lateinit var chip_search: Chip
    /**
     * 0 sorts by id, 1 by name and 2 by author. In sortOrder, 0 means descending and 1 ascending.
     * Both values are persisted under the same preference keys they are read from.
     */
    private var sortOrderBy = 0
    private var sortOrder = 0
    // True when the list is empty with the "all" filter selected
    private var noPacks = false
    /**
     * True once the stored pack count reaches 10, as decided by loadFilterState. It controls
     * whether filtersContainer is visible and is persisted under pref-show-filters.
     */
    private var showFilters = false
    // Ads
    private lateinit var manager: AdMediatorManager
    private lateinit var app: MyApplication
    private lateinit var mPrefs: SharedPreferences
    private lateinit var adViewContainer: LinearLayout
    private lateinit var adView: AdMediatorManager.AdBanner
    /**
     * Set only when a banner finishes loading. onResume reloads the ad once more than three
     * minutes have passed since then.
     */
    private var lastAdShownTime: Long? = null
    // Callbacks
    private var listener: Callback? = null
    // GPU Stuff
    private lateinit var glSurfaceView: GpuSurfaceView

    /**
     * Starts from the screen-based default and is recomputed by updatePreviewWidth on every global
     * layout pass.
     */
    private var previewColumnWidth: Int = PREVIEW_COLUMN_WIDTH_DEFAULT
    /**
     * Created disabled and toggled by updateBackCallbackEnabled. The first back press closes an
     * open search field. With the field closed, a back press while the search chip shows clears
     * the search through the chip's close action.
     */
    private val backCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (searchLayout.visibility == View.VISIBLE) {
                updateSearchUi()
                return
            }
            if (chipGroup_search.visibility == View.VISIBLE) {
                chip_search.performCloseIconClick()
            }
        }
    }

    fun getPreviewColumnWidth(): Int = previewColumnWidth
    /**
     * Returns the flag computed in handleFetchedPacks: true only when the last handled fetch left
     * the list empty while the All chip was checked.
     */
    fun hasNoPacks(): Boolean = noPacks
    fun getShowFilters(): Boolean = showFilters

    /**
     * NFKD splits accented letters into a base letter plus combining marks. The regex removes the
     * marks and the result is lowercased. For example, "Café" becomes "cafe", so searches match
     * regardless of accents and case.
     */
    fun normalizeSearchText(s: String): String {
        val nfdNormalizedString = Normalizer.normalize(s, Normalizer.Form.NFKD)
        val normalized = nfdNormalizedString.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "")
        return normalized.lowercase(Locale.getDefault())
    }

    /**
     * Returns without effect when detached. Otherwise it plays a 300 ms accelerating circle
     * animation on the overlay view and opens the search field only when the animation ends.
     */
    fun startSearchReveal() {
        val activity = activity ?: return
        val anim = AnimationUtils.loadAnimation(activity, alpha.sticker.maker.R.anim.circle_explosion)
        anim.duration = 300
        anim.interpolator = AccelerateInterpolator()
        view_animation_fab.visibility = View.VISIBLE
        ViewAnimator.play(view_animation_fab, anim) {
            revealSearch(activity)
        }
    }

    /**
     * Stores the query and, only while a view exists, clears any error and reloads from the first
     * page. Without a view, the stored query is used by the first fetch in onViewCreated.
     */
    fun setSearchText(text: String) {
        searchQuery = text
        if (viewLifecycleOwnerLiveData.value != null) {
            resetListAfterError()
        }
    }

    /**
     * Does nothing until onViewCreated has created the banner. With a limited subscription, it
     * gets the request on the ad manager's dispatch and then loads. Otherwise it hides the banner.
     * The visibility change is posted to the UI thread, so this can be called from the dispatch
     * thread.
     */
    fun maybeLoadAd() {
        if (!::adView.isInitialized) return
        if (Subscription.getCurrent().isLimited) {
            manager.dispatch {
                loadAdAsync()
            }
            return
        }
        activity?.runOnUiThread { adView.view.visibility = View.GONE }
    }

    /**
     * Reads the request provider on the calling thread, then moves to the UI thread because showAd
     * resizes and shows views.
     */
    private fun loadAdAsync() {
        val request = manager.requestProvider
        activity?.runOnUiThread { showAd(request) }
    }

    /**
     * Sets the container height to the network's height for the banner type before loading, so the
     * space is reserved while the ad loads. A failed load leaves lastAdShownTime unchanged.
     */
    private fun showAd(request: AdMediatorManager.AdRequestProvider) {
        val layoutParams = adView.view.layoutParams
        layoutParams.height = manager.getHeight(adView.type)
        adView.view.requestLayout()
        adView.view.visibility = View.VISIBLE
        adView.load(request, object : AdMediatorManager.AdBanner.AdBannerListener {
            override fun onLoaded(banner: AdMediatorManager.AdBanner) {
                lastAdShownTime = System.currentTimeMillis()
            }

            override fun onLoadFailed(error: AdMediatorManager.AdErrorInfo) {}
        })
    }

    fun setCallback(c: Callback) {
        listener = c
    }

    /**
     * Clears the full-list spinner, the append spinner and the repair message together, so any
     * fetch or repair path can finish with this single call.
     */
    override fun hideProgress() {
        progressBar.visibility = View.GONE
        hideAppendProgress()
        hideProgressMessage()
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * The back callback is tied to this fragment's lifecycle. loadFilterState may finish before
     * any view exists; onFilterStateChanged checks for that case.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.onBackPressedDispatcher?.addCallback(this, backCallback)
        glSurfaceView = GpuSurfaceView(context)
        loadFilterState(context)
    }

    /**
     * Reads all list preferences before the view is built, so onViewCreated and the first fetch
     * already use the stored filter, sort order and thumbnail mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = requireActivity().application as MyApplication
        manager = AdMediatorManager.getInstance(requireActivity())
        mPrefs = requireContext().getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        showFilters = mPrefs.getBoolean("pref-show-filters", false)
        sortOrderBy = mPrefs.getInt("pref-pack-list-def-order-by", 0)
        sortOrder = mPrefs.getInt("pref-pack-list-def-order", 0)
        useStaticThumbnails = mPrefs.getBoolean("pref-force-static-thumbnails", sortStaticThumbnailsDefault)
        if (savedInstanceState != null) {
            searchQuery = savedInstanceState.getString("arg-curr-search")
        }
    }

    /**
     * Inflates the list layout and attaches the GL surface into its holder frame.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = inflater.inflate(alpha.sticker.maker.R.layout.fragment_sticker_pack_list, container, false)
        // The GL surface stays attached only until the next frame
        val tempContainer = view.findViewById<FrameLayout>(alpha.sticker.maker.R.id.glSurfaceContainer)
        tempContainer.addView(glSurfaceView)
        // The removal is posted, so it runs only after the current pass has attached the surface
        // to the window.
        glSurfaceView.post { tempContainer.removeView(glSurfaceView) }
        return view
    }

    /**
     * Order matters here. Views are bound first. Then the adapter is built over a fresh list, the
     * scroll listener and filter listener are installed, and only after that does the first fetch
     * run, at the end.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        packRecyclerView = view.findViewById(alpha.sticker.maker.R.id.sticker_pack_list)
        // Filters
        filtersContainer = view.findViewById(alpha.sticker.maker.R.id.filtersContainer)
        chipGroupFilters = view.findViewById(alpha.sticker.maker.R.id.chipGroup_filters)
        chipAll = view.findViewById(alpha.sticker.maker.R.id.chip_all)
        chipMine = view.findViewById(alpha.sticker.maker.R.id.chip_mine)
        chipDownloaded = view.findViewById(alpha.sticker.maker.R.id.chip_downloaded)
        ib_sort = view.findViewById(alpha.sticker.maker.R.id.ib_sort)
        chip_search = view.findViewById(alpha.sticker.maker.R.id.chip_search)
        searchLayout = view.findViewById(alpha.sticker.maker.R.id.searchLayout)
        searchView = view.findViewById(alpha.sticker.maker.R.id.searchView)
        ib_cancelSearch = view.findViewById(alpha.sticker.maker.R.id.ib_cancelSearch)
        chipGroup_search = view.findViewById(alpha.sticker.maker.R.id.chipGroup_search)
        // Progress bars
        progressBar = view.findViewById(alpha.sticker.maker.R.id.packListProgressBar)
        progressBarAppend = view.findViewById(alpha.sticker.maker.R.id.progressBar6)
        progressMessage = view.findViewById(alpha.sticker.maker.R.id.progress_message)
        errorMessageCardView = view.findViewById(alpha.sticker.maker.R.id.cv_error_message)
        listEmpty = view.findViewById(alpha.sticker.maker.R.id.cl_list_empty)
        listEmptyLine1 = view.findViewById(alpha.sticker.maker.R.id.tv_no_results)
        listEmptyLine2 = view.findViewById(alpha.sticker.maker.R.id.tv_no_results_2)
        errorMessageTV = view.findViewById(alpha.sticker.maker.R.id.error_message)
        refreshButton = view.findViewById(alpha.sticker.maker.R.id.refreshButton)
        // Ad stuff
        adViewContainer = view.findViewById(alpha.sticker.maker.R.id.adViewContainer)
        view_animation_fab = view.findViewById(alpha.sticker.maker.R.id.view_animation_fab)
        // Update result layout accordingly
        view.viewTreeObserver.addOnGlobalLayoutListener {
            updatePreviewWidth(view)
        }
        // Ad stuff
        val adId = when (manager.network) {
            AdMediatorManager.AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_AD_UNIT_ID"
            AdMediatorManager.AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
        }
        adView = manager.createBanner(adId, AdMediatorManager.BannerSize.ADAPTIVE_BANNER, requireActivity())
        adViewContainer.addView(adView.view)
        // Runs on the ad manager's dispatch. maybeLoadAd posts its view work back to the UI thread
        // itself.
        manager.dispatch { maybeLoadAd() }

        listEmptyLine2.text = getString(alpha.sticker.maker.R.string.sticker_pack_list_empty_line2, getString(alpha.sticker.maker.R.string.community))
        // Replacing the list and map on each view creation starts the new view empty. The adapter
        // on the next line holds this exact list instance.
        stickerPackList = ArrayList()
        stickerPackHash = HashMap()
        val layoutManager = LinearLayoutManager(requireContext())
        allStickerPacksListAdapter = StickerPackAdapter(this, stickerPackList)
        allStickerPacksListAdapter.setProgressiveLoadingDisabled(useStaticThumbnails)
        packRecyclerView.apply {
            adapter = allStickerPacksListAdapter
            layoutManager.orientation = RecyclerView.VERTICAL
            addItemDecoration(
                DividerItemDecoration(
                    packRecyclerView.context,
                    layoutManager.orientation
                )
            )
            setLayoutManager(layoutManager)
        }
        // Set before any fetch so that an early onLoadMore is not blocked.
        hasLoadedPacks = true
        // Once the GL probe is ready, this may switch the thumbnail mode and start or pause the
        // visible animations.
        glSurfaceView.runWhenReady {
            updateRenderingMode(layoutManager)
        }
        // onLoadMore ignores the page number. loadStickerPacks derives the offset from the current
        // list size instead.
        endlessScrollEventListener = object : EndlessScrollListener(layoutManager, 1) {
            override fun onLoadMore(page: Int, view: RecyclerView) {
                if (hasLoadedPacks) {
                    fetchStickerPacks()
                }
            }

            override fun onFirstVisibleChanged(firstVisibleItemPosition: Int, view: RecyclerView) {}
        }
        packRecyclerView.addOnScrollListener(endlessScrollEventListener)
        // Applies the system bar insets as start, end and bottom padding, leaving the top at zero.
        // Returning CONSUMED stops the same insets from being applied again further down.
        ViewCompat.setOnApplyWindowInsetsListener(packRecyclerView) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
            )
            v.updatePaddingRelative(
                    insets.left,
                    0,
                    insets.right,
                    insets.bottom
            )
            WindowInsetsCompat.CONSUMED
        }

        // Filters
        when (mPrefs.getInt("pref-pack-list-def-filter", 0)) {
            1 -> chipMine.isChecked = true
            2 -> chipDownloaded.isChecked = true
            else -> chipAll.isChecked = true
        }
        chipGroupFilters.setOnCheckedStateChangeListener(this::onFilterChanged)

        searchView.isIconifiedByDefault = false
        // Resolves the platform id of the SearchView's inner text field. Focus handling and
        // revealSearch use it to reach the EditText.
        val searchTextId = requireContext().resources.getIdentifier("android:id/search_src_text", null, null)
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            onSearchFocus(searchTextId, v, hasFocus)
        }
        val searchMagIconId = searchView.resources.getIdentifier("android:id/search_mag_icon", null, null)
        val searchMagIcon = searchView.findViewById<ImageView>(searchMagIconId)
        // Zero-size layout params keep the magnifier icon in the hierarchy but take away its
        // space.
        searchMagIcon?.layoutParams = LinearLayout.LayoutParams(0, 0)
        // Both callbacks trim the text and call setSearchText only when the text differs from the
        // current query. As a result, every keystroke that changes the trimmed text reloads the
        // list from the first page.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            private var timer: CountDownTimer? = null
            private val delay = 3000L
            override fun onQueryTextSubmit(query: String?): Boolean {
                val text = query.orEmpty().trim()
                if (searchQuery != text) {
                    setSearchText(text)
                }
                // After a submit, the search field is hidden and the query is shown as a chip.
                updateSearchUi()
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                val text = newText.orEmpty().trim()
                if (searchQuery != text) {
                    setSearchText(text)
                }
                timer?.cancel()
                timer = object : CountDownTimer(delay, delay * 2) {
                    override fun onTick(l: Long) {}
                    override fun onFinish() {}
                }.start()
                return true
            }
        })
        searchView.setOnFocusChangeListener { v, hasFocus ->
            onSearchFocusChange(
                v,
                hasFocus
            )
        }
        ib_cancelSearch.setOnClickListener { updateSearchUi() }
        // Invisible rather than gone, so both rows keep their layout space. updateSearchUi then
        // decides which row is shown.
        chipGroup_search.isInvisible = true
        searchLayout.isInvisible = true
        chip_search.setOnCloseIconClickListener { resetSearch() }
        chip_search.setOnClickListener { startSearchReveal() }
        // The sort button is mirrored vertically for ascending order, as it is again after each
        // sort change.
        ib_sort.scaleY = if (sortOrder == 0) 1f else -1f
        ib_sort.setOnClickListener(::showSortMenu)
        filtersContainer.isVisible = showFilters
        updateSearchUi()
        fetchStickerPacks(append = false)
    }

    override fun onDestroy() {
        // Cancels only the most recently created whitelist task, and only if it is still running.
        PackInfoLoadTask.getInstance()?.takeIf { !it.isCancelled }?.cancel(true)
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    override fun onPause() {
        if (::adView.isInitialized) {
            adView.pause()
        }
        super.onPause()
    }

    /**
     * Each resume starts a new whitelist refresh over the current list.
     */
    override fun onResume() {
        super.onResume()
        PackInfoLoadTask.create(this).start()
        if (showFilters) {
            if (searchLayout.isVisible && !searchView.hasFocus()) {
                searchView.requestFocus()
            }
        }
        if (::adView.isInitialized) {
            adView.resume()
            lastAdShownTime?.let { time ->
                if (System.currentTimeMillis() - time > 1000 * 60 * 3) {
                    maybeLoadAd()
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a non-blank query is saved. Otherwise onCreate finds no key and searchQuery stays
        // null.
        if (!searchQuery.isNullOrBlank()) {
            outState.putString("arg-curr-search", searchQuery)
        }
    }

    fun disableBackCallback() {
        backCallback.isEnabled = false
    }

    fun updateBackCallbackEnabled() {
        // The callback is active exactly while the search field or the search chip is visible, so
        // back presses reach other handlers the rest of the time.
        backCallback.isEnabled = searchLayout.isVisible || chipGroup_search.isVisible
    }

    /**
     * onPacksLoaded is called after each fetch result that handleFetchedPacks processes.
     * onPacksLoadFailed is called only when the activity is gone or finishing at that point. Query
     * errors go to showFetchError instead of this callback.
     */
    interface Callback {
        // Sticker packs fetched
        fun onPacksLoaded()
        // Something went wrong
        fun onPacksLoadFailed(error: String)
    }

    /**
     * A non-empty identifier reloads just that pack. Otherwise a page is loaded, appended by
     * default or replacing the list when append is false. The small append spinner is used only
     * when appending to a non-empty list. The checked chip is captured here so the result can be
     * discarded if the filter changes before it arrives.
     */
    fun fetchStickerPacks(identifier: String? = null, append: Boolean = true) {
        if (append) {
            if (stickerPackList.isNotEmpty()) showAppendProgress() else showProgress()
        } else {
            showProgress()
        }
        val query = searchQuery
        val hasSearchQuery = !query.isNullOrBlank()
        val filterId = chipGroupFilters.checkedChipId
        BaseFragment.FragmentTask.create(this, false).execute(Runnable {
            loadStickerPacks(append, identifier, hasSearchQuery, filterId)
        })
    }

    /**
     * Runs on the background task and returns early if detached. Pages hold 20 packs. When
     * appending, the offset is the current list size: with 40 packs listed, the next query starts
     * at offset 40.
     */
    private fun loadStickerPacks(append: Boolean, identifier: String?, hasSearchQuery: Boolean, filterId: Int) {
        val pageSize = 20
        val context = context ?: return
        val replace = !append
        try {
            val packs = ArrayList<StickerPack>()
            val isFullList: Boolean
            val removedIndex: Int?
            if (!identifier.isNullOrEmpty()) {
                val pack = StickerPackLoader.getStickerPack(context, identifier)
                isFullList = false
                if (pack == null) {
                    // The pack is gone, drop it from the list
                    val index = stickerPackList.indexOf(stickerPackHash[identifier])
                    if (index != -1) {
                        removedIndex = index
                    } else {
                        removedIndex = null
                    }
                    if (showFilters) {
                        // A deletion can only lower the pack count, so the filter threshold is
                        // re-checked only while filters are shown.
                        loadFilterState(context)
                    }
                } else {
                    packs.add(pack)
                    // Drop cached images of the reloaded pack
                    val imagePipeline = Fresco.getImagePipeline()
                    for (sticker in pack.stickers) {
                        val uri = StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName)
                        imagePipeline.evictFromCache(uri!!)
                    }
                    hasLoadedPacks = true
                    if (!showFilters) {
                        // An added or changed pack can only raise the count, so the threshold is
                        // re-checked only while filters are hidden.
                        loadFilterState(context)
                    }
                    removedIndex = null
                }
            } else {
                var offset = 0L
                // Search ignores the selected chip and always queries all packs.
                if (hasSearchQuery) {
                    val orderBy = when (sortOrderBy) {
                        1 -> AppExecutors.PackSortKey.NAME
                        2 -> AppExecutors.PackSortKey.AUTHOR
                        else -> AppExecutors.PackSortKey.ID
                    }
                    val order = if (sortOrder == 1) AppExecutors.SortDirection.ASC else AppExecutors.SortDirection.DESC
                    // The normalized query is split on runs of whitespace, '.', ':' and ','. For
                    // example, "Cats, Dogs" becomes the words cat-s and dog-s in lowercase, "cats"
                    // and "dogs".
                    val words = SPLIT_PATTERN.split(normalizeSearchText(searchQuery ?: return)).toList()
                    if (append) {
                        offset = stickerPackList.size.toLong()
                    }
                    packs.addAll(AppExecutors.getInstance().queryPacks(context, offset, pageSize, AppExecutors.PackFilter.ALL, orderBy, order, words))
                    hasLoadedPacks = packs.isNotEmpty()
                } else {
                    val filter = when (filterId) {
                        chipMine.id -> AppExecutors.PackFilter.EDITABLE
                        chipDownloaded.id -> AppExecutors.PackFilter.NO_EDITABLE
                        else -> AppExecutors.PackFilter.ALL
                    }
                    val orderBy = when (sortOrderBy) {
                        1 -> AppExecutors.PackSortKey.NAME
                        2 -> AppExecutors.PackSortKey.AUTHOR
                        else -> AppExecutors.PackSortKey.ID
                    }
                    val order = if (sortOrder == 1) AppExecutors.SortDirection.ASC else AppExecutors.SortDirection.DESC
                    if (append) {
                        offset = stickerPackList.size.toLong()
                    }
                    packs.addAll(AppExecutors.getInstance().queryPacks(context, offset, pageSize, filter, orderBy, order, null))
                    hasLoadedPacks = packs.isNotEmpty()
                    // A page of at least 10 packs under the All filter means the count may have
                    // crossed the threshold, so the filter state is re-checked.
                    if (!showFilters && packs.size >= 10 && filter == AppExecutors.PackFilter.ALL) {
                        loadFilterState(context)
                    }
                }
                isFullList = true
                removedIndex = null
            }
            // Each pack gets its metadata and whitelist state here, off the UI thread, before it
            // reaches the adapter.
            for (pack in packs) {
                pack.setMetadata(AppExecutors.getInstance().findSticker(context, pack.identifier))
                pack.setLoaded(WhitelistCheck.isWhitelisted(context, pack.identifier))
            }
            // Ignore the result if the filter changed meanwhile. The list the adapter shows changes
            // on the UI thread only, so no layout pass sees it half-updated.
            activity?.runOnUiThread {
                if (filterId == chipGroupFilters.checkedChipId) {
                    handleFetchedPacks(packs, replace, isFullList, removedIndex)
                }
            }
        } catch (e: IllegalStateException) {
            e.printStackTrace()
            val cause = e.cause
            if (cause is StickerPackValidator.ValidationException) {
                when (cause.reason) {
                    StickerPackValidator.ValidationException.Reason.STICKER_SIZE_MIN,
                    StickerPackValidator.ValidationException.Reason.STICKER_SIZE_MAX -> {
                        val pack = cause.pack
                        if (pack != null) {
                            repairStoredPack(context, pack.identifier)
                            return
                        }
                    }
                    StickerPackValidator.ValidationException.Reason.ANIMATED_STICKER_MAX_TOTAL_DURATION,
                    StickerPackValidator.ValidationException.Reason.ANIMATED_STICKER_FILE_SIZE_LIMIT -> {
                        val pack = cause.pack
                        if (pack != null) {
                            activity?.runOnUiThread {
                                showFetchError(getString(alpha.sticker.maker.R.string.error_with_pack_fix, pack.publisher), cause)
                            }
                            return
                        }
                    }
                    else -> {
                        val pack = cause.pack
                        if (pack != null) {
                            activity?.runOnUiThread {
                                showFetchError(getString(alpha.sticker.maker.R.string.error_with_pack, pack.publisher), cause)
                            }
                            return
                        }
                    }
                }
            }
            activity?.runOnUiThread {
                showFetchError(getString(alpha.sticker.maker.R.string.error_fetching_packs))
            }
        } catch (e: Exception) {
            activity?.runOnUiThread {
                showFetchError(getString(alpha.sticker.maker.R.string.error_fetching_packs))
            }
        }
    }

    /**
     * This is the shared reload path for refresh, search, sort and filter changes. It clears the
     * error card, blocks load-more until the reload's result arrives, resets the scroll paging
     * state and refetches from offset zero, replacing the list.
     */
    private fun resetListAfterError() {
        errorMessageTV.text = ""
        refreshButton.isVisible = true
        errorMessageCardView.isVisible = false
        hasLoadedPacks = false
        endlessScrollEventListener.reset()
        fetchStickerPacks(append = false)
    }

    /**
     * The refresh button hides itself at once, so a second tap cannot start a second run. With a
     * validation exception it repairs first; repairPack reloads afterwards.
     */
    private fun onRefresh(ve: StickerPackValidator.ValidationException?, v: View) {
        refreshButton.isInvisible = true
        if (ve != null) {
            val context = v.context
            repairPack(context, ve)
            return
        }
        resetListAfterError()
    }

    /**
     * Runs the repair on a background task and always ends with a full reload on the UI thread,
     * even for reasons it has no repair for. Size failures normalize the pack's sticker list. For
     * duration or file-size failures, a pack with no stored info is treated as static. Animated
     * packs load the sticker image and fix it against the validator limits.
     */
    private fun repairPack(context: Context, ve: StickerPackValidator.ValidationException) {
        showProgressMessage(getString(alpha.sticker.maker.R.string.repairing_database))
        BaseFragment.FragmentTask.create(this, false).execute(Runnable {
            when (ve.reason) {
                StickerPackValidator.ValidationException.Reason.STICKER_SIZE_MIN,
                StickerPackValidator.ValidationException.Reason.STICKER_SIZE_MAX -> {
                    val pack = ve.pack
                    if (pack != null) {
                        // Re-insert
                        AppExecutors.getInstance().normalizeStickerList(context, pack)
                    }
                }
                StickerPackValidator.ValidationException.Reason.ANIMATED_STICKER_MAX_TOTAL_DURATION,
                StickerPackValidator.ValidationException.Reason.ANIMATED_STICKER_FILE_SIZE_LIMIT -> {
                    val pack = ve.pack
                    val sticker = ve.sticker
                    if (pack != null && sticker != null) {
                        val info = AppExecutors.getInstance().loadPack(context, pack.identifier)
                        if (!(info?.animated ?: false)) {
                            AppExecutors.getInstance().fixStaticSticker(context, pack.identifier, sticker.imageFileName, null)
                        } else {
                            val image = AppExecutors.getInstance().loadAnimatedSticker(context, pack.identifier, sticker.imageFileName, false)
                            AppExecutors.getInstance().fixAnimatedSticker(context, pack.identifier, sticker.imageFileName, StickerPackValidator.LIMITS, image, null)
                        }
                    }
                }
                else -> {}
            }
            activity?.runOnUiThread {
                hideProgressMessage()
                resetListAfterError()
            }
        })
    }

    /**
     * Called from the background catch block. It posts the progress message to the UI thread,
     * reloads the pack by identifier, normalizes its sticker list and then reloads the list.
     */
    private fun repairStoredPack(context: Context, identifier: String) {
        activity?.runOnUiThread {
            showProgressMessage(getString(alpha.sticker.maker.R.string.repairing_database))
        }
        BaseFragment.FragmentTask.create(this, false).execute(Runnable {
            val pack = AppExecutors.getInstance().loadPack(context, identifier)
            if (pack != null) {
                // Re-insert
                AppExecutors.getInstance().normalizeStickerList(context, pack)
            }
            activity?.runOnUiThread {
                hideProgressMessage()
                resetListAfterError()
            }
        })
    }

    /**
     * Clears both collections under the same lock, so the map never refers to packs that are no
     * longer listed.
     */
    private fun clearStickerPacks() {
        synchronized(stickerPackList) {
            stickerPackList.clear()
            stickerPackHash.clear()
        }
    }

    /**
     * Reads the identifier before removing the entry, so the map key matching that position is
     * removed too.
     */
    private fun removeStickerPackAt(index: Int) {
        synchronized(stickerPackList) {
            val id = stickerPackList[index].identifier
            stickerPackList.removeAt(index)
            stickerPackHash.remove(id)
        }
    }

    // Replaces existing packs if needed. It is thread safe.
    private fun addStickerPacks(packs: ArrayList<StickerPack>, replace: Boolean = false) {
        synchronized(stickerPackList) {
            if (replace) {
                stickerPackList.clear()
                stickerPackHash.clear()
            }
            for (pack in packs) {
                if (!stickerPackHash.containsKey(pack.identifier)) {
                    stickerPackList.add(pack)
                } else {
                    val index = stickerPackList.indexOf(stickerPackHash[pack.identifier])
                    stickerPackList[index] = pack
                }
                stickerPackHash[pack.identifier] = pack
            }
        }
    }

    /**
     * A non-null query selects the no-results text with an empty second line. Otherwise the second
     * line explains the empty state for the checked chip.
     */
    private fun showEmptyList(activity: FragmentActivity) {
        listEmptyLine1.text = if (searchQuery != null) {
            activity.getString(alpha.sticker.maker.R.string.no_results_found)
        } else {
            activity.getString(alpha.sticker.maker.R.string.sticker_pack_list_empty)
        }
        listEmptyLine2.text = if (searchQuery != null) {
            ""
        } else {
            when (chipGroupFilters.checkedChipId) {
                chipMine.id -> activity.getString(alpha.sticker.maker.R.string.sticker_pack_list_empty_line2_mine)
                chipDownloaded.id -> activity.getString(
                    alpha.sticker.maker.R.string.sticker_pack_list_empty_line2_downloads,
                    activity.getString(alpha.sticker.maker.R.string.community)
                )
                else -> activity.getString(
                    alpha.sticker.maker.R.string.sticker_pack_list_empty_line2,
                    activity.getString(alpha.sticker.maker.R.string.community)
                )
            }
        }
        listEmpty.visibility = View.VISIBLE
    }

    /**
     * The error is logged even when the fragment is detached, but the UI is touched only while it
     * is added. The refresh listener is replaced on every call, so it always uses the latest
     * exception.
     */
    private fun showFetchError(errorMessage: String, validationException: StickerPackValidator.ValidationException? = null) {
        Log.e("StickerPackListFragment", "error fetching sticker packs, $errorMessage")
        if (!isAdded) {
            return
        }
        hideProgress()
        errorMessageTV.text = errorMessage
        refreshButton.setOnClickListener { onRefresh(validationException, it) }
        errorMessageCardView.visibility = View.VISIBLE
    }

    private fun showAppendProgress() {
        progressBarAppend.isVisible = true
    }

    private fun hideAppendProgress() {
        progressBarAppend.isVisible = false
    }

    private fun showProgressMessage(message: String) {
        progressMessage.text = message
        progressMessage.isVisible = true
    }

    private fun hideProgressMessage() {
        progressMessage.isVisible = false
    }

    /**
     * Runs on the UI thread, posted by loadStickerPacks. There are four cases: replacing the list
     * (an empty result shows the empty state), merging one or more fetched packs, removing a
     * deleted pack, or nothing to change. It then updates noPacks, notifies the listener and
     * schedules the adapter update.
     */
    private fun handleFetchedPacks(
        packs: ArrayList<StickerPack>,
        replace: Boolean,
        isFullList: Boolean,
        removedIndex: Int?,
    ) {
        val activity = activity ?: return
        if (!isAdded || activity.isFinishing) {
            listener?.onPacksLoadFailed("Fragment not attached or Activity finishing")
            return
        }
        var refreshAll = replace
        var changedIndex = 0
        if (replace) {
            if (packs.size == 0) {
                activity.runOnUiThread { showEmptyList(activity) }
                clearStickerPacks()
            } else {
                activity.runOnUiThread { listEmpty.visibility = View.GONE }
                addStickerPacks(packs, true)
            }
            changedIndex = 0
        } else if (packs.size > 0) {
            activity.runOnUiThread { listEmpty.visibility = View.GONE }
            // Single-pack reload. If the pack is already listed, it is swapped in place and
            // changedIndex becomes its position.
            if (!isFullList && packs.size == 1) {
                val pack = packs[0]
                var replaced = false
                synchronized(stickerPackList) {
                    // Starts at the list size so that, without a match, the index points past the
                    // end.
                    changedIndex = stickerPackList.size
                    var index = 0
                    for (existing in stickerPackList) {
                        if (existing.identifier == pack.identifier) {
                            stickerPackList[stickerPackList.indexOf(existing)] = pack
                            stickerPackHash[pack.identifier] = pack
                            replaced = true
                            changedIndex = index
                            break
                        }
                        index++
                    }
                }
                // The reloaded pack is not in the list, so where it belongs in the current order
                // is unknown. The first 20 packs are queried again here with the current search,
                // filter and sort, enriched, and then replace the list.
                if (!replaced) {
                    // New pack: reload the first page
                    refreshAll = true
                    val query = searchQuery
                    val hasSearchQuery = query != null && !query.isBlank()
                    val words = if (hasSearchQuery) {
                        SPLIT_PATTERN.split(normalizeSearchText(query!!)).toList()
                    } else {
                        null
                    }
                    val filter = if (hasSearchQuery) {
                        AppExecutors.PackFilter.ALL
                    } else {
                        when (chipGroupFilters.checkedChipId) {
                            chipMine.id -> AppExecutors.PackFilter.EDITABLE
                            chipDownloaded.id -> AppExecutors.PackFilter.NO_EDITABLE
                            else -> AppExecutors.PackFilter.ALL
                        }
                    }
                    val orderBy = when (sortOrderBy) {
                        1 -> AppExecutors.PackSortKey.NAME
                        2 -> AppExecutors.PackSortKey.AUTHOR
                        else -> AppExecutors.PackSortKey.ID
                    }
                    val order = if (sortOrder == 1) AppExecutors.SortDirection.ASC else AppExecutors.SortDirection.DESC
                    packs.clear()
                    packs.addAll(AppExecutors.getInstance().queryPacks(activity, 0L, 20, filter, orderBy, order, words))
                    for (loadedPack in packs) {
                        loadedPack.setMetadata(AppExecutors.getInstance().findSticker(activity, loadedPack.identifier))
                        loadedPack.setLoaded(WhitelistCheck.isWhitelisted(activity, loadedPack.identifier))
                    }
                    addStickerPacks(packs, true)
                    changedIndex = 0
                }
            } else {
                // Append case. The inserted range is the growth of the list, not the length of
                // packs. With 20 listed and 20 new, it covers positions 20 to 39. Duplicates
                // replaced in place add nothing.
                changedIndex = stickerPackList.size
                addStickerPacks(packs)
                allStickerPacksListAdapter.notifyItemRangeInserted(changedIndex, stickerPackList.size - changedIndex)
            }
        } else if (removedIndex != null) {
            removeStickerPackAt(removedIndex)
            changedIndex = removedIndex
        } else {
            changedIndex = 0
        }
        noPacks = stickerPackList.isEmpty() && chipGroupFilters.checkedChipId == chipAll.id
        listener?.onPacksLoaded()
        val startIndex = changedIndex
        // Passes a fixed copy of the index into the posted adapter update.
        activity.runOnUiThread { updatePackList(refreshAll, removedIndex, startIndex, packs) }
    }

    /**
     * Sends targeted notifications unless the whole list was replaced or is empty. A removal at
     * index 3 from a list now holding 9 sends a removal at 3 and a change for positions 3 to 8. A
     * full refresh also resets the scroll paging state.
     */
    private fun updatePackList(refreshAll: Boolean, removedIndex: Int?, startIndex: Int, packs: ArrayList<StickerPack>) {
        if (!refreshAll && stickerPackList.isNotEmpty()) {
            if (removedIndex != null) {
                allStickerPacksListAdapter.notifyItemRemoved(removedIndex)
                allStickerPacksListAdapter.notifyItemRangeChanged(startIndex, stickerPackList.size - startIndex)
            } else {
                allStickerPacksListAdapter.notifyItemRangeChanged(
                    startIndex,
                    packs.size.coerceAtMost(stickerPackList.size - startIndex)
                )
            }
        } else {
            if (refreshAll) {
                endlessScrollEventListener.reset()
            }
            allStickerPacksListAdapter.notifyDataSetChanged()
        }
        if (stickerPackList.isEmpty()) {
            hideProgress()
            return
        }
        // Rows are already attached, so the progress can be hidden now. Otherwise a one-shot
        // listener waits for the first attached row and then removes itself.
        if (packRecyclerView.childCount > 0) {
            hideProgress()
            return
        }
        // Hide the progress once the first item is shown
        packRecyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                hideProgress()
                packRecyclerView.removeOnChildAttachStateChangeListener(this)
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        })
    }

    /**
     * Same rule as the save logic: a blank query counts as no search.
     */
    fun hasSearch(): Boolean = !searchQuery.isNullOrBlank()

    /**
     * Clearing the query first makes updateSearchUi restore the filter chips, and the reload then
     * lists by the filter.
     */
    fun resetSearch() {
        searchQuery = null
        updateSearchUi()
        resetListAfterError()
    }

    /**
     * Marks the current sort key, direction and thumbnail mode as checked before showing the menu.
     */
    private fun showSortMenu(v: View) {
        val menu = PopupMenu(v.context, v)
        menu.setOnMenuItemClickListener(this::onSortItemSelected)
        menu.inflate(alpha.sticker.maker.R.menu.pack_list_sort_menu)
        when (sortOrderBy) {
            0 -> menu.menu.findItem(alpha.sticker.maker.R.id.action_order_by_date).isChecked = true
            1 -> menu.menu.findItem(alpha.sticker.maker.R.id.action_order_by_name).isChecked = true
            2 -> menu.menu.findItem(alpha.sticker.maker.R.id.action_order_by_author).isChecked = true
        }
        when (sortOrder) {
            0 -> menu.menu.findItem(alpha.sticker.maker.R.id.action_order_descending).isChecked = true
            1 -> menu.menu.findItem(alpha.sticker.maker.R.id.action_order_ascending).isChecked = true
        }
        menu.menu.findItem(alpha.sticker.maker.R.id.action_thumbnails_animations).isChecked = useStaticThumbnails
        menu.show()
    }

    /**
     * Sort fields change in memory and are written to preferences on every click. The thumbnail
     * toggle flips the mode, stores it and redraws without reloading. A reload happens only when a
     * checkable sort item that was not yet checked is chosen, so picking the active option changes
     * nothing.
     */
    private fun onSortItemSelected(item: MenuItem): Boolean {
        val result: Boolean
        var sortChanged = true
        when (item.itemId) {
            alpha.sticker.maker.R.id.action_order_ascending -> {
                sortOrder = 1
                result = true
            }
            alpha.sticker.maker.R.id.action_order_descending -> {
                sortOrder = 0
                result = true
            }
            alpha.sticker.maker.R.id.action_order_by_author -> {
                sortOrderBy = 2
                result = true
            }
            alpha.sticker.maker.R.id.action_order_by_name -> {
                sortOrderBy = 1
                result = true
            }
            alpha.sticker.maker.R.id.action_order_by_date -> {
                sortOrderBy = 0
                result = true
            }
            alpha.sticker.maker.R.id.action_thumbnails_animations -> {
                // The new mode is the opposite of the item's current checked state.
                useStaticThumbnails = !item.isChecked
                allStickerPacksListAdapter.setProgressiveLoadingDisabled(useStaticThumbnails)
                mPrefs.edit().putBoolean("pref-force-static-thumbnails", useStaticThumbnails).apply()
                allStickerPacksListAdapter.notifyDataSetChanged()
                result = true
                sortChanged = false
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        mPrefs.edit()
            .putInt("pref-pack-list-def-order-by", sortOrderBy)
            .putInt("pref-pack-list-def-order", sortOrder)
            .apply()
        // Checks the item by hand and flips the button with a 200 ms animation. Ascending scales
        // it to -1, descending back to 1.
        if (sortChanged && item.isCheckable && !item.isChecked) {
            item.isChecked = true
            ib_sort.animate()
                .scaleY(if (sortOrder == 0) 1f else -1f)
                .setDuration(200)
            resetListAfterError()
        }
        return result
    }

    // Filters are shown once there are at least 10 packs
    private fun loadFilterState(context: Context) {
        BaseFragment.FragmentTask.create(this, false).execute(Runnable {
            val oldShowFilters = showFilters
            showFilters = AppExecutors.getInstance().getPackCount(context) >= 10
            if (showFilters != oldShowFilters) {
                mPrefs.edit().putBoolean("pref-show-filters", showFilters).apply()
                val activity = activity
                if (activity != null) {
                    searchQuery = null
                    sortOrderBy = 0
                    sortOrder = 0
                    useStaticThumbnails = mPrefs.getBoolean("pref-force-static-thumbnails", sortStaticThumbnailsDefault)
                    mPrefs.edit()
                        .putInt("pref-pack-list-def-order-by", sortOrderBy)
                        .putInt("pref-pack-list-def-order", sortOrder)
                        .apply()
                    activity.runOnUiThread { onFilterStateChanged() }
                }
            }
        })
    }

    /**
     * Resets the list and shows or hides the filter row to match showFilters. The lateinit checks
     * cover calls that arrive while view fields are not yet bound.
     */
    private fun onFilterStateChanged() {
        if (::chipAll.isInitialized) {
            // Checking chipAll fires onFilterChanged, which reloads the list. The direct reload is
            // only used when the chip is already checked. Before the view exists, onViewCreated
            // does the first fetch.
            if (!chipAll.isChecked) {
                chipAll.isChecked = true
            } else {
                resetListAfterError()
            }
        } else if (::endlessScrollEventListener.isInitialized) {
            resetListAfterError()
        }
        if (::filtersContainer.isInitialized) {
            filtersContainer.visibility = if (showFilters) View.VISIBLE else View.GONE
        }
    }

    /**
     * Swaps the chip rows for the search field. If the field already has focus, requesting focus
     * would not fire the focus listener, so the keyboard is shown directly. Selecting all the text
     * lets new typing replace the old query.
     */
    private fun revealSearch(activity: FragmentActivity) {
        view_animation_fab.visibility = View.INVISIBLE
        chipGroupFilters.visibility = View.INVISIBLE
        chipGroup_search.visibility = View.INVISIBLE
        searchLayout.visibility = View.VISIBLE
        val searchTextId = activity.resources.getIdentifier("android:id/search_src_text", null, null)
        if (!searchView.hasFocus()) {
            searchView.requestFocus()
        } else {
            val input: View = searchView.findViewById<EditText>(searchTextId) ?: searchView
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, 0)
        }
        searchView.findViewById<EditText>(searchTextId)?.selectAll()
        updateBackCallbackEnabled()
    }

    /**
     * Always hides the search field. With a query, the chip shows at most the first 10 words of
     * the raw query, joined by single spaces. A 12-word query therefore shows its first 10 words.
     * Without a query, the filter chips return.
     */
    private fun updateSearchUi() {
        searchLayout.isInvisible = true
        if (searchQuery.isNullOrBlank()) {
            chipGroupFilters.isInvisible = false
            chipGroup_search.isInvisible = true
            updateBackCallbackEnabled()
        } else {
            chipGroupFilters.isInvisible = true
            // Chip search
            val names = SPLIT_PATTERN.split(searchQuery!!).toList()
            val words = names.subList(0, minOf(10, names.size))
            val text = words.joinToString(" ")
            chip_search.text = text
            chipGroup_search.isInvisible = false
            updateBackCallbackEnabled()
        }
    }

    /**
     * Subtracts four image paddings, the view's start and end padding and three 16 dp margins from
     * the measured width, then splits the rest into 5 columns capped at the default. For example,
     * 1080 px with 8 px padding, no view padding and dpToPx(16) giving 42 leaves 1080 - 32 - 126 =
     * 922, which gives 184 px per column before the cap.
     */
    private fun updatePreviewWidth(view: View) {
        val padding = view.resources.getDimensionPixelSize(alpha.sticker.maker.R.dimen.sticker_pack_list_item_preview_image_padding)
        val margin = DensityUtil.dpToPx(16) * 3
        val width = view.measuredWidth - padding * 4 - view.paddingStart - view.paddingEnd - margin
        previewColumnWidth = minOf(width / 5, PREVIEW_COLUMN_WIDTH_DEFAULT)
    }

    /**
     * HIGH performance defaults to animated thumbnails and LOW to static ones. The shared default
     * is updated first, so later fragments start from it. The current mode changes only when the
     * user never stored a choice and it differs from the new default. MEDIUM and UNKNOWN leave
     * everything as it is.
     */
    private fun updateRenderingMode(manager: LinearLayoutManager) {
        when (glSurfaceView.renderingPerformance) {
            PerformanceLevel.HIGH -> {
                sortStaticThumbnailsDefault = false
                if (mPrefs.contains("pref-force-static-thumbnails")) return
                if (useStaticThumbnails == sortStaticThumbnailsDefault) return
                useStaticThumbnails = sortStaticThumbnailsDefault
                allStickerPacksListAdapter.setProgressiveLoadingDisabled(useStaticThumbnails)
                // Passing false for animateAllVisible walks positions from 0 to the item count,
                // not just the visible range.
                animatePacks(manager, packRecyclerView, LoadMode.PLAY, 0, animateAllVisible = false)
            }
            PerformanceLevel.LOW -> {
                sortStaticThumbnailsDefault = true
                if (mPrefs.contains("pref-force-static-thumbnails")) return
                if (useStaticThumbnails == sortStaticThumbnailsDefault) return
                useStaticThumbnails = sortStaticThumbnailsDefault
                allStickerPacksListAdapter.setProgressiveLoadingDisabled(useStaticThumbnails)
                // Pausing is delayed 100 ms per image, while playing starts immediately.
                animatePacks(manager, packRecyclerView, LoadMode.PAUSE, 100, animateAllVisible = false)
            }
            PerformanceLevel.MEDIUM, PerformanceLevel.UNKNOWN -> {}
        }
    }

    /**
     * The range is inclusive at both ends. findViewHolderForAdapterPosition gives null for rows
     * that are not laid out, so only bound rows are touched. The position check skips holders
     * whose binding has moved. Each matched row must have 5 SimpleDraweeView children.
     */
    internal fun animatePacks(
        manager: LinearLayoutManager,
        view: RecyclerView,
        mode: LoadMode,
        delay: Long = 0L,
        animateAllVisible: Boolean = true,
    ) {
        val firstVisible = if (animateAllVisible) manager.findFirstVisibleItemPosition() else 0
        val lastVisible = if (animateAllVisible) manager.findLastVisibleItemPosition() else allStickerPacksListAdapter.itemCount
        for (i in firstVisible..lastVisible) {
            val vh = view.findViewHolderForAdapterPosition(i)
            if (vh is StickerPackViewHolder && vh.bindingAdapterPosition == i) {
                // Each row shows 5 preview images
                for (j in 0 until 5) {
                    val childImageView = vh.imageListLayout.getChildAt(j) as SimpleDraweeView
                    childImageView.postDelayed({ applyAnimation(childImageView, mode) }, delay)
                }
            }
        }
    }

    /**
     * An image whose animatable is not yet available from its controller is skipped. Starting or
     * stopping happens only when the state differs from the requested mode.
     */
    private fun applyAnimation(view: SimpleDraweeView, mode: LoadMode) {
        val image = view.controller?.animatable ?: return
        when (mode) {
            LoadMode.PLAY -> {
                if (!image.isRunning) {
                    image.start()
                }
            }
            LoadMode.PAUSE -> {
                if (image.isRunning) {
                    image.stop()
                }
            }
        }
    }

    /**
     * An empty checked list means no chip is selected, which is ignored. Otherwise the list
     * reloads for the newly checked chip, and the choice is stored as 0, 1 or 2 for the next
     * onViewCreated.
     */
    private fun onFilterChanged(chipGroup: ChipGroup, checkedIds: List<Int>) {
        if (checkedIds.isEmpty()) return
        val filterId = checkedIds.firstOrNull()
        resetListAfterError() // Already performs fetch
        // Save filters for the next time
        when (filterId) {
            chipAll.id -> {
                mPrefs.edit().putInt("pref-pack-list-def-filter", 0).apply()
            }
            chipMine.id -> {
                mPrefs.edit().putInt("pref-pack-list-def-filter", 1).apply()
            }
            chipDownloaded.id -> {
                mPrefs.edit().putInt("pref-pack-list-def-filter", 2).apply()
            }
        }
    }

    /**
     * Shows the keyboard for the inner text field when it is found, otherwise for the view that
     * gained focus. It does nothing once detached.
     */
    private fun onSearchFocus(searchTextId: Int, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val input: View = v.findViewById<EditText>(searchTextId) ?: v
            val activity = activity ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(input, 0)
        }
    }

    /**
     * Same as onSearchFocus, but for focus on the SearchView itself, which is passed directly.
     */
    private fun onSearchFocusChange(v: View, hasFocus: Boolean) {
        if (hasFocus) {
            val activity = activity ?: return
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(v, 0)
        }
    }

    /**
     * PLAY starts preview animations that are stopped; PAUSE stops those that are running.
     */
    internal enum class LoadMode {
        PLAY, PAUSE
    }

    // Refreshes the whitelist state of the listed packs in the background
    class PackInfoLoadTask private constructor(fragment: StickerPackListFragment) :
        SuspendTask<Void, Void, HashMap<String, Boolean>>() {

        /**
         * A weak reference, so a pending task does not keep a destroyed fragment alive. Both
         * phases stop when the fragment has been collected.
         */
        private val fragmentRef = WeakReference(fragment)

        override fun doInBackground(vararg params: Void): HashMap<String, Boolean> {
            val fragment = fragmentRef.get()
            val result = HashMap<String, Boolean>()
            if (fragment != null) {
                synchronized(fragment.stickerPackList) {
                    for (pack in fragment.stickerPackList) {
                        val context = fragment.context
                        if (context != null) {
                            val identifier = pack.identifier
                            result[identifier] = WhitelistCheck.isWhitelisted(context, identifier)
                        }
                    }
                }
                return result
            }
            return result
        }

        override fun onResult(result: HashMap<String, Boolean>) {
            val fragment = fragmentRef.get() ?: return
            var changed = false
            if (result != null) {
                synchronized(fragment.stickerPackList) {
                    for (pack in fragment.stickerPackList) {
                        val whitelisted = result[pack.identifier]
                        if (whitelisted != null && whitelisted != pack.loaded) {
                            pack.setLoaded(whitelisted)
                            changed = true
                        }
                    }
                }
            }
            if (changed) {
                fragment.allStickerPacksListAdapter.notifyDataSetChanged()
            }
        }

        companion object {
            /**
             * Only the latest task is stored. Each create call overwrites the stored reference,
             * and onDestroy cancels whatever is stored at that point.
             */
            private var instance: PackInfoLoadTask? = null

            fun getInstance(): PackInfoLoadTask? = instance

            fun create(fragment: StickerPackListFragment): PackInfoLoadTask {
                instance = PackInfoLoadTask(fragment)
                return getInstance()!!
            }
        }
    }

    /**
     * These values are shared by every instance of the fragment.
     */
    companion object {
        /**
         * Set by updateRenderingMode after the GPU probe, so fragments created later start from
         * the measured default when no preference is stored.
         */
        private var sortStaticThumbnailsDefault: Boolean = false
        /**
         * Matches runs of whitespace, '.', ':' or ','. It is used both to build search words and
         * to split the query for the search chip.
         */
        private val SPLIT_PATTERN: Pattern = Pattern.compile("(\\s|\\.|\\:|\\,)+")

        // Initial width in pixels before the actual treeObserver kicks in
        private val PREVIEW_COLUMN_WIDTH_DEFAULT = run {
            val context = MyApplication.getInstance().applicationContext
            val width = context.resources.displayMetrics.widthPixels.coerceAtMost(context.resources.displayMetrics.heightPixels)
            val padding = context.resources.getDimensionPixelSize(
                alpha.sticker.maker.R.dimen.sticker_pack_list_item_preview_image_padding)
            val paddedWidth = width - padding * 4
            // Divide in 5 = number of preview images
            (paddedWidth / 5).coerceAtMost(DensityUtil.dpToPx(100))
        }
    }
}
