/*
 * Shows a full-screen popup with a toolbar search field, a two-tab pager (pack list at position 0,
 * community search at position 1) and a banner ad area. Each query is trimmed and sent to the
 * fragment behind the current page. If a matching fragment is added and visible it gets the query
 * at once; otherwise a one-shot attach listener delivers it when such a fragment attaches.
 * queryMap keeps the last query sent to each page, and PageChangeListener reads it to restore the
 * search field when tabs change. Callers build the popup, call show(), and later dismiss().
 */
package search

import alpha.combine.activity.CombineStickersActivity
import alpha.combine.adapter.CommunityFragment
import alpha.combine.adapter.PackPickerFragment
import alpha.sticker.maker.R
import android.app.SearchManager
import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.ads.AdMediatorManager
import app.ads.Subscription
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SearchPopup(private val activity: CombineStickersActivity) {
    /**
     * Inflated with no parent, so the popup's own MATCH_PARENT size, set when the PopupWindow is
     * built, decides the root's size.
     */
    private val rootView: View = View.inflate(activity, R.layout.popup_search, null)
    private val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
    private val viewPager: ViewPager2 = rootView.findViewById(R.id.view_pager)
    private val titleView: TextView = rootView.findViewById(R.id.title)
    private val adContainer: ConstraintLayout = rootView.findViewById(R.id.ad_container)
    private val adHolder: LinearLayout = rootView.findViewById(R.id.ad_holder)

    private val adManager: AdMediatorManager = AdMediatorManager.getInstance(activity)
    /**
     * The banner is created eagerly at construction. The `when` has no else branch, so it has to
     * cover every AdNetwork value to compile.
     */
    private val adView: AdMediatorManager.AdBanner = adManager.createBanner(
        when (adManager.network) {
            AdMediatorManager.AdNetwork.APPLOVIN -> "YOUR_APPLOVIN_AD_UNIT_ID"
            AdMediatorManager.AdNetwork.ADMOB -> "YOUR_ADMOB_AD_UNIT_ID"
        },
        AdMediatorManager.BannerSize.ADAPTIVE_BANNER,
        activity,
    )

    private val popup: PopupWindow
    /**
     * FragmentStateAdapter(activity) places its fragments in activity.supportFragmentManager,
     * which is the manager that forwardQueryToList and forwardQueryToSearch search.
     */
    private var pagerAdapter = SearchPagerAdapter(activity)
    /**
     * The insets listener and setIsClippedToScreen are used only on API 29 and above.
     */
    private val insetsAware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    private val systemInsets = Rect()
    /**
     * Keyed by pager position (0 or 1). It holds the trimmed query last forwarded to that page and
     * is shared with PageChangeListener through getQueryMap.
     */
    private val queryMap = mutableMapOf<Int, String>()

    init {
        toolbar.title = activity.getText(R.string.popup_title)
        toolbar.setNavigationOnClickListener(::dismissOnClick)
        // Drops every colon from the label, so "Search:" becomes "Search".
        titleView.text = activity.getString(R.string.search_label).replace(":", "")

        adHolder.addView(adView.view)
        adManager.dispatch { runLoadAd() }

        val searchManager = activity.getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // If the menu lacks this item or its action view is not a SearchView, searchView is null.
        // The query listener and the field restoration then never run, while the menu title still
        // updates.
        val menuItem = toolbar.menu?.findItem(R.id.action_search)
        val searchView = menuItem?.actionView as? SearchView

        searchView?.apply {
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setSearchableInfo(searchManager.getSearchableInfo(activity.componentName))

            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Routes by current page and then records the query for that page. Returning true
                // marks the submit as handled by this listener.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    val trimmed = query.orEmpty().trim()
                    when (viewPager.currentItem) {
                        0 -> forwardQueryToList(trimmed)
                        1 -> forwardQueryToSearch(trimmed)
                    }
                    queryMap[viewPager.currentItem] = trimmed
                    return true
                }

                // Page 0 filters live on every keystroke. Page 1 forwards only when the raw text
                // is null or empty, so a field holding "  " is not sent even though it trims to
                // "".
                override fun onQueryTextChange(newText: String?): Boolean {
                    val trimmed = newText.orEmpty().trim()
                    when (viewPager.currentItem) {
                        0 -> {
                            forwardQueryToList(trimmed)
                            queryMap[viewPager.currentItem] = trimmed
                        }
                        1 -> {
                            if (newText.isNullOrEmpty()) {
                                forwardQueryToSearch(trimmed)
                                queryMap[viewPager.currentItem] = trimmed
                            }
                        }
                    }
                    return false
                }
            })
        }

        // Only the insets listener here adjusts the toolbar margins, and because it returns
        // CONSUMED, child views receive no insets.
        if (insetsAware) {
            ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets -> applyWindowInsets(insets) }
        }

        viewPager.adapter = pagerAdapter
        // With TOUCH_SCALE 2, a pager slop of 24 px becomes 48 px, so a horizontal drag must
        // travel twice as far before paging starts.
        ViewPagerHelper.scaleTouchSlop(viewPager, TOUCH_SCALE)

        viewPager.registerOnPageChangeCallback(PageChangeListener(searchView, menuItem, this))

        // Makes the root view focusable in touch mode so that onKeyBack can receive key events.
        rootView.isFocusableInTouchMode = true
        rootView.setOnKeyListener(::onKeyBack)

        val tabs = rootView.findViewById<TabLayout>(R.id.tab_layout)
        // Must run after viewPager.adapter is set, because attach() throws when the ViewPager2 has
        // no adapter.
        TabLayoutMediator(tabs, viewPager, ::configureTab).attach()

        // Focusable so the SearchView can take keyboard input and the back key reaches the root
        // view.
        popup = PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            isOutsideTouchable = true
            isFocusable = true
        }

        if (insetsAware) {
            popup.setIsClippedToScreen(true)
        } else {
            // Below API 29 no insets listener is installed, so the activity's decor is made to fit
            // system windows instead.
            WindowCompat.setDecorFitsSystemWindows(activity.window, true)
        }
    }

    private fun dismissOnClick(view: View?) {
        popup.dismiss()
    }

    private fun runLoadAd() {
        loadAd()
    }

    private fun applyWindowInsets(insets: WindowInsetsCompat): WindowInsetsCompat {
        // Bar sizes are read even while the bars are hidden. Only left, top and right are applied,
        // as toolbar margins.
        val bars = insets.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.systemBars())
        systemInsets.apply {
            top = bars.top
            left = bars.left
            bottom = bars.bottom
            right = bars.right
        }

        // Assumes the toolbar's parent gives it margin layout params; any other type throws
        // ClassCastException here.
        val params = toolbar.layoutParams as ViewGroup.MarginLayoutParams
        params.rightMargin = systemInsets.right
        params.leftMargin = systemInsets.left
        params.topMargin = systemInsets.top
        toolbar.layoutParams = params
        return WindowInsetsCompat.CONSUMED
    }

    private fun onKeyBack(view: View, keyCode: Int, event: KeyEvent): Boolean {
        // Other keys return false so they stay unhandled here.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        popup.dismiss()
        return true
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        tab.text = pageTitle(position)
    }

    /**
     * Returns the live map, not a copy, so writes from PageChangeListener or callers change the
     * stored queries.
     */
    fun getQueryMap(): MutableMap<Int, String> = queryMap

    fun getPageTitle(position: Int): CharSequence = pageTitle(position)

    /**
     * Positions match SearchPagerAdapter's order. Any other position yields an empty title.
     */
    private fun pageTitle(position: Int): CharSequence = when (position) {
        0 -> activity.getText(R.string.tab_packs)
        1 -> activity.getText(R.string.tab_community)
        else -> ""
    }

    /**
     * Limited subscriptions fetch and show the banner. All others hide only the banner view, not
     * adContainer.
     */
    private fun loadAd() {
        if (Subscription.getCurrent().isLimited) {
            adManager.dispatch(::fetchAd)
        } else {
            activity.runOnUiThread(::hideAd)
        }
    }

    /**
     * The provider is read in the dispatched task, and the view work is posted to the UI thread.
     */
    private fun fetchAd() {
        val provider = adManager.requestProvider
        activity.runOnUiThread { showAd(provider) }
    }

    /**
     * The height is reserved before the view is shown. The listener ignores results, so a failed
     * load leaves the banner visible at that height.
     */
    private fun showAd(request: AdMediatorManager.AdRequestProvider) {
        val bannerView = adView.view
        val adHeight = adManager.getHeight(adView.type)
        bannerView.layoutParams.height = adHeight
        bannerView.requestLayout()
        bannerView.visibility = View.VISIBLE
        adView.load(request, EmptyAdListener())
    }

    private fun hideAd() {
        adView.view.visibility = View.GONE
    }

    /**
     * Centered over the decor view; that view must be attached for showAtLocation to work. Returns
     * this for chaining.
     */
    fun show(): SearchPopup {
        popup.showAtLocation(activity.window.decorView, Gravity.CENTER, 0, 0)
        return this
    }

    /**
     * adContainer is toggled only here and in hideAdContainer, separately from the banner
     * visibility set by loadAd, so the ad appears only when both are visible.
     */
    fun showAdContainer() {
        adContainer.visibility = View.VISIBLE
    }

    fun dismiss(): SearchPopup {
        // The isShowing guard makes repeated calls harmless.
        if (popup.isShowing) popup.dismiss()
        return this
    }

    fun getActivity(): CombineStickersActivity = activity

    fun hideAdContainer() {
        adContainer.visibility = View.GONE
    }

    private class EmptyAdListener : AdMediatorManager.AdBanner.AdBannerListener {
        override fun onLoaded(ad: AdMediatorManager.AdBanner) = Unit
        override fun onLoadFailed(error: AdMediatorManager.AdErrorInfo) = Unit
    }

    class SearchPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {
        override fun getItemCount(): Int = 2

        /**
         * Position 0 is the pack picker and 1 is the community page, the same order used by
         * pageTitle and the query routing.
         */
        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 -> PackPickerFragment()
                1 -> CommunityFragment()
                else -> PackPickerFragment()
            }
        }
    }

    /**
     * Hands the query to the next CommunityFragment attached to manager, then unregisters itself
     * so it fires only once.
     */
    private class QueryFragmentListener(
        private val query: String,
        private val manager: FragmentManager,
    ) : FragmentOnAttachListener {
        override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            if (fragment is CommunityFragment) {
                fragment.setSearchQuery(query)
                manager.removeFragmentOnAttachListener(this)
            }
        }
    }

    /**
     * Same one-shot delivery as QueryFragmentListener, for the next PackPickerFragment instead.
     */
    private class TextFragmentListener(
        private val query: String,
        private val manager: FragmentManager,
    ) : FragmentOnAttachListener {
        override fun onAttachFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            if (fragment is PackPickerFragment) {
                fragment.setSearchQuery(query)
                manager.removeFragmentOnAttachListener(this)
            }
        }
    }

    /**
     * The return inside the inline forEach leaves this whole function, so the first added, visible
     * CommunityFragment gets the query and no listener is registered.
     */
    fun forwardQueryToSearch(query: String) {
        val manager = activity.supportFragmentManager
        manager.fragments.forEach {
            if (it is CommunityFragment && it.isAdded && it.isVisible) {
                it.setSearchQuery(query)
                return
            }
        }
        manager.addFragmentOnAttachListener(QueryFragmentListener(query, manager))
    }

    /**
     * Same lookup as forwardQueryToSearch for PackPickerFragment: a direct hand-off if one is
     * visible, otherwise a deferred delivery on attach.
     */
    fun forwardQueryToList(query: String) {
        val manager = activity.supportFragmentManager
        manager.fragments.forEach {
            if (it is PackPickerFragment && it.isAdded && it.isVisible) {
                it.setSearchQuery(query)
                return
            }
        }
        manager.addFragmentOnAttachListener(TextFragmentListener(query, manager))
    }

    private class PageChangeListener(
        private val searchView: SearchView?,
        private val searchMenu: MenuItem?,
        private val popup: SearchPopup,
    ) : ViewPager2.OnPageChangeCallback() {
        /**
         * Restores the selected page's saved query. If page 0 holds "cat" and page 1 holds
         * nothing, moving to page 1 collapses the field and sets a null query. Calling setQuery
         * with submit true passes the restored text back through the query listener for the new
         * page.
         */
        override fun onPageSelected(position: Int) {
            searchView?.apply {
                val query = popup.getQueryMap()[position]
                queryHint = popup.getActivity().getString(R.string.search_hint_format, popup.getPageTitle(position))
                if (!query.isNullOrEmpty()) {
                    if (isIconified) isIconified = false
                    searchMenu?.expandActionView()
                } else {
                    if (!isIconified) isIconified = true
                    searchMenu?.collapseActionView()
                }
                setQuery(query, true)
            }

            // Runs even when searchView is null, keeping the menu title in step with the page.
            searchMenu?.title = popup.getActivity().getString(R.string.search_hint_format, popup.getPageTitle(position))
        }
    }

    companion object {
        private const val TOUCH_SCALE = 2
    }
}
