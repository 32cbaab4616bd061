/*
 * Shows a paged list that mixes community shared links and shared stickers read from the Firestore
 * collections "shared-links" and "shared-stickers", with category chips, free-text and hashtag
 * search, and either a top banner or ad rows inside the list. A load starts in loadStickerPacks,
 * which builds the base queries and hands off to buildQueries through BaseFragment.FragmentTask.
 * buildQueries narrows those queries for the active mode, applies the page cursor and fires them.
 * onQueryResult collects the answers until the last one arrives, then removes duplicates, ranks,
 * filters blocked or held-back content, interleaves ads and publishes into resultList, a list the
 * SharedListAdapter also holds. Paging state is reset before a fresh load and extended by each
 * loadMore call, and when no user is signed in an anonymous sign-in must succeed before packs
 * load.
 */
package app.packlist

import app.ads.AdMediatorManager
import app.ads.CountryDetector
import app.ads.EndlessScrollListener
import app.ads.NetworkStatusCallback
import app.ads.Subscription
import app.anim.ViewAnimator
import app.drarevio.SharedListAdapter
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import alpha.draw.store.ChildFriendlyPrefs
import alpha.sticker.pixel.DensityUtil
import alpha.draw.store.CommunityDao
import alpha.sticker.firestore.FirestoreModel
import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.maker.ForYouTools
import alpha.sticker.maker.StickerPackImportActivity
import alpha.sticker.maker.InterstitialActivity
import alpha.sticker.maker.MainActivity
import alpha.sticker.maker.MyApplication
import alpha.sticker.maker.R
import alpha.sticker.maker.SettingsActivity
import alpha.sticker.maker.StickerTools
import alpha.sticker.pixel.Dismissable
import alpha.sticker.pixel.SharedLinkImportDialog
import alpha.sticker.pixel.SharedStickerImportDialog
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SearchView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.Firebase
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.storage.FirebaseStorage
import java.text.Normalizer
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.runBlocking

class CommunityPackListFragment : BaseFragment() {
    /**
     * Rows shown by allStickerPacksListAdapter, which receives this same list in onViewCreated. It
     * mixes FirestoreSharedLink items, SharedListAdapter.StickerPair rows and
     * AdMediatorManager.AdBanner entries, and it is locked while it is changed or walked.
     */
    private lateinit var resultList: ArrayList<Any>
    /**
     * Links and sticker pairs held back from their own spot because they are not approved as child
     * friendly. onQueryResult feeds them back one at a time at spaced positions, or all at once
     * when neither source has more pages.
     */
    private lateinit var notChildFriendlyList: ArrayList<Any>
    /**
     * Absolute list position just after the last held-back item that was inserted, or 0. The
     * spacing rule measures from here, and trimming the list head moves it down by the same
     * amount.
     */
    private var notChildFriendlyCount = 0
    /**
     * Ids of shared links whose links and stickers are dropped from results. loadBlockedLinks
     * fills it once, and sharedLinkBlocked adds to it.
     */
    private lateinit var blockedSharedLinks: HashSet<String>
    /**
     * Document ids returned since the last fresh load, so that a later page or an overlapping
     * query cannot add the same document twice.
     */
    private lateinit var documentsPreviouslyAdded: HashSet<String>
    /**
     * Set under the blockedSharedLinks lock once the blocked ids have been read from the database.
     */
    private var loaded = false
    /**
     * For each document id, thumbnail Uris keyed by their slot index in stickersThumbnailUrls; the
     * adapter receives this same map.
     */
    private lateinit var thumbnails: HashMap<String, Map<Int, Uri>>
    /**
     * Shared link ids hidden at once by sharedLinkBlocked. The adapter holds the same set, and it
     * is emptied at each fresh load.
     */
    private lateinit var tmpHiddenElements: HashSet<String>
    /**
     * Page cursors: the last document of the first link or sticker query, passed to startAfter on
     * the next page. Null means start from the top.
     */
    private var lastLinkSnapshot: DocumentSnapshot? = null
    private var lastStickerSnapshot: DocumentSnapshot? = null
    /**
     * Whether another page may exist for links or stickers. They are set from the first query of
     * each list in onQueryResult and cleared before a fresh load, and held-back items are flushed
     * only when both are false.
     */
    var moreLinks = false
    var moreStickers = false
    private lateinit var application: MyApplication
    private lateinit var mAuth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore
    private lateinit var storage: FirebaseStorage
    private lateinit var mPrefs: SharedPreferences
    private lateinit var manager: AdMediatorManager
    /**
     * ISO code from CountryDetector, used as an "approved-tags" value for the country category;
     * when it is empty the country chip is hidden.
     */
    private lateinit var currCountryCode: String
    /**
     * The active search, or null while browsing categories. A leading '#' turns it into a hashtag
     * search on "custom-tags".
     */
    private var searchText: String? = null
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var progressBar: ProgressBar
    private lateinit var networkCallback: NetworkStatusCallback
    private lateinit var progressBarSpinner: ProgressBar
    private lateinit var packRecyclerView: RecyclerView
    private lateinit var chipForYou: Chip
    private lateinit var chipCountry: Chip
    private lateinit var chipAll: Chip
    private lateinit var chip_random: Chip
    private lateinit var chip_latest: Chip
    private lateinit var chip_search: Chip
    private lateinit var chipGroup_search: ChipGroup
    private lateinit var chipGroup_tags: ChipGroup
    private lateinit var cg_tags_container: ViewGroup
    private lateinit var searchLayout: ConstraintLayout
    private lateinit var cl_no_results: ConstraintLayout
    private lateinit var searchView: SearchView
    private lateinit var ib_cancelSearch: ImageButton
    private lateinit var view_animation_fab: View
    /**
     * A PagingScrollListener that holds this fragment. reset() is called on it whenever paging
     * restarts or the list head is trimmed.
     */
    private lateinit var endlessScrollEventListener: EndlessScrollListener
    private lateinit var allStickerPacksListAdapter: SharedListAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var adViewContainer: LinearLayout
    private lateinit var adView: AdMediatorManager.AdBanner
    /**
     * Time of the last onPause, compared with REFRESH_PERIOD in onResume.
     */
    private var lastPausedTime: Long? = null
    /**
     * Set only when the top banner finishes loading, and null until then. resumeAds reloads the
     * banner once more than 180,000 ms have passed since this time.
     */
    var lastAdRefreshTime: Long? = null
    /**
     * Remote-config switch between one banner above the list (true) and ad rows inside the list
     * (false).
     */
    private var adsAtTop = false
    /**
     * One of the CATEGORY_ constants or FOR_YOU. It is saved across recreation, but loads read the
     * checked chip rather than this field.
     */
    private var category = FOR_YOU
    private var title: String = ""
    private var overrideBack = true
    /**
     * Preview sizes handed out through the getters. They are recomputed on each layout and capped
     * by the companion maximums.
     */
    private var previewWidth: Int = MAX_PREVIEW_WIDTH
    private var previewHeight: Int = MAX_PREVIEW_HEIGHT
    /**
     * Runnables queued by addPendingTask and run in onDetach.
     */
    private val pendingTasks = ArrayList<Runnable>()

    /**
     * Registered in onCreate only when overrideBack is true, and enabled by
     * updateBackCallbackEnabled only while one of the branches below has something to undo. Each
     * press undoes one level: first the open search box, then an active search, then a category
     * other than For You.
     */
    private val backCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (searchLayout.visibility == View.VISIBLE) {
                updateSearchVisibility()
            } else if (chipGroup_search.visibility == View.VISIBLE) {
                // Goes through the chip's close-icon listener, which calls clearSearch.
                chip_search.performCloseIconClick()
            } else if (category != FOR_YOU) {
                selectCategory(FOR_YOU)
            }
        }
    }

    /**
     * Public kind passed to loadSharedDocument to choose the collection. DocKind below is the
     * private twin used when classifying query results.
     */
    enum class SharedKind {
        SHARED_LINK, SHARED_STICKER
    }

    private enum class DocKind {
        SHARED_LINK, SHARED_STICKER
    }

    /**
     * Turns a fetched document into a link or sticker model that carries its id and reference,
     * then shows its import popup once the fragment can host it.
     */
    private fun handleSharedDocument(kind: SharedKind, snapshot: DocumentSnapshot) {
        // When the document does not exist, only the expired-link toast is shown.
        if (snapshot.exists()) {
            val firestoreModel: FirestoreModel = when (kind) {
                SharedKind.SHARED_LINK -> snapshot.toObject(FirestoreSharedLink::class.java)!!
                    .withId(snapshot.id)
                    .withDocumentReference(snapshot.reference)
                SharedKind.SHARED_STICKER -> snapshot.toObject(FirestoreSharedSticker::class.java)!!
                    .withId(snapshot.id)
                    .withDocumentReference(snapshot.reference)
            }
            addModelWhenReady(firestoreModel)
        } else {
            Toast.makeText(application.applicationContext,
                R.string.expired_link, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Used by pull-to-refresh. With no current user it signs in anonymously and reloads in
     * onSignInResult; otherwise it reloads straight away. It does nothing while detached.
     */
    private fun signInIfNeeded() {
        val activity = activity
        if (activity != null) {
            if (mAuth.currentUser == null) {
                showSpinner()
                mAuth.signInAnonymously()
                    .addOnCompleteListener(activity) { task ->
                        onSignInResult(task.isSuccessful)
                    }
            } else {
                resetSearchResults()
            }
        }
    }

    /**
     * On failure the spinner shown by signInIfNeeded is hidden and nothing reloads.
     */
    private fun onSignInResult(successful: Boolean) {
        if (successful) {
            Log.d(TAG, "signInAnonymously:success")
            resetSearchResults()
        } else {
            val context = context
            if (context != null) {
                Toast.makeText(context, R.string.error_service_unavailable,
                    Toast.LENGTH_SHORT).show()
            }
            Log.e(TAG, "SignIn Error")
            hideSpinner()
        }
    }

    /**
     * Clears the query and strips ACTION_SEARCH and its "query" extra from the host's intent, so
     * that intent no longer carries the search.
     */
    private fun setSearchQueryInternal() {
        searchText = null
        val activity: Activity? = activity
        if (activity != null) {
            val startIntent = activity.intent
            if (startIntent != null && Intent.ACTION_SEARCH == startIntent.action) {
                startIntent.action = null
                startIntent.removeExtra("query")
            }
        }
    }

    /**
     * Drops the query and reloads the selected category.
     */
    fun clearSearch() {
        setSearchQueryInternal()
        resetSearchResults()
    }

    /**
     * Keeps searchText but drops the page cursors, closes the search box and reloads from the
     * first page (loadMore false). Chip changes, refreshes, search changes, a long pause and an
     * ad-mode switch all reload through here.
     */
    fun resetSearchResults() {
        setSearchQueryInternalNull()
        title = ""
        updateSearchVisibility()
        loadStickerPacks(false)
    }

    /**
     * Despite its name, it leaves searchText alone. It only resets the cursors and "more" flags
     * and calls reset() on the scroll listener.
     */
    private fun setSearchQueryInternalNull() {
        lastLinkSnapshot = null
        lastStickerSnapshot = null
        moreLinks = false
        moreStickers = false
        endlessScrollEventListener.reset()
    }

    /**
     * Closes the search box and shows either the category chips (no query) or the search chip
     * labelled with the query.
     */
    private fun updateSearchVisibility() {
        if (isVisible) {
            showMainFab()
        }
        searchLayout.visibility = View.INVISIBLE
        val text = searchText
        if (text == null) {
            cg_tags_container.visibility = View.VISIBLE
            chipGroup_search.visibility = View.INVISIBLE
        } else {
            cg_tags_container.visibility = View.INVISIBLE
            // The chip label keeps at most the first ten words split by wordPattern, joined by
            // single spaces, so "red, blue.green" becomes "red blue green".
            val queryLabel = wordPattern.split(text).toList()
            chip_search.text = queryLabel.subList(
                0, min(10, queryLabel.size)).joinToString(" ")
            chipGroup_search.visibility = View.VISIBLE
        }
        updateBackCallbackEnabled()
    }

    /**
     * Plays a circle animation over the FAB, then swaps the chips for the search box and brings up
     * the keyboard.
     */
    fun openPackListSearch() {
        val activity = activity
        if (activity != null) {
            val animation = AnimationUtils.loadAnimation(activity, R.anim.circle_explosion)
            animation.duration = 300
            animation.interpolator = AccelerateInterpolator()
            hideMainFab()
            view_animation_fab.visibility = View.VISIBLE
            ViewAnimator.play(view_animation_fab, animation) {
                view_animation_fab.visibility = View.INVISIBLE
                cg_tags_container.visibility = View.INVISIBLE
                chipGroup_search.visibility = View.INVISIBLE
                searchLayout.visibility = View.VISIBLE
                val id = activity.resources.getIdentifier("android:id/search_src_text",
                    null, null)
                // The focus listener set in onViewCreated shows the keyboard only when focus is
                // gained. So when the box already has focus, the keyboard is requested here
                // directly, falling back to the SearchView itself if the inner text field is not
                // found.
                if (!searchView.hasFocus()) {
                    searchView.requestFocus()
                } else {
                    var searchEditText: View? = searchView.findViewById<EditText?>(id)
                    if (searchEditText == null) {
                        searchEditText = searchView
                    }
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as
                            InputMethodManager
                    imm.showSoftInput(searchEditText, 0)
                }
                val searchTextView = searchView.findViewById<EditText?>(id)
                // Selecting the old query lets new typing replace it.
                searchTextView?.selectAll()
                updateBackCallbackEnabled()
            }
        }
    }

    private fun showModelPopup(model: FirestoreModel) {
        val activity = activity
        // Only a StickerPackImportActivity host shows the popup. Dialogs are tracked so onDestroy can
        // dismiss them.
        if (activity != null && activity is StickerPackImportActivity) {
            // activeDialogs lives in the companion object and is shared by every instance of this
            // fragment, hence the lock.
            synchronized(activeDialogs) {
                when (model) {
                    is FirestoreSharedLink ->
                        activeDialogs.add(SharedLinkImportDialog(activity, this,
                            model, HashSet<String>()).show())
                    is FirestoreSharedSticker ->
                        activeDialogs.add(SharedStickerImportDialog(activity, this,
                            model, HashSet<String>()).show())
                }
            }
        }
    }

    /**
     * Accepts only link or sticker models and throws IllegalArgumentException for anything else.
     * If the view already exists, the popup shows now; otherwise the Runnable goes to an
     * OnStartObserver added to the fragment lifecycle.
     */
    private fun addModelWhenReady(model: FirestoreModel) {
        require(model is FirestoreSharedLink || model is FirestoreSharedSticker) {
            "f must be FirestoreSharedLink or FirestoreSharedSticker"
        }

        val addModel = Runnable { showModelPopup(model) }
        // viewLifecycleOwnerLiveData holds a value only between view creation and view
        // destruction.
        if (isAdded && viewLifecycleOwnerLiveData.value != null) {
            addModel.run()
        } else {
            lifecycle.addObserver(OnStartObserver(addModel, this))
        }
    }

    /**
     * Hides every row tied to sharedLinkId: link rows with that firebaseId, and sticker pairs
     * where either sticker came from that link. The id goes into tmpHiddenElements, which the
     * adapter also holds, and each matching row is redrawn in place. The id joins
     * blockedSharedLinks only once the stored list has loaded.
     */
    fun sharedLinkBlocked(sharedLinkId: String) {
        if (loaded) {
            synchronized(blockedSharedLinks) {
                blockedSharedLinks.add(sharedLinkId)
            }
        }
        synchronized(resultList) {
            val linkBlocked = resultList.filter { e ->
                when (e) {
                    is FirestoreSharedLink -> e.firebaseId == sharedLinkId
                    is SharedListAdapter.StickerPair -> (e.firstSticker != null &&
                            e.firstSticker!!.sharedLinkId == sharedLinkId) ||
                            (e.secondSticker != null &&
                                    e.secondSticker!!.sharedLinkId == sharedLinkId)
                    else -> false
                }
            }
            if (linkBlocked.isNotEmpty()) {
                tmpHiddenElements.add(sharedLinkId)
                for (l in linkBlocked) {
                    // indexOf finds the first equal element. Positions are read under the same
                    // lock that onQueryResult takes when it changes the list.
                    allStickerPacksListAdapter.notifyItemChanged(resultList.indexOf(l))
                }
            }
        }
    }

    /**
     * onStart needs the connectivity manager. The blocked link ids are read through
     * BaseFragment.FragmentTask, and buildQueries loads them itself if that has not finished.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as
                ConnectivityManager
        // Skipped on a later attach once the ids are loaded.
        if (!loaded) {
            BaseFragment.FragmentTask.create(this, false)
                .execute(Runnable { loadBlockedLinks(context) })
        }
    }

    fun getPreviewImageWidth(): Int {
        return previewWidth
    }

    fun getPreviewImageHeight(): Int {
        return previewHeight
    }

    fun getCategoryTitle(): String {
        return title
    }

    /**
     * Restores the query and category, registers the back callback unless the host's intent turns
     * it off, and creates the network callback that onStart registers.
     */
    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        application = requireActivity().application as MyApplication
        mAuth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
        storage = FirebaseStorage.getInstance()
        mPrefs = requireContext().getSharedPreferences(
            "alpha.sticker.maker", Context.MODE_PRIVATE)
        manager = AdMediatorManager.getInstance(requireActivity())
        resultList = ArrayList()
        notChildFriendlyList = ArrayList()
        notChildFriendlyCount = 0
        blockedSharedLinks = HashSet()
        documentsPreviouslyAdded = HashSet()
        thumbnails = HashMap()
        tmpHiddenElements = HashSet()
        if (savedInstanceState != null) {
            searchText = savedInstanceState.getString(SEARCH_TEXT_PARAM)
            category = savedInstanceState.getInt(CATEGORY_PARAM)
        }
        val activity = activity
        if (activity != null) {
            val extras = activity.intent.extras
            // Missing extras and a missing key both count as true.
            overrideBack = extras?.getBoolean(OVERRIDE_BACK_CALLBACK, true) ?: true
            if (overrideBack) {
                // Registered with this fragment as lifecycle owner, so the callback goes away with
                // it.
                activity.onBackPressedDispatcher.addCallback(this, backCallback)
            }
        }
        networkCallback = NetworkStatusCallback()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_community_pack_list,
            container, false)
    }

    /**
     * Because activeDialogs is shared, dialogs opened by any instance are dismissed here.
     */
    override fun onDestroy() {
        destroyAds()
        synchronized(activeDialogs) {
            for (dialog in activeDialogs) {
                dialog.dismiss()
            }
            activeDialogs.clear()
        }
        super.onDestroy()
    }

    /**
     * Each task queued by addPendingTask runs here, under the pendingTasks lock, before the
     * fragment detaches.
     */
    override fun onDetach() {
        synchronized(pendingTasks) {
            for (task in pendingTasks) {
                task.run()
            }
        }
        super.onDetach()
    }

    override fun onPause() {
        pauseAds()
        lastPausedTime = System.currentTimeMillis()
        super.onPause()
    }

    /**
     * After a pause longer than REFRESH_PERIOD (3,600,000 ms, one hour) the list restarts. A
     * category other than For You switches back to For You, and that chip's listener does the
     * reload, so resetSearchResults is called directly only when For You is already selected.
     */
    override fun onResume() {
        super.onResume()
        // The search box stays open across a pause, so the FAB is hidden again and focus is
        // restored.
        if (searchLayout.visibility == View.VISIBLE) {
            hideMainFab()
            if (!searchView.hasFocus()) {
                searchView.requestFocus()
            }
        }
        resumeAds()
        val lastPausedTime = this.lastPausedTime
        if (lastPausedTime != null &&
            System.currentTimeMillis() - lastPausedTime > REFRESH_PERIOD) {
            if (category != FOR_YOU) {
                selectCategory(FOR_YOU)
                return
            }
            resetSearchResults()
        }
    }

    /**
     * A blank or missing query is not saved, so the fragment restores with no search; the category
     * is always saved.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val text = searchText
        if (text != null && !text.isBlank()) {
            outState.putString(SEARCH_TEXT_PARAM, searchText)
        }
        outState.putInt(CATEGORY_PARAM, category)
    }

    /**
     * The callback is active only between onStart and onStop. onQueryResult reads
     * networkCallback.available to decide whether to retry an empty random batch.
     */
    override fun onStart() {
        super.onStart()
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    override fun onStop() {
        super.onStop()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Binds views, sets up search, category chips, list, paging and ads, then starts the first
     * load, after an anonymous sign-in if one is needed.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar6)
        progressBarSpinner = view.findViewById(R.id.progressBar7)
        packRecyclerView = view.findViewById(R.id.sticker_pack_list2)
        chipGroup_tags = view.findViewById(R.id.chipGroup_tags)
        cg_tags_container = view.findViewById(R.id.cg_tags_container)
        chipGroup_search = view.findViewById(R.id.chipGroup_search)
        chipForYou = view.findViewById(R.id.chip_for_you)
        chipAll = view.findViewById(R.id.chip_word)
        chipCountry = view.findViewById(R.id.chip_country)
        chip_random = view.findViewById(R.id.chip_random)
        chip_latest = view.findViewById(R.id.chip_latest)
        chip_search = view.findViewById(R.id.chip_search)
        searchLayout = view.findViewById(R.id.searchLayout)
        searchView = view.findViewById(R.id.searchView)
        ib_cancelSearch = view.findViewById(R.id.ib_cancelSearch)
        view_animation_fab = view.findViewById(R.id.view_animation_fab)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        cl_no_results = view.findViewById(R.id.cl_no_results)
        adViewContainer = view.findViewById(R.id.adViewContainer)
        // Read once per view; the adapter's in-list ad flag and refreshAds both depend on it.
        adsAtTop = Firebase.remoteConfig.getBoolean("community_fix_ads_at_top")

        // Runs on every global layout. Width is half the view, capped. Height fits five previews
        // with four gaps inside the view's horizontal padding. For a 1080 px view with an 8 px gap
        // and no view padding, that is (1080 − 32) / 5 = 209 px before the MAX_PREVIEW_HEIGHT cap.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            previewWidth = min(view.measuredWidth / 2, MAX_PREVIEW_WIDTH)
            val padding = view.resources.getDimensionPixelSize(
                R.dimen.popup_pack_list_item_preview_image_padding)
            previewHeight = min((view.measuredWidth - 4 * padding -
                    view.paddingStart - view.paddingEnd) / 5,
                MAX_PREVIEW_HEIGHT)
        }

        val searchManager = requireActivity().
        getSystemService(Context.SEARCH_SERVICE) as SearchManager

        searchView.setSearchableInfo(
            searchManager.getSearchableInfo(requireActivity().componentName))
        searchView.isIconifiedByDefault = false
        val id = requireContext().resources.getIdentifier("android:id/search_src_text",
            null, null)
        // Shows the soft keyboard whenever the query field gains focus, targeting the inner text
        // field when it is found.
        searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                val searchEditText = v.findViewById<EditText?>(id)
                val target: View = searchEditText ?: v
                val activity = activity
                if (activity != null) {
                    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
                            as InputMethodManager
                    imm.showSoftInput(target, 0)
                }
            }
        }

        val searchMagIcon = searchView.findViewById<ImageView?>(
            searchView.resources.getIdentifier(
                "android:id/search_mag_icon", null, null))
        // Zero-size layout params hide the magnifier icon inside the search field without removing
        // it.
        searchMagIcon?.layoutParams = LinearLayout.LayoutParams(0, 0)
        ib_cancelSearch.setOnClickListener {
            updateSearchVisibility()
        }

        // Starts with the category chips; updateSearchVisibility later switches to the search chip
        // if a query was restored.
        cg_tags_container.visibility = View.VISIBLE
        chipGroup_search.visibility = View.INVISIBLE
        searchLayout.visibility = View.INVISIBLE

        // Locale.US.country is the fallback given to CountryDetector. An empty result hides the
        // country chip below.
        currCountryCode = CountryDetector.detectCountryIso(requireContext(), Locale.US.country)
        // A code with no display name in the JDK is shown as the code itself.
        var countryLabel = Locale("", currCountryCode).displayCountry
        if (countryLabel.isNullOrEmpty()) {
            countryLabel = currCountryCode
        } else {
            countryLabel = Locale("", currCountryCode).displayCountry
        }

        chipCountry.text = countryLabel
        chipCountry.visibility = if (currCountryCode.isEmpty()) View.GONE else View.VISIBLE

        // The chip group listener is registered only further down, so checking the restored chip
        // here starts no load. The first load comes from the sign-in block below.
        selectCategory(category)

        chip_search.setOnCloseIconClickListener {
            clearSearch()
        }

        chip_search.setOnClickListener {
            openPackListSearch()
        }

        // Only the first checked id is used, and an empty list (nothing checked) is ignored.
        // resetSearchResults runs before category is updated; this works because loadStickerPacks
        // reads chipGroup_tags.checkedChipId, not category.
        chipGroup_tags.setOnCheckedStateChangeListener { group: ChipGroup, checkedIds: List<Int> ->
            if (checkedIds.isNotEmpty()) {
                val checkedChipId = checkedIds.first()
                resetSearchResults()
                category = when (checkedChipId) {
                    chipForYou.id -> FOR_YOU
                    chip_random.id -> CATEGORY_RANDOM
                    chip_latest.id -> CATEGORY_RECENT
                    chipAll.id -> CATEGORY_ALL
                    chipCountry.id -> CATEGORY_COUNTRY
                    else -> FOR_YOU
                }
                updateBackCallbackEnabled()
            }
        }

        val linearLayoutManager = LinearLayoutManager(requireContext())
        // In-list ad rows are used only on a limited subscription with ads not pinned to the top.
        // refreshAds switches this later if either condition changes.
        val showAdPlaceholders = Subscription.getCurrent().isLimited() && !adsAtTop
        allStickerPacksListAdapter = SharedListAdapter(this, resultList,
            thumbnails, tmpHiddenElements, requireActivity() as InterstitialActivity,
            requireActivity() as StickerPackImportActivity, showAdPlaceholders)

        packRecyclerView.adapter = allStickerPacksListAdapter

        showSpinner()
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        packRecyclerView.addItemDecoration(
            DividerItemDecoration(packRecyclerView.context,
                linearLayoutManager.orientation)
        )
        packRecyclerView.layoutManager = linearLayoutManager
        // Fresh paging state: no cursors, and both sources assumed to have more pages.
        lastLinkSnapshot = null
        lastStickerSnapshot = null
        moreLinks = true
        moreStickers = true

        // Must be assigned before anything can reach resetSearchResults, which calls reset() on
        // this lateinit listener.
        endlessScrollEventListener = PagingScrollListener(linearLayoutManager, this)
        updateSearchVisibility()
        packRecyclerView.addOnScrollListener(endlessScrollEventListener)

        // System-bar insets become the list's start, end and bottom padding. Top padding is set to
        // zero and the insets are consumed.
        ViewCompat.setOnApplyWindowInsetsListener(packRecyclerView, ::applyWindowInsets)

        // When mAuth.currentUser is null, signInAnonymously() runs first and packs load only if it succeeds.
        if (mAuth.currentUser == null) {
            showSpinner()
            mAuth.signInAnonymously()
                .addOnCompleteListener(requireActivity()) { task ->
                    onFirstSignInResult(task.isSuccessful)
                }
        } else {
            loadStickerPacks()
        }
        // Refresh hands off to signInIfNeeded and hides the pull indicator at once; the load shows
        // its own spinner.
        swipeRefreshLayout.setOnRefreshListener {
            signInIfNeeded()
            swipeRefreshLayout.isRefreshing = false
        }

        // The top banner is created only when this condition holds at view creation. Later code
        // checks adView.isInitialized before touching it.
        if (Subscription.getCurrent().isLimited() && adsAtTop) {
            val adUnitId = when (manager.network) {
                AdMediatorManager.AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_BANNER_AD_UNIT_ID"
                AdMediatorManager.AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
            }
            adView = manager.createBanner(adUnitId,
                AdMediatorManager.BannerSize.ADAPTIVE_BANNER, requireActivity())
            adViewContainer.addView(adView.view)
        }

        // Has the ad manager run refreshAds, which sets the container's visibility and syncs the
        // adapter's ad mode.
        manager.dispatch { refreshAds() }
    }

    /**
     * Loads with the default loadMore = true. On the still-empty list this only shows the spinner,
     * and with null cursors the first page is fetched.
     */
    private fun onFirstSignInResult(successful: Boolean) {
        if (successful) {
            Log.d(TAG, "signInAnonymously:success.")
            loadStickerPacks()
        } else {
            val context = context
            if (context != null) {
                Toast.makeText(context, R.string.error_service_unavailable,
                    Toast.LENGTH_SHORT).show()
            }
            Log.e(TAG, "SignIn Error")
            hideSpinner()
        }
    }

    private fun applyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPaddingRelative(inset.left, 0, inset.right, inset.bottom)
        return WindowInsetsCompat.CONSUMED
    }

    private fun showSpinner() {
        progressBarSpinner.visibility = View.VISIBLE
    }

    private fun hideSpinner() {
        progressBarSpinner.visibility = View.GONE
    }

    /**
     * The host must be a MainActivity for this cast to succeed; hideMainFab has the same
     * requirement.
     */
    private fun showMainFab() {
        val activity = activity
        if (activity != null) {
            (activity as MainActivity).showFab()
        }
    }

    private fun hideMainFab() {
        val activity = activity
        if (activity != null) {
            (activity as MainActivity).hideFab()
        }
    }

    /**
     * Reads blocked link ids from the DAO with a limit of 100 and a cutoff 90 days back, keeping
     * only String entries. Checking loaded inside the lock means the two callers, onAttach's task
     * and buildQueries, fill the set at most once.
     */
    private fun loadBlockedLinks(context: Context) {
        val dao = CommunityDao(context)
        dao.openReadableDatabase()
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_MONTH, -90)
        synchronized(blockedSharedLinks) {
            if (!loaded) {
                blockedSharedLinks.addAll(dao.fetchBlockedLinks(100, calendar.time).filterIsInstance<String>())
                loaded = true
            }
        }
    }

    /**
     * Replaces the blocked ids with dao.getBlockedLinkIds(), but only after the first load. Before
     * that it does nothing, and loadBlockedLinks is left to fill the set.
     */
    fun refreshBlockedLinks() {
        val context = context
        if (context != null) {
            val dao = CommunityDao(context)
            dao.openReadableDatabase()
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_MONTH, -90)
            if (loaded) {
                synchronized(blockedSharedLinks) {
                    blockedSharedLinks.clear()
                    blockedSharedLinks.addAll(dao.getBlockedLinkIds().filterIsInstance<String>())
                }
            }
        }
    }

    /**
     * True when at least one element of subSet is found in superSet and all found elements appear
     * there in the same relative order. Positions come from iteration order, which for the sets
     * built by toSet() is word order. Query {cute, cat} against name {cute, little, cat} gives
     * positions 0 then 2, so true; {cat, cute} gives 2 then 0, so false.
     */
    private fun isOrderedSubsequence(subSet: Set<String>, superSet: Set<String>): Boolean {
        val intersection = subSet.intersect(superSet).toSet()
        if (intersection.isEmpty()) {
            return false
        }
        var lastPosition = -1

        for (element in subSet) {
            if (intersection.contains(element)) {
                val currentPosition = superSet.indexOf(element)

                if (currentPosition < lastPosition) {
                    return false
                }

                lastPosition = currentPosition
            }
        }

        return true
    }

    /**
     * Comparator for sortedWith that puts the better match first by returning score2 − score1.
     * Each document scores the larger of its name and publisher word overlaps with the query, plus
     * 1 for each of those fields matching in order, plus the number of query words among a
     * sticker's approvedTags. For "cute cat" against a sticker named "cute cat pack" and tagged
     * "cat", that is 2 + 1 + 1 = 4. A null document scores 0, and the query is split again on
     * every comparison.
     */
    private fun compareByRelevance(
        c1: DocumentSnapshot?,
        c2: DocumentSnapshot?,
        text: String
    ): Int {
        val queryWordsSet = wordPattern.split(normalizeText(text)).toSet()
        var name1 = emptySet<String>()
        var publisher1 = emptySet<String>()
        var tags1 = emptySet<String>()
        var name2 = emptySet<String>()
        var publisher2 = emptySet<String>()
        var tags2 = emptySet<String>()

        if (c1 != null) {
            // Documents whose reference.parent.id equals "shared-links" are read as links and all others
            // as stickers. Only stickers contribute tags.
            val type = if (c1.reference.parent.id == "shared-links") {
                DocKind.SHARED_LINK
            } else {
                DocKind.SHARED_STICKER
            }
            when (type) {
                DocKind.SHARED_LINK -> {
                    val sharedLink = c1.toObject(FirestoreSharedLink::class.java)
                    if (sharedLink != null) {
                        name1 = wordPattern.split(normalizeText(sharedLink.name)).toSet()
                        publisher1 = wordPattern.split(normalizeText(sharedLink.publisher)).toSet()
                    }
                }
                DocKind.SHARED_STICKER -> {
                    val sharedSticker = c1.toObject(FirestoreSharedSticker::class.java)
                    if (sharedSticker != null) {
                        name1 = wordPattern.split(normalizeText(sharedSticker.name)).toSet()
                        publisher1 = wordPattern.split(normalizeText(sharedSticker.publisher)).toSet()
                        tags1 = sharedSticker.approvedTags.toSet()
                    }
                }
            }
        }
        if (c2 != null) {
            val type = if (c2.reference.parent.id == "shared-links") {
                DocKind.SHARED_LINK
            } else {
                DocKind.SHARED_STICKER
            }
            when (type) {
                DocKind.SHARED_LINK -> {
                    val sharedLink = c2.toObject(FirestoreSharedLink::class.java)
                    if (sharedLink != null) {
                        name2 = wordPattern.split(normalizeText(sharedLink.name)).toSet()
                        publisher2 = wordPattern.split(normalizeText(sharedLink.publisher)).toSet()
                    }
                }
                DocKind.SHARED_STICKER -> {
                    val sharedSticker = c2.toObject(FirestoreSharedSticker::class.java)
                    if (sharedSticker != null) {
                        name2 = wordPattern.split(normalizeText(sharedSticker.name)).toSet()
                        publisher2 = wordPattern.split(normalizeText(sharedSticker.publisher)).toSet()
                        tags2 = sharedSticker.approvedTags.toSet()
                    }
                }
            }
        }

        // Best of name and publisher overlap, plus ordered matches and tag overlap
        var score1 = max(queryWordsSet.intersect(name1).size,
            queryWordsSet.intersect(publisher1).size)
        if (isOrderedSubsequence(queryWordsSet, name1)) {
            score1 += 1
        }
        if (isOrderedSubsequence(queryWordsSet, publisher1)) {
            score1 += 1
        }
        score1 += queryWordsSet.intersect(tags1).toSet().size

        var score2 = max(queryWordsSet.intersect(name2).size,
            queryWordsSet.intersect(publisher2).size)
        if (isOrderedSubsequence(queryWordsSet, name2)) {
            score2 += 1
        }
        if (isOrderedSubsequence(queryWordsSet, publisher2)) {
            score2 += 1
        }
        score2 += queryWordsSet.intersect(tags2).toSet().size

        return score2 - score1 // Higher score should be ranked higher
    }

    /**
     * Starts loading each banner from position offset to limit in steps of 12, the same spacing
     * adListItem uses. So every visited index must hold an AdBanner, or the cast fails. The banner
     * at position 0 first gets a minimum height from the manager.
     */
    private fun loadAdsInRange(offset: Int, limit: Int) {
        for (index in offset..limit step 12) {
            if (index >= resultList.size || index > limit) {
                return
            }
            val adBanner = resultList[index] as AdMediatorManager.AdBanner
            if (index == 0) {
                adBanner.view.minimumHeight = manager.getHeight(adBanner.type)
            }
            manager.dispatch {
                adBanner.load(manager.requestProvider,
                    object : AdMediatorManager.AdBanner.AdBannerListener {
                        override fun onLoaded(banner: AdMediatorManager.AdBanner) {}

                        override fun onLoadFailed(error: AdMediatorManager.AdErrorInfo) {}
                    })
            }
        }
    }

    fun disableBackCallback() {
        backCallback.isEnabled = false
    }

    /**
     * Enabled exactly when handleOnBackPressed has something to undo, mirroring its three
     * branches.
     */
    fun updateBackCallbackEnabled() {
        backCallback.isEnabled = if (searchLayout.visibility == View.VISIBLE) {
            true
        } else if (chipGroup_search.visibility == View.VISIBLE || category != FOR_YOU) {
            true
        } else {
            false
        }
    }

    /**
     * Checking a chip fires the chip group listener once it is registered, and that listener
     * reloads. The country category falls back to All when no country code was detected, and
     * unknown values select For You.
     */
    private fun selectCategory(category: Int) {
        when (category) {
            CATEGORY_ALL -> chipAll.isChecked = true
            CATEGORY_COUNTRY -> {
                (if (currCountryCode.isNotEmpty()) chipCountry else chipAll).let {
                    it.isChecked = true
                }
            }
            CATEGORY_RANDOM -> chip_random.isChecked = true
            CATEGORY_RECENT -> chip_latest.isChecked = true
            FOR_YOU -> chipForYou.isChecked = true
            else -> chipForYou.isChecked = true
        }

        updateBackCallbackEnabled()
    }

    /**
     * Entry point for every load. loadMore true appends the next page, showing the progress bar if
     * rows exist and the spinner if not. loadMore false replaces the list and first clears
     * per-load state. Filters shared by every mode are set here, then buildQueries runs through
     * BaseFragment.FragmentTask.
     */
    fun loadStickerPacks(loadMore: Boolean = true) {
        this.cl_no_results.visibility = View.INVISIBLE

        if (loadMore) {
            if (resultList.isNotEmpty()) {
                showProgress()
            } else {
                showSpinner()
            }
        } else {
            showSpinner()
        }

        val query = searchText

        val isFtsQuery = query != null

        val isTagQuery = query != null && query.startsWith("#")

        val isRandomQuery = !isFtsQuery && chipGroup_tags.checkedChipId == chip_random.id

        val isForYouQuery = !isFtsQuery && chipGroup_tags.checkedChipId == chipForYou.id

        // Which sources are queried: links unless the mode is For You; stickers for word searches,
        // Random and For You. So Country, Latest, All and hashtag searches fetch only links, and
        // For You fetches only stickers.
        val isOtherQuery = !isForYouQuery

        val resultsWord = (isFtsQuery && !isTagQuery) || isRandomQuery || isForYouQuery

        val checkedChipId = chipGroup_tags.checkedChipId

        val childFriendly = mPrefs.getBoolean("child-friendly",
            SettingsActivity.isChildFriendlyByDefault)

        var minLevel = 0

        val sharedLinksQuery = ArrayList<Query>()
        val sharedStickerQuery = ArrayList<Query>()

        // A source that will not be queried is marked as having no more pages. Only queried
        // sources can then report more, and the held-back flush at the end of a load needs both
        // flags false.
        if (isForYouQuery) {
            moreLinks = false
        }
        if (!resultsWord) {
            moreStickers = false
        }

        sharedLinksQuery.add(firestore
            .collection("shared-links")
            .whereEqualTo("has-approved", true)
            .whereEqualTo("listed", true))

        sharedStickerQuery.add(firestore
            .collection("shared-stickers").whereEqualTo("listed", true))

        if (childFriendly) {
            for (i in sharedLinksQuery.indices) {
                sharedLinksQuery[i] = sharedLinksQuery[i].whereEqualTo("approved-child-friendly", true)
            }
            for (i in sharedStickerQuery.indices) {
                sharedStickerQuery[i] = sharedStickerQuery[i].whereEqualTo("child-friendly", true)
            }
        } else {
            // Outside child-friendly mode no server filter applies. Instead, the user's content
            // level decides which unapproved items may be held back and how far apart they are
            // inserted.
            minLevel = context?.let { ChildFriendlyPrefs.getContentLevel(it) } ?: 0
        }
        if (!loadMore) {
            tmpHiddenElements.clear()
            synchronized(documentsPreviouslyAdded) {
                documentsPreviouslyAdded.clear()
            }
            if (!childFriendly) {
                synchronized(notChildFriendlyList) {
                    notChildFriendlyList.clear()
                }
                notChildFriendlyCount = 0
            }
        }
        // Empty suggestions with confidence NONE; buildQueries builds real ones only for For You.
        val suggestions = ForYouTools.Suggestions(emptySet(), emptySet(), emptySet(),
            ForYouTools.Suggestions.Confidence.NONE)
        val level = minLevel
        BaseFragment.FragmentTask.create(this, false).execute(Runnable {
            buildQueries(isFtsQuery, sharedLinksQuery, sharedStickerQuery, checkedChipId,
                isForYouQuery, suggestions, isRandomQuery, isOtherQuery, resultsWord,
                isTagQuery, loadMore, childFriendly, level)
        })
    }

    /**
     * Narrows the base queries for the active mode, sets title, applies the page cursor and page
     * size, then runs each query. Every result goes to onQueryResult and every failure to
     * onQueryFailed, and both count down stillLoadingCount.
     */
    private fun buildQueries(
        isFtsQuery: Boolean,
        sharedLinksQuery: ArrayList<Query>,
        sharedStickerQuery: ArrayList<Query>, checkedChipId: Int,
        isForYouQuery: Boolean, initialSuggestions: ForYouTools.Suggestions,
        isRandomQuery: Boolean, isOtherQuery: Boolean, resultsWord: Boolean,
        isTagQuery: Boolean, loadMore: Boolean, childFriendly: Boolean, minLevel: Int) {
        var suggestions = initialSuggestions
        if (isFtsQuery) {
            val query = searchText
            if (query != null) {
                title = query
                if (isTagQuery) {
                    // The trims remove leading and trailing characters whose code is at or below
                    // '#' (control characters, space, '!', '"' and '#'), so "#cats " becomes
                    // "cats". A bare "#" leaves the links unfiltered.
                    val trimmed = query.trim { it <= '#' }.trim { it <= ' ' }
                    if (trimmed.isNotEmpty()) {
                        for (i in sharedLinksQuery.indices) {
                            sharedLinksQuery[i] = sharedLinksQuery[i].whereArrayContains("custom-tags", trimmed)
                        }
                    }
                } else {
                    // Word search: every query gets one array-contains-any filter on
                    // "approved-tags" with up to ten distinct tokens. A fresh load also adds one
                    // extra link query and one extra sticker query for the joined phrase.
                    val queryWords = wordPattern.split(normalizeText(query)).toSet()
                    val tags = buildSearchTokens(queryWords)
                    val orderedTags = tags.first
                    val contiguousWords = tags.second
                    if (orderedTags.isNotEmpty()) {
                        var compoundLinkQuery: Query? = null
                        var compoundStickerQuery: Query? = null
                        // With several words, joined forms are appended, so "happy birthday" adds
                        // "happy_birthday" and "happybirthday". The compound queries are built
                        // from index 0 before its token filter is added, so they match the joined
                        // tag alone; two-word queries also try the reversed order,
                        // "birthday_happy".
                        if (contiguousWords.size > 1) {
                            orderedTags.add(joinWords(contiguousWords, '_'))
                            orderedTags.add(joinWords(contiguousWords))
                            if (!loadMore) {
                                val compoundTags = ArrayList<String>()
                                compoundTags.add(joinWords(contiguousWords, '_'))
                                if (contiguousWords.size == 2) {
                                    compoundTags.add(joinWords(contiguousWords.reversed(), '_'))
                                }
                                compoundLinkQuery = sharedLinksQuery[0].whereArrayContainsAny("approved-tags",
                                    compoundTags.distinct().take(10))
                                compoundStickerQuery = sharedStickerQuery[0].whereArrayContainsAny("approved-tags",
                                    compoundTags.distinct().take(10))
                            }
                        }
                        for (i in sharedLinksQuery.indices) {
                            sharedLinksQuery[i] = sharedLinksQuery[i].whereArrayContainsAny("approved-tags",
                                orderedTags.distinct().take(10))
                        }
                        for (i in sharedStickerQuery.indices) {
                            sharedStickerQuery[i] = sharedStickerQuery[i].whereArrayContainsAny("approved-tags",
                                orderedTags.distinct().take(10))
                        }
                        if (compoundLinkQuery != null) {
                            sharedLinksQuery.add(compoundLinkQuery)
                        }
                        if (compoundStickerQuery != null) {
                            sharedStickerQuery.add(compoundStickerQuery)
                        }
                    }
                }
            }

            // Ordering is applied after the compound queries are added, so they are ranked too.
            for (i in sharedLinksQuery.indices) {
                sharedLinksQuery[i] = sharedLinksQuery[i].orderBy("rank", Query.Direction.DESCENDING)
            }

            for (i in sharedStickerQuery.indices) {
                sharedStickerQuery[i] = sharedStickerQuery[i].orderBy("rank-downloads",
                    Query.Direction.DESCENDING)
            }
        } else {
            // Country, Latest and All fetch only links, so only the link queries change.
            if (checkedChipId == chipCountry.id) {
                title = chipCountry.text.toString()
                for (i in sharedLinksQuery.indices) {
                    sharedLinksQuery[i] = sharedLinksQuery[i].whereArrayContains("approved-tags", currCountryCode)
                        .orderBy("rank", Query.Direction.DESCENDING)
                }
            } else if (checkedChipId == chip_latest.id) {
                title = chip_latest.text.toString()
                for (i in sharedLinksQuery.indices) {
                    sharedLinksQuery[i] = sharedLinksQuery[i]
                        .whereIn("quality", listOf(
                            FirestoreSharedLink.Quality.HIGH,
                            FirestoreSharedLink.Quality.NORMAL
                        ))
                        .orderBy("create-timestamp", Query.Direction.DESCENDING)
                }
            } else if (isForYouQuery) {
                // For You: keyword suggestions become tag tokens, shuffled so that a different
                // subset of tags fits into the query limits each time.
                title = chipForYou.text.toString()
                val context = context
                if (context != null) {
                    suggestions = ForYouTools.buildKeywordSuggestions(context, 10)
                }
                val keywordTags = ArrayList<String>()
                for (keyword in suggestions.getKeywords()) {
                    val tokens = buildSearchTokens(
                        wordPattern.split(normalizeText(keyword)).toSet())
                    val tags = tokens.first
                    val contiguousWords = tokens.second
                    if (tags.isNotEmpty()) {
                        if (contiguousWords.size > 1) {
                            tags.add(joinWords(contiguousWords, '_'))
                            tags.add(joinWords(contiguousWords))
                        }
                        keywordTags.addAll(tags)
                    }
                }
                keywordTags.shuffle()
                val distinctTags = keywordTags.distinct()
                // The base query is kept before the shared-link-id filter, so the extra queries
                // below are not tied to the suggested links.
                val baseStickerQuery = sharedStickerQuery[0]
                if (suggestions.getSharedLinkIds().isNotEmpty()) {
                    // The first sticker query is limited to up to ten suggested shared link ids
                    // when there are any.
                    sharedStickerQuery[0] = baseStickerQuery.whereIn("shared-link-id",
                        suggestions.getSharedLinkIds().take(10))
                }
                // Fewer rank-based queries the more the user's interests are known
                val rankQueries = when (suggestions.getConfidence()) {
                    ForYouTools.Suggestions.Confidence.NONE -> 3
                    ForYouTools.Suggestions.Confidence.LOW -> 2
                    ForYouTools.Suggestions.Confidence.MEDIUM,
                    ForYouTools.Suggestions.Confidence.HIGH -> 1
                }
                // Query i keeps stickers whose rank-downloads is at least a random value in [0, i
                // + 1), so later queries reach higher ranks on average.
                for (i in 0 until rankQueries) {
                    var minRank = 0.0
                    runBlocking {
                        minRank = RANDOM.nextDouble() * (i + 1)
                    }
                    sharedStickerQuery.add(baseStickerQuery.whereGreaterThanOrEqualTo("rank-downloads", minRank))
                }
                for (from in 0 until distinctTags.size step 10) {
                    val chunk = distinctTags.subList(from, min(from + 10, distinctTags.size))
                    // Tag chunks are capped so that rank and tag queries together stay at about
                    // the same count. NONE (3 rank queries) allows no tag chunk, LOW (2) allows
                    // one chunk of ten tags, and MEDIUM and HIGH (1) allow two chunks.
                    if (from >= (3 - rankQueries) * 10) {
                        break
                    }
                    sharedStickerQuery.add(baseStickerQuery.whereArrayContainsAny("approved-tags", chunk))
                }
                // Every sticker query starts at a random cut on the "random" field, on either
                // side, and sorts ascending, so each load samples a different slice.
                for (i in sharedStickerQuery.indices) {
                    sharedStickerQuery[i] = if (RANDOM.nextBoolean()) {
                        sharedStickerQuery[i].whereGreaterThanOrEqualTo("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                    } else {
                        sharedStickerQuery[i].whereLessThan("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                    }
                }
            } else if (isRandomQuery) {
                title = chip_random.text.toString()
                // Random links: one quality, HIGH or NORMAL, is chosen per query, then a random
                // cut on "random". The descending order on the lower side returns the documents
                // just below the cut.
                for (i in sharedLinksQuery.indices) {
                    sharedLinksQuery[i] = sharedLinksQuery[i].whereEqualTo("quality",
                        if (RANDOM.nextBoolean()) {
                            FirestoreSharedLink.Quality.NORMAL
                        } else {
                            FirestoreSharedLink.Quality.HIGH
                        })
                    sharedLinksQuery[i] = if (RANDOM.nextBoolean()) {
                        sharedLinksQuery[i].whereGreaterThanOrEqualTo("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                    } else {
                        sharedLinksQuery[i].whereLessThan("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.DESCENDING)
                    }
                }
                for (i in sharedStickerQuery.indices) {
                    // Random stickers need a rank-downloads of at least 1.0.
                    sharedStickerQuery[i] = sharedStickerQuery[i].whereGreaterThanOrEqualTo("rank-downloads", 1.0)
                    sharedStickerQuery[i] = if (RANDOM.nextBoolean()) {
                        sharedStickerQuery[i].whereGreaterThanOrEqualTo("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                    } else {
                        sharedStickerQuery[i].whereLessThan("random", RANDOM.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                    }
                }
            } else {
                title = chipAll.text.toString()
                for (i in sharedLinksQuery.indices) {
                    sharedLinksQuery[i] = sharedLinksQuery[i].orderBy("rank", Query.Direction.DESCENDING)
                }
            }
        }

        // Only the first query of each list pages with startAfter, and Random and For You never
        // do, because they draw new random bounds on every call instead.
        val lastLink = lastLinkSnapshot
        if (lastLink != null) {
            if (!isRandomQuery && !isForYouQuery) {
                sharedLinksQuery[0] = sharedLinksQuery[0].startAfter(lastLink)
            }
        }

        val lastSticker = lastStickerSnapshot
        if (lastSticker != null) {
            if (!isRandomQuery && !isForYouQuery) {
                sharedStickerQuery[0] = sharedStickerQuery[0].startAfter(lastSticker)
            }
        }

        // Each query returns at most 20 documents.
        for (i in sharedLinksQuery.indices) {
            sharedLinksQuery[i] = sharedLinksQuery[i].limit(SHARED_LINKS_PAGE_SIZE)
        }
        for (i in sharedStickerQuery.indices) {
            sharedStickerQuery[i] = sharedStickerQuery[i].limit(SHARED_STICKERS_PAGE_SIZE)
        }

        // Makes sure the blocked ids are in memory before results are filtered, in case onAttach's
        // task has not run yet.
        if (!loaded) {
            context?.let { loadBlockedLinks(it) }
        }

        // One count per query actually fired; the callback that brings it to zero finishes the
        // load. A fresh multi-word search, for example, fires two link and two sticker queries and
        // counts 4.
        val stillLoadingCount = AtomicInteger(
            (if (isOtherQuery) sharedLinksQuery.size else 0) +
                    (if (resultsWord) sharedStickerQuery.size else 0)
        )

        val queries = if (isOtherQuery && resultsWord) {
            listOf(sharedLinksQuery, sharedStickerQuery)
        } else if (isOtherQuery) {
            listOf(sharedLinksQuery)
        } else {
            listOf(sharedStickerQuery)
        }

        // Set by any failed query. The load then ends with an error toast and publishes nothing.
        val failed = AtomicBoolean(false)
        // Set when any query returned documents, even ones dropped as already seen.
        val hasDocuments = AtomicBoolean(false)

        // Documents gathered from the whole batch in arrival order, shared by all callbacks.
        val queryResultDocs = ArrayList<DocumentSnapshot>()

        for (queryList in queries) {
            for ((i, q) in queryList.withIndex()) {
                // Callbacks run as each query completes, in any order.
                q.get()
                    .addOnFailureListener { e ->
                        onQueryFailed(failed, i, stillLoadingCount, e)
                    }
                    .addOnSuccessListener { snapshot ->
                        onQueryResult(queryResultDocs, i, queryList, sharedLinksQuery,
                            isRandomQuery, isForYouQuery, stillLoadingCount, failed, hasDocuments,
                            checkedChipId, childFriendly, loadMore, isFtsQuery, isTagQuery,
                            minLevel, suggestions, snapshot)
                    }
            }
        }
    }

    /**
     * Failures count down too, so the batch still completes. If this was the last outstanding
     * query, it reports the error itself.
     */
    private fun onQueryFailed(failed: AtomicBoolean, index: Int,
                              stillLoadingCount: AtomicInteger, e: Exception) {
        failed.set(true)
        Log.e(TAG, "Error in query $index. ${e.message ?: ""}")
        if (stillLoadingCount.decrementAndGet() == 0) {
            val context = context
            if (context != null) {
                Toast.makeText(context, R.string.error_getting_sticker_pack,
                    Toast.LENGTH_SHORT).show()
            }
            hideProgress()
        }
    }

    /**
     * Called once for each successful query. Each call merges new documents and updates the paging
     * flags; only the last call of the batch goes on to build rows, interleave ads and publish
     * into resultList.
     */
    private fun onQueryResult(
        queryResultDocs: MutableList<DocumentSnapshot>, index: Int,
        queryList: List<Query>, sharedLinksQuery: List<Query>,
        isRandomQuery: Boolean, isForYouQuery: Boolean,
        stillLoadingCount: AtomicInteger, failed: AtomicBoolean, hasDocuments: AtomicBoolean,
        checkedChipId: Int, childFriendly: Boolean, loadMore: Boolean,
        isFtsQuery: Boolean, isTagQuery: Boolean, minLevel: Int,
        suggestions: ForYouTools.Suggestions, snapshot: QuerySnapshot) {
        var snapshots: List<DocumentSnapshot> = queryResultDocs
        if (!snapshot.isEmpty) {
            hasDocuments.set(true)
            synchronized(queryResultDocs) {
                val toAdd = ArrayList<DocumentSnapshot>()
                for (doc in snapshot.documents) {
                    // A document is taken only when no earlier query in this batch returned the
                    // same id and no earlier page since the last fresh load did. Its id is
                    // recorded either way.
                    if (queryResultDocs.none { it.id == doc.id }) {
                        synchronized(documentsPreviouslyAdded) {
                            if (!documentsPreviouslyAdded.contains(doc.id)) {
                                toAdd.add(doc)
                            }
                        }
                    }
                    synchronized(documentsPreviouslyAdded) {
                        documentsPreviouslyAdded.add(doc.id)
                    }
                }
                queryResultDocs.addAll(toAdd)
            }
        }
        val firstQuery = index == 0
        val kind = if (queryList == sharedLinksQuery) DocKind.SHARED_LINK else DocKind.SHARED_STICKER
        when (kind) {
            DocKind.SHARED_LINK -> {
                // An empty first query ends paging for its source unless the answer came from the
                // local cache. For links, Random keeps the flag true; for stickers, Random and For
                // You do. Any non-empty first query moves the cursor to its last document.
                if (snapshot.isEmpty && !isRandomQuery) {
                    if (firstQuery) {
                        moreLinks = snapshot.metadata.isFromCache
                    }
                } else {
                    moreLinks = true
                    if (firstQuery && !snapshot.isEmpty) {
                        lastLinkSnapshot = snapshot.documents[snapshot.size() - 1]
                    }
                }
            }
            DocKind.SHARED_STICKER -> {
                if (snapshot.isEmpty && !isRandomQuery && !isForYouQuery) {
                    if (firstQuery) {
                        moreStickers = snapshot.metadata.isFromCache
                    }
                } else {
                    moreStickers = true
                    if (firstQuery && !snapshot.isEmpty) {
                        lastStickerSnapshot = snapshot.documents[snapshot.size() - 1]
                    }
                }
            }
        }

        // Only the final callback of the batch continues past here.
        if (stillLoadingCount.decrementAndGet() != 0) {
            return
        }
        if (failed.get()) {
            val context = context
            if (context != null) {
                Toast.makeText(context, R.string.error_getting_sticker_pack,
                    Toast.LENGTH_SHORT).show()
            }
            hideProgress()
            return
        }
        // The user switched category while the queries ran, so these results are dropped and the
        // newer load updates the view.
        if (checkedChipId != chipGroup_tags.checkedChipId) {
            return
        }
        val activity = activity
        if (activity != null) {
            var adCount = 0
            var firstAdIndex = 0
            var lastAdIndex = 0
            val result = ArrayList<Any>()
            // Positions are absolute in resultList: appended rows start after the current list,
            // and a fresh load starts at 0.
            val offset = if (loadMore) {
                resultList.size
            } else {
                0
            }
            // Inserts an ad every 12 items when ads are shown in the list
            val adListItem = Runnable {
                // Places a banner before the next row whenever that row's absolute position is a
                // multiple of 12, so banners sit at 0, 12, 24 and so on. firstAdIndex and
                // lastAdIndex record the first and last banner positions of this batch for
                // loadAdsInRange.
                if (allStickerPacksListAdapter.getAdsEnabled() &&
                    ((result.size + offset) % 12 == 0)) {
                    // resultList still holds the previous rows at this point, so a full banner is
                    // chosen only when nothing is on screen. Otherwise the inner draw gives 2 or 3
                    // and the outer draw 0..1 or 0..2, which selects full, adaptive or rectangle
                    // sizes.
                    val type = if (resultList.isEmpty()) {
                        0
                    } else {
                        RANDOM.nextInt(RANDOM.nextInt(2) + 2)
                    }
                    val bannerSize = when (type) {
                        0 -> AdMediatorManager.BannerSize.FULL_BANNER
                        1 -> AdMediatorManager.BannerSize.ADAPTIVE_BANNER
                        2 -> AdMediatorManager.BannerSize.RECTANGLE
                        3 -> AdMediatorManager.BannerSize.BANNER
                        else -> AdMediatorManager.BannerSize.FULL_BANNER
                    }
                    val blockId = when (manager.network) {
                        AdMediatorManager.AdNetwork.APPLOVIN ->
                            if (bannerSize == AdMediatorManager.BannerSize.RECTANGLE)
                                "YOUR_APPLOVIN_RECTANGLE_AD_UNIT_ID"
                            else
                                "YOUR_APPLOVIN_BANNER_AD_UNIT_ID"
                        AdMediatorManager.AdNetwork.ADMOB -> "ca-app-pub-0000000000000000/0000000000"
                    }
                    result.add(manager.createBanner(blockId, bannerSize, activity))
                    adCount++
                    lastAdIndex = result.size + offset - 1
                    if (adCount == 1) {
                        firstAdIndex = lastAdIndex
                    }
                }
            }
            // Nothing new arrived in this batch.
            if (queryResultDocs.isEmpty()) {
                // Random and For You draw new random bounds on every call, so an empty batch is
                // retried with fresh queries for as long as networkCallback reports a network. A
                // batch of documents that were all seen before is not retried.
                if (isRandomQuery || isForYouQuery) {
                    if (!hasDocuments.get() && networkCallback.available) {
                        loadStickerPacks(loadMore)
                        return
                    }
                }

                // Once neither source has more pages, every held-back item is appended, each
                // preceded by the ad check, and the spacing anchor is reset.
                if (!moreLinks && !moreStickers && !childFriendly) {
                    if (notChildFriendlyList.isNotEmpty()) {
                        synchronized(notChildFriendlyList) {
                            for (sharedLink in notChildFriendlyList) {
                                adListItem.run()
                                result.add(sharedLink)
                            }
                            notChildFriendlyList.clear()
                            notChildFriendlyCount = 0
                        }
                    }
                }
            } else {
                // Word searches are re-ranked by compareByRelevance across links and stickers
                // together; hashtag results keep their arrival order.
                if (isFtsQuery) {
                    val text = searchText
                    if (text != null) {
                        snapshots = if (!isTagQuery) {
                            queryResultDocs.sortedWith { c1, c2 ->
                                compareByRelevance(c1, c2, text)
                            }
                        } else {
                            snapshots
                        }
                    }
                }
                // Both pairing cursors start fresh for each batch, so pairing never spans two
                // pages.
                var heldBackPair: SharedListAdapter.StickerPair? = null
                var visiblePair: SharedListAdapter.StickerPair? = null
                for (document in snapshots) {
                    val type = if (document.reference.parent.id == "shared-links") {
                        DocKind.SHARED_LINK
                    } else {
                        DocKind.SHARED_STICKER
                    }
                    when (type) {
                        DocKind.SHARED_LINK -> {
                            val sharedLink =
                                document.toObject(FirestoreSharedLink::class.java)

                            if (sharedLink != null) {
                                sharedLink.withId(document.id)
                                    .withDocumentReference(document.reference)
                                // Blocked links are dropped. In child-friendly mode the server
                                // filter has already applied, so every remaining link is shown.
                                val add = if (blockedSharedLinks.contains(
                                        sharedLink.firebaseId)) {
                                    false
                                } else if (!childFriendly) {
                                    // A link that isn't approved as child friendly and whose uid
                                    // doesn't equal mAuth.currentUser?.uid is kept out of its own spot.
                                    // If minLevel reaches its minContentLevel, it is held in
                                    // notChildFriendlyList for later.
                                    val visible = if (sharedLink.approvedChildFriendly ||
                                        sharedLink.uid == mAuth.currentUser?.uid) {
                                        true
                                    } else {
                                        if (minLevel >= sharedLink.minContentLevel) {
                                            synchronized(notChildFriendlyList) {
                                                notChildFriendlyList.add(sharedLink)
                                            }
                                        }
                                        false
                                    }
                                    // A held-back item goes in only once the list has reached
                                    // the level's start (getMaxItemsForLevel) and at least its
                                    // interval (getMinItemsForLevel, never above the start)
                                    // entries have passed since the previous insertion. With a
                                    // start of 10 and an interval of 5, the first one enters at
                                    // position 10 at the earliest and the next at 15.
                                    if (notChildFriendlyList.isNotEmpty() &&
                                        result.size + offset >=
                                        ChildFriendlyPrefs.getMaxItemsForLevel(minLevel,
                                            isFtsQuery) &&
                                        (result.size + offset - notChildFriendlyCount) >=
                                        ChildFriendlyPrefs.getMinItemsForLevel(minLevel,
                                            isFtsQuery)) {
                                        adListItem.run()
                                        synchronized(notChildFriendlyList) {
                                            result.add(
                                                notChildFriendlyList.removeAt(
                                                    notChildFriendlyList.lastIndex
                                                ))
                                        }
                                        // Marks the position just after this insertion, so the
                                        // next held-back item waits its interval from here.
                                        notChildFriendlyCount = result.size + offset
                                    }
                                    visible
                                } else {
                                    true
                                }
                                if (add) {
                                    adListItem.run()
                                    result.add(sharedLink)
                                }
                                val links = HashMap<Int, Uri>()
                                for (slot in sharedLink.stickersThumbnailUrls.indices) {
                                    links[slot] = Uri.parse(sharedLink.stickersThumbnailUrls[slot])
                                }
                                // Thumbnails are stored for every decoded link, shown or not,
                                // keyed by the document's id.
                                thumbnails[document.id] = links
                            }
                        }
                        DocKind.SHARED_STICKER -> {
                            val sharedSticker =
                                document.toObject(FirestoreSharedSticker::class.java)
                            if (sharedSticker != null) {
                                sharedSticker.withId(document.id)
                                    .withDocumentReference(document.reference)
                                // Stickers are dropped when their shared link is blocked, when For
                                // You suggestions list them to be ignored, or when they have no
                                // file URL.
                                val add = if (blockedSharedLinks.contains(
                                        sharedSticker.sharedLinkId) ||
                                    (isForYouQuery &&
                                            suggestions.getSharedStickersIdToIgnore().contains(
                                                sharedSticker.firebaseId))) {
                                    false
                                } else if (sharedSticker.fileUrl.isNullOrEmpty()) {
                                    false
                                } else if (!childFriendly) {
                                    val visible = if (sharedSticker.childFriendly) {
                                        true
                                    } else {
                                        if (minLevel >= sharedSticker.minContentLevel) {
                                            synchronized(notChildFriendlyList) {
                                                // Held-back stickers are grouped two per
                                                // StickerPair, and heldBackPair is the pair still
                                                // waiting for its second sticker. Only the first
                                                // sticker adds the pair to notChildFriendlyList; the
                                                // second fills the same object wherever it now sits.
                                                val pending = heldBackPair
                                                if (pending == null) {
                                                    val pair = SharedListAdapter.StickerPair()
                                                    pair.firstSticker = sharedSticker
                                                    heldBackPair = pair
                                                    notChildFriendlyList.add(pair)
                                                } else {
                                                    pending.secondSticker = sharedSticker
                                                    heldBackPair = null
                                                }
                                            }
                                        }
                                        false
                                    }

                                    if (notChildFriendlyList.isNotEmpty() &&
                                        result.size + offset >=
                                        ChildFriendlyPrefs.getMaxItemsForLevel(minLevel,
                                            isFtsQuery) &&
                                        (result.size + offset - notChildFriendlyCount) >=
                                        ChildFriendlyPrefs.getMinItemsForLevel(minLevel,
                                            isFtsQuery)) {
                                        adListItem.run()
                                        synchronized(notChildFriendlyList) {
                                            result.add(notChildFriendlyList.
                                            removeAt(notChildFriendlyList.lastIndex))
                                        }
                                        notChildFriendlyCount = result.size + offset
                                    }
                                    visible
                                } else {
                                    true
                                }

                                if (add) {
                                    adListItem.run()
                                    // Visible stickers are shown two per row, and visiblePair
                                    // is the open row. An odd sticker at the end leaves a pair
                                    // with only firstSticker set.
                                    val pending = visiblePair
                                    if (pending == null) {
                                        val pair = SharedListAdapter.StickerPair()
                                        pair.firstSticker = sharedSticker
                                        visiblePair = pair
                                        result.add(pair)
                                    } else {
                                        pending.secondSticker = sharedSticker
                                        visiblePair = null
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Publishing happens under the lock that sharedLinkBlocked and the ad loops also take.
            synchronized(resultList) {
                if (!loadMore) {
                    // A fresh load replaces the rows and jumps to the top.
                    resultList.clear()
                    packRecyclerView.scrollToPosition(0)
                }
                resultList.addAll(result)
                if (adCount > 0) {
                    // Banners load only once they are in resultList, because loadAdsInRange reads
                    // them from there by position.
                    loadAdsInRange(firstAdIndex, lastAdIndex)
                }
                if (loadMore) {
                    allStickerPacksListAdapter
                        .notifyItemRangeInserted(offset, result.size)
                    // Once 100 rows are held, the head is trimmed to bound the list. The cut lands
                    // on the last banner among the first 20 rows. With banners at 0 and 12, the
                    // first 12 rows go, the banner at 12 moves to 0, and later banners stay on
                    // multiples of 12, keeping the grid that adListItem relies on. With no banner
                    // in that range, 20 rows go.
                    if (resultList.size >= 100) {
                        // Drop the leading items up to the last ad among the first 20
                        val head = ArrayList<Any>()
                        var cut = 20
                        for ((i, e) in resultList.subList(0, 20).withIndex()) {
                            if (e is AdMediatorManager.AdBanner) {
                                cut = i
                            }
                            head.add(e)
                        }
                        val removed = head.subList(0, cut).toSet()
                        val listSize = removed.size
                        resultList.removeAll(removed)
                        // The held-back spacing anchor moves down with the rows, never below 0.
                        notChildFriendlyCount = max(notChildFriendlyCount - listSize, 0)
                        allStickerPacksListAdapter.notifyItemRangeRemoved(0, listSize)
                        endlessScrollEventListener.reset()
                    }
                } else {
                    allStickerPacksListAdapter.notifyDataSetChanged()
                    // A new list over the same visible rows makes RecyclerView report no scroll, so
                    // the paging listener is asked once the list is laid out (a short list pages on).
                    packRecyclerView.post { endlessScrollEventListener.onScrolled(packRecyclerView, 0, 0) }
                }
            }
        }
        hideProgress()

        // An empty list with items still held back loads another page, so a later batch can flush
        // them once both sources run out. This does not apply to Random and For You, which retry
        // empty batches on their own, or to child-friendly mode, where nothing is held back.
        if (resultList.isEmpty()) {
            if (!isRandomQuery && !isForYouQuery && !childFriendly) {
                if (notChildFriendlyList.isNotEmpty()) {
                    loadStickerPacks(true)
                    return
                }
            }
            this.cl_no_results.visibility = View.VISIBLE
        }
    }

    /**
     * Hides both the bottom progress bar and the spinner.
     */
    override fun hideProgress() {
        progressBar.visibility = View.GONE
        hideSpinner()
    }

    override fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    /**
     * Long toast with the generic error text followed by the exception message.
     */
    private fun showSearchError(e: Exception) {
        Toast.makeText(application.applicationContext,
            application.applicationContext.getString(
                R.string.error_try_again_later) + ":\n" + e.message, Toast.LENGTH_LONG).show()
    }

    /**
     * Fetches one document by id from the collection that matches type; handleSharedDocument then
     * shows its popup or the expired-link toast.
     */
    fun loadSharedDocument(id: String, type: SharedKind) {
        val collection = when (type) {
            SharedKind.SHARED_LINK -> "shared-links"
            SharedKind.SHARED_STICKER -> "shared-stickers"
        }
        FirebaseFirestore.getInstance().collection(collection).document(id).get()
            .addOnFailureListener { e -> showSearchError(e) }
            .addOnSuccessListener { snapshot -> handleSharedDocument(type, snapshot) }
    }

    /**
     * Resumes the top banner and reloads it when its last successful load is more than 180,000 ms
     * (three minutes) old. In-list banners are resumed when in-list ads are in use.
     */
    fun resumeAds() {
        if (this::adView.isInitialized) {
            adView.resume()
            val lastRefresh = lastAdRefreshTime
            if (lastRefresh != null &&
                System.currentTimeMillis() - lastRefresh > 180000L) {
                refreshAds()
            }
        }
        if (Subscription.getCurrent().isLimited() && !adsAtTop) {
            synchronized(resultList) {
                for (item in resultList) {
                    if (item is AdMediatorManager.AdBanner) {
                        item.resume()
                    }
                }
            }
        }
    }

    /**
     * Pauses the top banner and, in in-list mode, every banner row; onPause calls this before
     * recording lastPausedTime.
     */
    fun pauseAds() {
        if (this::adView.isInitialized) {
            adView.pause()
        }
        if (Subscription.getCurrent().isLimited() && !adsAtTop) {
            synchronized(resultList) {
                for (item in resultList) {
                    if (item is AdMediatorManager.AdBanner) {
                        item.pause()
                    }
                }
            }
        }
    }

    /**
     * Applies the ad layout. With ads at the top, the container is shown and the banner is loaded,
     * or hidden on an unlimited subscription; otherwise the container is hidden. If the adapter's
     * ad mode no longer matches, it switches and reloads from the first page so banners are added
     * or removed.
     */
    fun refreshAds() {
        if (adsAtTop) {
            adViewContainer.visibility = View.VISIBLE
            if (this::adView.isInitialized) {
                if (Subscription.getCurrent().isLimited()) {
                    manager.dispatch { loadTopAd() }
                } else {
                    activity?.runOnUiThread {
                        adView.view.visibility = View.GONE
                    }
                }
            }
        } else {
            adViewContainer.visibility = View.GONE
        }

        val showAdPlaceholder = Subscription.getCurrent().isLimited() && !adsAtTop
        if (showAdPlaceholder != allStickerPacksListAdapter.getAdsEnabled()) {
            allStickerPacksListAdapter.setAdsEnabled(showAdPlaceholder)
            resetSearchResults()
        }
    }

    /**
     * The request provider is read on the calling thread; sizing, showing and loading the banner
     * then run on the UI thread, and a successful load stamps lastAdRefreshTime.
     */
    private fun loadTopAd() {
        val request = manager.requestProvider
        activity?.runOnUiThread {
            adView.view.layoutParams.height = manager.getHeight(adView.type)
            adView.view.requestLayout()
            adView.view.visibility = View.VISIBLE
            adView.load(request, object : AdMediatorManager.AdBanner.AdBannerListener {
                override fun onLoaded(banner: AdMediatorManager.AdBanner) {
                    lastAdRefreshTime = System.currentTimeMillis()
                }

                override fun onLoadFailed(error: AdMediatorManager.AdErrorInfo) {}
            })
        }
    }

    /**
     * Destroys the top banner and, in in-list mode, every banner row.
     */
    fun destroyAds() {
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        if (Subscription.getCurrent().isLimited() && !adsAtTop) {
            synchronized(resultList) {
                for (item in resultList) {
                    if (item is AdMediatorManager.AdBanner) {
                        item.destroy()
                    }
                }
            }
        }
    }

    /**
     * Without a view yet, the query is only stored, and onViewCreated's first load reads it. With
     * a view, the list reloads and StickerTools.recordSearch is called with the query.
     */
    fun setSearchQuery(query: String) {
        searchText = query
        if (viewLifecycleOwnerLiveData.value != null) {
            resetSearchResults()
            val context = context
            if (context != null) {
                StickerTools.recordSearch(context, query, Toast.LENGTH_LONG)
            }
        }
    }

    fun addPendingTask(task: Runnable) {
        synchronized(pendingTasks) {
            pendingTasks.add(task)
        }
    }

    companion object {
        private const val TAG = "CommunityPackListFrag"
        private const val SEARCH_TEXT_PARAM = "arg-curr-search"
        private const val CATEGORY_PARAM = "arg-curr-category"
        private const val OVERRIDE_BACK_CALLBACK = "override-back-callback"
        /**
         * One hour in milliseconds.
         */
        private const val REFRESH_PERIOD = 3600000L
        private const val SHARED_LINKS_PAGE_SIZE = 20L
        private const val SHARED_STICKERS_PAGE_SIZE = 20L
        /**
         * Category ids, saved in the instance state bundle.
         */
        private const val CATEGORY_ALL = 0
        private const val CATEGORY_COUNTRY = 1
        private const val CATEGORY_RANDOM = 2
        private const val CATEGORY_RECENT = 3
        private const val FOR_YOU = 4

        /**
         * Shared source for every random choice: query bounds, quality and banner size.
         */
        private val RANDOM = Random()
        /**
         * Splits on runs of whitespace, '.', ':' or ','. A leading separator yields an empty first
         * token, which buildSearchTokens pads to "___" and then filters out.
         */
        val wordPattern: Pattern = Pattern.compile("(\\s|\\.|\\:|\\,)+")
        /**
         * Dialogs opened by any instance; onDestroy dismisses and clears them.
         */
        private val activeDialogs = ArrayList<Dismissable>()
        /**
         * Short common words that buildSearchTokens leaves out of tag queries; a word whose first
         * apostrophe part is one of them yields no compound token.
         */
        private val STOP_WORDS = hashSetOf("and", "the", "not", "for", "her",
                                             "his",
            "our", "aren", "she", "www", "you",

            "los", "las", "con", "del", "por", "que", "mis", "una", "mis", "dos",
            "das", "aos", "com", "lhe", "meu", "meus", "nas", "não", "uma",

            "или", "ими", "мои", "мой", "моя", "моё", "наш", "нее", "ней",
            "нем",
            "нет", "нею", "неё",
            "них", "оба", "она", "они", "оно", "при")

        /**
         * Caps for the preview sizes, computed once from the app context: half the shorter screen
         * side, up to 300 dp wide, and five previews with four gaps across the shorter side, up to
         * 100 dp high. On a 1080 × 2340 px screen with 8 px padding, the height is (1080 − 32) / 5
         * = 209 px before the dp cap.
         */
        private val MAX_PREVIEW_WIDTH: Int
        private val MAX_PREVIEW_HEIGHT: Int
        init {
            val context =  MyApplication.getInstance().applicationContext
            MAX_PREVIEW_WIDTH = min(min(
                context.resources.displayMetrics.widthPixels,
                context.resources.displayMetrics.heightPixels) / 2,
                DensityUtil.dpToPx(300))

            MAX_PREVIEW_HEIGHT = min((min(context.resources.displayMetrics.widthPixels,
                context.resources.displayMetrics.heightPixels) -
                    (4 * context.resources.getDimensionPixelSize(
                        R.dimen.popup_pack_list_item_preview_image_padding))) / 5, DensityUtil.dpToPx(100))}

        /**
         * Joins words with the separator without exceeding 20 characters. The first word is cut to
         * 20, and later words are added until one no longer fits, which stops the join. ["happy",
         * "birthday", "cake"] with '_' gives "happy_birthday_cake" (19 characters), and without a
         * separator "happybirthdaycake". An empty list gives "".
         */
        fun joinWords(words: List<String>, separator: Char? = null): String {
            if (words.isEmpty()) {
                return ""
            }
            val sep = separator?.toString() ?: ""
            var result = words.first().take(20)
            for (term in words.drop(1)) {
                if (result.length + sep.length + term.length > 20) {
                    break
                }
                result += sep + term
            }
            return result
        }

        /**
         * NFKD splits accented letters into a base letter plus combining marks, the marks are
         * deleted, and the result is lowercased in the default locale, so "Café" becomes "cafe".
         */
        fun normalizeText(query: String): String {
            val tmp = Normalizer.normalize(query, Normalizer.Form.NFKD)
            val pattern = "\\p{InCombiningDiacriticalMarks}+".toRegex()
            return pattern.replace(tmp, "").lowercase(Locale.getDefault())
        }

        /**
         * Turns normalized words into Firestore tag tokens and returns them together with the
         * phrase words. Words of two letters or fewer are padded with '_' to three ("ok" becomes
         * "ok_"), and longer ones are cut to 20. An apostrophe splits a word: "don't" yields the
         * tag "don", the compounds "dont" and "don_t", and the phrase word "don_t". Stop words and
         * three-character tokens containing '_' are then removed; if that removes everything, the
         * unfiltered list is returned so the query still has values.
         */
        fun buildSearchTokens(normalizedWords: Set<String>):
                Pair<ArrayList<String>, List<String>> {
            val contiguousWordsList = ArrayList<String>()
            val compoundWords = ArrayList<String>()
            val suggestTags = ArrayList<String>()

            for (norm in normalizedWords) {
                var contiguousWords = norm
                var suggestTag = norm
                val nParts = norm.split("'")
                if (nParts.size > 1) {
                    contiguousWords = nParts.filter { l -> !l.isBlank() }.joinToString("_")
                    val first = nParts.first()
                    if (first.length > 1) {
                        suggestTag = first
                    }

                    if (first.length > 2 && !STOP_WORDS.contains(first)) {
                        val compound = nParts.joinToString("")
                        if (compound.length > 2) {
                            compoundWords.add(compound)
                        }
                        val compoundCaps = nParts.joinToString("_")
                        if (compoundCaps.length > 2) {
                            compoundWords.add(compoundCaps)
                        }
                    }
                }
                if (!contiguousWords.isBlank()) {
                    contiguousWordsList.add(contiguousWords)
                }
                suggestTags.add(if (suggestTag.length > 2) {
                    suggestTag.take(20)
                } else {
                    suggestTag.padEnd(3, '_')
                })
            }
            val tagsList = ArrayList<String>(suggestTags)
            tagsList.addAll(compoundWords)

            val orderedTags = ArrayList<String>().apply {
                tagsList.forEach { tag ->
                    if (!STOP_WORDS.contains(tag) && !(tag.contains("_") && tag.length == 3)) {
                        add(tag)
                    }
                }
            }

            return Pair(if (orderedTags.isNotEmpty()) orderedTags else tagsList,
                contiguousWordsList)
        }
    }
}
