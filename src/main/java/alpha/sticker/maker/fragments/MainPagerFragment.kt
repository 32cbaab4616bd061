/*
 * Runs the app's main screen: a ViewPager2 whose tabs configureTab labels, with an icon for
 * position 3. Child fragments are never held in fields; each public method scans
 * childFragmentManager.fragments by type and acts on the matches. Requests from the activity, such
 * as searches, shared links and downloaded files, run at once when the view and the child exist.
 * Otherwise they are deferred through lifecycle observers that fire on ON_START, or through
 * fragment-attach listeners. Downloaded files pass through sendStickerFile, which checks a given
 * pack or opens the PackSelector and then starts DrareVioActivity through MainActivity. Page
 * changes switch the back callbacks and hold the Giphy tab behind a terms dialog whose acceptance
 * is stored in mPrefs.
 */
package alpha.sticker.maker.fragments

import alpha.sticker.maker.BaseActivity
import alpha.sticker.maker.DrareVioActivity
import alpha.sticker.maker.PackSelector
import alpha.sticker.maker.StickerTools
import alpha.sticker.maker.giphy.GiphyGridFragment
import alpha.sticker.model.StickerPack
import alpha.sticker.maker.MainActivity
import alpha.sticker.maker.R

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentOnAttachListener
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

import alpha.draw.store.AppExecutors
import alpha.draw.store.StickerEntities
import androidx.core.content.pm.ShortcutManagerCompat
import java.io.File

import alpha.sticker.pixel.AppSettings

import app.packlist.CommunityPackListFragment
import app.packlist.MainPagerAdapter
import app.packlist.StickerPackListFragment
import app.packlist.WhatsAppStickerListFragment

import utils.ViewPagerUtils

class MainPagerFragment : Fragment() {

    private lateinit var pagerAdapter: MainPagerAdapter
    /**
     * Set in onViewCreated; getCurrentPage and setPageChangeListener check isInitialized, while
     * the other uses expect the view to exist already.
     */
    private lateinit var viewPager: ViewPager2
    /**
     * Kept so a callback given before onViewCreated is registered there, and so a replacement can
     * unregister the previous one.
     */
    private var pageChangeListener: ViewPager2.OnPageChangeCallback? = null
    private var selectionListener: StickerPackListFragment.Callback? = null

    private lateinit var appSettings: AppSettings
    /**
     * Holds the "giphy-tos-accepted" flag that gates the Giphy tab.
     */
    private lateinit var mPrefs: SharedPreferences

    /**
     * Read in onCreate from the activity intent; true registers backPressCallback, and false shows
     * the toolbar's up arrow instead.
     */
    private var overrideBackCallback: Boolean = true

    /**
     * Created at the end of onViewCreated, so showPackSelector needs the view to have been
     * created.
     */
    private lateinit var packSelector: PackSelector
    /**
     * Page selected before the current one, or null before any selection; used to leave the Giphy
     * tab when its terms are rejected.
     */
    private var lastPosition: Int? = null

    /**
     * Starts disabled; onPageSelected enables it on every page but 0, so Back from another tab
     * returns to the first tab instead of leaving the screen.
     */
    val backPressCallback: OnBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            viewPager.setCurrentItem(0, true)
        }
    }

    companion object {
        /**
         * Companion state, shared by every instance; the last loadForceGiphyKey call wins.
         */
        private var forceGiphyKey = false

        val isForceGiphy: Boolean
            get() = forceGiphyKey

        /** Like forceGiphyKey: the Giphy tab gets the key patterns of the settings when "1". */
        var forceGiphyKeyPatterns = false
            private set

        /**
         * Any stored value other than "1", including the default "0", gives false for both flags.
         */
        private fun loadForceGiphyKey(fragment: MainPagerFragment) {
            forceGiphyKey = fragment.appSettings.getString(
                "forceGiphyKey70",
                "0"
            ) == "1"
            forceGiphyKeyPatterns = fragment.appSettings.getString("forceGiphyKeyPatterns70", "0") == "1"
        }

        fun checkGiphyTerms(
            fragment: MainPagerFragment,
            onAccept: Runnable,
            onReject: Runnable
        ) {
            fragment.showGiphyTerms(onAccept, onReject)
        }

        /**
         * Called by TabLayoutMediator for each position when the tabs are built; positions 0 to 2
         * get text and every other position gets empty text.
         */
        private fun configureTab(
            fragment: MainPagerFragment,
            view: View,
            layout: TabLayout,
            tab: TabLayout.Tab,
            position: Int
        ) {
            tab.setText(
                when (position) {
                    0 -> fragment.getText(R.string.my_packs)
                    1 -> fragment.getText(R.string.community)
                    2 -> fragment.getText(R.string.giphy)
                    else -> ""
                }
            )

            // Position 3 shows an icon instead of text. Both the drawable and the tint follow
            // tab.isSelected, and TabIconTintListener applies the same rules, so change both together.
            if (position == 3) {
                tab.setIcon(
                    AppCompatResources.getDrawable(
                        view.context,
                        if (tab.isSelected) R.drawable.ic_whatsapp_icon else R.drawable.ic_whatsapp_icon_tab_outline
                    )
                )

                // Selected: no filter, so the drawable's own colours show. Unselected: the tint is
                // the default colour of the tab text colours, or colorPrimaryDark only when the
                // layout has no text colours.
                tab.icon?.colorFilter = if (tab.isSelected)
                    null
                else {
                    val tintColor: Int? = if (layout.getTabTextColors() != null)
                        layout.getTabTextColors()?.defaultColor
                    else
                        ContextCompat.getColor(view.context, R.color.colorPrimaryDark)

                    // SRC_IN paints the tint colour over the drawable's opaque pixels, keeping
                    // only its shape.
                    tintColor?.let { BlendModeColorFilterCompat.createBlendModeColorFilterCompat(it, BlendModeCompat.SRC_IN) }
                }
            }
        }

        private fun applySearchInCommunity(
            fromMenu: Boolean,
            fragment: MainPagerFragment,
            term: String
        ) {
            // Only a search from the menu switches to the Community tab at position 1, without
            // animation; other callers keep the current page.
            if (fromMenu && fragment.getCurrentPage() != 1) {
                fragment.viewPager.setCurrentItem(1, false)
            }
            val fragmentManager = fragment.childFragmentManager
            // Only the first added CommunityPackListFragment receives the term. If none is added yet, the
            // term is kept in a PendingSearchCallback, which searches once a CommunityPackListFragment
            // attaches.
            for (childFragment in fragmentManager.fragments) {
                if (childFragment is CommunityPackListFragment && childFragment.isAdded) {
                    childFragment.setSearchQuery(term)
                    return
                }
            }
            fragmentManager.addFragmentOnAttachListener(PendingSearchCallback(term, fragmentManager))
        }

        private fun showPackSelector(
            fragment: MainPagerFragment,
            listener: PackSelector.Listener
        ) {
            fragment.packSelector.show(listener, true)
        }

        /**
         * Runs on the background task started by sendStickerFile, so loadPack and findSticker stay
         * off the UI thread and only the outcome is posted back to it.
         */
        private fun checkPackAndSelect(
            activity: FragmentActivity,
            packIdentifier: String,
            listener: PackSelector.Listener,
            runnable: Runnable
        ) {
            // The pack is used directly only when it exists, is editable and has fewer than 30
            // stickers. For example, 29 stickers selects it, while 30 opens the selector instead.
            // Missing details are replaced by a fresh StickerPackData(packIdentifier).
            val pack = AppExecutors.getInstance().loadPack(activity, packIdentifier)
            // A pack that loadPack cannot find falls through to the selector below.
            if (pack != null) {
                pack.metadata =
                    AppExecutors.getInstance().findSticker(activity, packIdentifier) ?: StickerEntities.StickerPackData(packIdentifier)

                val notFull = pack.metadata.editable && pack.stickers.size < 30
                if (notFull) {
                    activity.runOnUiThread(Runnable { notifyPackSelected(listener, pack) })
                    return
                }
            }
            // Every case that does not select the pack directly runs the selector runnable given
            // by sendStickerFile.
            activity.runOnUiThread(Runnable { runOpenPackSelector(runnable) })
        }

        private fun notifyPackSelected(
            listener: PackSelector.Listener,
            pack: StickerPack?
        ) {
            listener.onPackSelected(pack!!)
        }

        private fun runOpenPackSelector(runnable: Runnable) {
            runnable.run()
        }
    }

    /**
     * Gives 0 before onViewCreated has set viewPager.
     */
    fun getCurrentPage(): Int =
        if (::viewPager.isInitialized) viewPager.currentItem else 0

    val isGiphySearchActive: Boolean
        get() = if (!isAdded) false
        else {
            var active: Boolean? = null
            // The first StickerPackListFragment found decides the result. With none, or when not added,
            // the result is false.
            for (fragment in childFragmentManager.fragments) {
                if (fragment is StickerPackListFragment) {
                    active = fragment.hasSearch()
                    break
                }
            }
            active ?: false
        }

    /**
     * A null text becomes the empty string, and every StickerPackListFragment child receives the
     * same text.
     */
    fun applySearch(text: String?, active: Boolean) {
        if (!isAdded) return
        for (fragment in childFragmentManager.fragments) {
            if (fragment is StickerPackListFragment) {
                fragment.setSearchText(text.orEmpty())
            }
        }
    }

    /**
     * Opens the link in the Community tab. Before the pager's view exists (a start from a
     * notification) it waits for ON_START, as a search does, and before the tab's fragment exists
     * for that fragment to attach.
     */
    fun openSharedLink(sharedLinkId: String) {
        if (!isAdded) return
        // A null value here means no view exists, so the call is repeated on ON_START through
        // SearchInCommunityObserver.
        if (viewLifecycleOwnerLiveData.value == null) {
            lifecycle.addObserver(SearchInCommunityObserver(Runnable { openSharedLink(sharedLinkId) }, this))
            return
        }
        viewPager.setCurrentItem(1, false)
        var found = false
        // Every CommunityPackListFragment found loads the link, whereas applySearchInCommunity
        // stops at the first.
        for (fragment in childFragmentManager.fragments) {
            if (fragment is CommunityPackListFragment) {
                fragment.loadSharedDocument(sharedLinkId,
                    CommunityPackListFragment.SharedKind.SHARED_LINK)
                found = true
            }
        }
        // The listener removes itself at the first CommunityPackListFragment attach, so the link
        // is loaded once.
        if (!found) childFragmentManager.addFragmentOnAttachListener(object : FragmentOnAttachListener {
            override fun onAttachFragment(fm: FragmentManager, f: Fragment) {
                if (f is CommunityPackListFragment) {
                    fm.removeFragmentOnAttachListener(this)
                    f.loadSharedDocument(sharedLinkId, CommunityPackListFragment.SharedKind.SHARED_LINK)
                }
            }
        })
    }

    /**
     * Returns whether any CommunityPackListFragment was found, not whether a search was actually active.
     */
    fun clearCommunitySearch(): Boolean {
        var cleared = false
        for (fragment in childFragmentManager.fragments) {
            if (fragment is CommunityPackListFragment) {
                fragment.clearSearch()
                cleared = true
            }
        }
        return cleared
    }

    /**
     * Returns true when at least one GiphyGridFragment child exists, and clears the search of each
     * one.
     */
    fun clearGiphySearch(): Boolean {
        var cleared = false
        for (fragment in childFragmentManager.fragments) {
            if (fragment is GiphyGridFragment) {
                fragment.clearSearch()
                cleared = true
            }
        }
        return cleared
    }

    /**
     * Same pattern for StickerPackListFragment children, using resetSearch.
     */
    fun clearSearch(): Boolean {
        var cleared = false
        for (fragment in childFragmentManager.fragments) {
            if (fragment is StickerPackListFragment) {
                fragment.resetSearch()
                cleared = true
            }
        }
        return cleared
    }

    fun refreshCommunity() {
        // childFragmentManager throws when the fragment has no host, so a detached fragment
        // returns early.
        if (!isAdded) return
        for (fragment in childFragmentManager.fragments) {
            if (fragment is CommunityPackListFragment) {
                fragment.resetSearchResults()
            }
        }
    }

    /**
     * Lets each Community list decide again whether its own back callback should be enabled.
     */
    fun notifyCommunityVisible() {
        if (!isAdded) return
        for (fragment in childFragmentManager.fragments) {
            if (fragment is CommunityPackListFragment) {
                fragment.updateBackCallbackEnabled()
            }
        }
    }

    /**
     * Deferred when the fragment is not added or has no view; SearchInCommunityObserver then runs
     * it at the next ON_START. If the lifecycle is already started, LifecycleRegistry sends
     * ON_START to the new observer at once.
     */
    fun searchInCommunity(
        term: String,
        fromMenu : Boolean
    ) {
        val runnable = Runnable {
            applySearchInCommunity(fromMenu, this, term)
        }
        if (!isAdded || viewLifecycleOwnerLiveData.value == null) {
            lifecycle.addObserver(SearchInCommunityObserver(runnable, this))
        } else {
            runnable.run()
        }
    }

    /**
     * With no id, the pack selector opens at once. With an id, checkPackAndSelect tests that pack
     * on a background task and either selects it or runs the same selector runnable.
     */
    fun sendStickerFile(
        file: File,
        id: String? = null,
        tags : List<String> = ArrayList()
    ) {
        val listener = object : PackSelector.Listener {
            override fun onPackSelected(pack: StickerPack) {
                activity?.let {
                    // DrareVioActivity receives the pack, whether it is editable, the file path
                    // and the tags; MainActivity launches it with request code 100.
                    val intent = Intent(it, DrareVioActivity::class.java)
                    intent.putExtra("sticker_pack_identifier", pack.identifier)
                    intent.putExtra("is_editable", pack.metadata.editable)
                    intent.putExtra("import-image-or-video-file-path", file.absolutePath)
                    intent.putExtra("import-image-or-video-tags", tags.toTypedArray())

                    (it as MainActivity).launchForResult(intent, 100)

                    // Records use of the launcher shortcut keyed by the pack identifier.
                    ShortcutManagerCompat.reportShortcutUsed(it, pack.identifier)
                }
            }

            // Chosen in the selector instead of an existing pack; MainActivity builds a new pack
            // from the same file and tags.
            override fun onCreateNewPack() {
                activity?.let { (it as MainActivity).createPackFromFile(it, file, tags) }
            }
        }

        val runnable = Runnable {
            showPackSelector(this, listener)
        }

        if (id == null) {
            runnable.run()
        } else activity?.let {
            val activity = it as MainActivity
            BaseActivity.ActivityAsyncTask.factory.create(activity).execute(Runnable {
                checkPackAndSelect(activity, id, listener, runnable)
            })
        }
    }

    /**
     * Reloads each child by its type; the StickerPackListFragment list is fetched from the start
     * rather than appended to.
     */
    fun refreshFragments() {
        if (!isAdded) return
        for (fragment in childFragmentManager.fragments) {
            when (fragment) {
                is StickerPackListFragment -> {
                    fragment.fetchStickerPacks(append = false)
                }
                // The blocked links may have changed too.
                is CommunityPackListFragment -> {
                    fragment.refreshBlockedLinks()
                    fragment.resetSearchResults()
                }
                is WhatsAppStickerListFragment -> {
                    fragment.refresh()
                }
            }
        }
    }

    /**
     * Before the view exists the callback is only stored, and onViewCreated registers it.
     * Afterwards the old callback is unregistered first, so at most one external callback is
     * registered, and null only removes the old one.
     */
    fun setPageChangeListener(callback: ViewPager2.OnPageChangeCallback?) {
        if (::viewPager.isInitialized) {
            pageChangeListener?.let { viewPager.unregisterOnPageChangeCallback(it) }
            pageChangeListener = callback
            callback?.let { viewPager.registerOnPageChangeCallback(it) }
        } else {
            pageChangeListener = callback
        }
    }

    fun setSelectionListener(listener: StickerPackListFragment.Callback?) {
        // Stored so the adapter created in onViewCreated receives it. StickerPackListFragments that
        // already exist are updated now.
        selectionListener = listener
        // The stored listener still reaches a later adapter even when the fragment is not added.
        if (!isAdded) return
        for (fragment in childFragmentManager.fragments) {
            if (fragment is StickerPackListFragment) {
                // A null listener leaves the callbacks of existing fragments as they are and only
                // clears the stored one.
                listener?.let { fragment.setCallback(it) }
            }
        }
    }

    /**
     * Like isGiphySearchActive, the first StickerPackListFragment found decides the result.
     */
    val hasGiphySelection: Boolean
        get() {
            if (!isAdded) return false
            for (fragment in childFragmentManager.fragments) {
                if (fragment is StickerPackListFragment) {
                    return fragment.hasSearch()
                }
            }
            return false
        }

    /**
     * With no view, for example while the screen is not started, SendStickerObserver sends the
     * file at the next ON_START; otherwise sendStickerFile is posted to the UI thread.
     */
    val sendStickerListener = object : MainActivity.StickerDownloadListener {
        override fun onDownloaded(file: File, packId: String?) {
            if (!isAdded || viewLifecycleOwnerLiveData.value == null) {
                lifecycle.addObserver(SendStickerObserver(this@MainPagerFragment, file, packId))
            } else activity?.runOnUiThread {
                sendStickerFile(file, packId)
            }
        }
    }

    /**
     * Downloads are sent with tags and no pack id, so sendStickerFile always opens the pack
     * selector for them.
     */
    val giphyDownloadListener = object : GiphyGridFragment.Listener {
        override fun onError(e: Exception) {
            activity?.runOnUiThread {
                context?.let { Toast.makeText(it, R.string.error_try_again_later, Toast.LENGTH_SHORT).show() }
            }
        }

        override fun onDownloaded(file: File, tags: List<String>) {
            activity?.runOnUiThread { sendStickerFile(file, tags = tags) }
        }
    }

    /**
     * Sends with neither id nor tags, so the pack selector always opens.
     */
    val fileDownloadListener = object : WhatsAppStickerListFragment.Listener {
        override fun onError(e: Exception) {
            activity?.runOnUiThread {
                context?.let { Toast.makeText(it, R.string.error_try_again_later, Toast.LENGTH_SHORT).show() }
            }
        }

        override fun onFolderReady(file: File) {
            activity?.runOnUiThread { sendStickerFile(file) }
        }
    }

    /** A Giphy search goes into the search history, which the For You Giphy suggestions read. */
    val giphyTextListener = object : GiphyGridFragment.QueryListener {
        override fun onQuery(query: String) {
            context?.let { StickerTools.recordSearch(it.applicationContext, query, Toast.LENGTH_LONG) }
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // After a restore, the fragment manager has recreated the Giphy and WhatsApp children, and
        // the listeners, which are fields of this instance, are attached to them again.
        if (bundle != null) {
            for (fragment in childFragmentManager.fragments) {
                when (fragment) {
                    is GiphyGridFragment -> {
                        fragment.setDownloadCallback(giphyDownloadListener)
                    }
                    is WhatsAppStickerListFragment -> {
                        fragment.listener = fileDownloadListener
                    }
                }
            }
        }

        appSettings = AppSettings.getInstance(requireContext())
        // The companion flags keep their earlier values, false at first, until this refresh
        // finishes and loadForceGiphyKey runs.
        appSettings.refreshAsyncThen(true, Runnable {
            loadForceGiphyKey(this@MainPagerFragment)
        })
        mPrefs = requireContext().getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)

        activity?.let {
            // Missing extras or a missing key count as true.
            overrideBackCallback = it.intent.extras?.getBoolean("override-back-callback", true) ?: true

            if (overrideBackCallback) {
                // Bound to this fragment as LifecycleOwner, so the dispatcher removes the callback
                // when the fragment is destroyed.
                it.onBackPressedDispatcher.addCallback(this, backPressCallback)
            }
        }
    }

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        bundle: Bundle?
    ): View =
        layoutInflater.inflate(R.layout.fragment_main, viewGroup, false)

    override fun onViewCreated(view: View, bundle: Bundle?) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val actionActivity = requireActivity() as MainActivity
        actionActivity.setSupportActionBar(toolbar)

        // Without the back override, the up arrow is the way back.
        if (!overrideBackCallback)
        actionActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        pagerAdapter = MainPagerAdapter(
            this@MainPagerFragment,
            appSettings,
            selectionListener
        )
        viewPager = view.findViewById(R.id.pager)
        viewPager.adapter = pagerAdapter
        ViewPagerUtils.configure(viewPager, 2)

        val tabLayout: TabLayout = view.findViewById(R.id.tab_layout)
        val strategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            configureTab(this@MainPagerFragment, view, tabLayout, tab, position)
        }
        // attach() rebuilds the tabs from the adapter and calls the strategy for each position.
        TabLayoutMediator(tabLayout, viewPager, strategy).attach()

        // TabAttachListener makes the tab at index 3 size to its content once the layout is
        // attached.
        tabLayout.addOnAttachStateChangeListener(TabAttachListener())
        tabLayout.addOnTabSelectedListener(TabIconTintListener(view, tabLayout))

        // Registers a callback given earlier through setPageChangeListener.
        pageChangeListener?.let { viewPager.registerOnPageChangeCallback(it) }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            override fun onPageSelected(page: Int) {
                super.onPageSelected(page)
                backPressCallback.isEnabled = page != 0
                // Only the list on the visible page keeps its own back handling; the other list's
                // callback is disabled so it does not take Back.
                for (fragment in childFragmentManager.fragments) {
                    when (fragment) {
                        is StickerPackListFragment -> {
                            if (page == 0)
                                fragment.updateBackCallbackEnabled()
                            else fragment.disableBackCallback()
                        }
                        is CommunityPackListFragment -> {
                            if (page == 1)
                                fragment.updateBackCallbackEnabled()
                            else fragment.disableBackCallback()
                        }
                    }
                }
                // Opening the Giphy tab without stored acceptance shows the terms, and rejecting
                // them returns to the page before. Example: moving from page 0 to page 2 and
                // dismissing the dialog sets page 0 again.
                if (page == 2 && !mPrefs.getBoolean("giphy-tos-accepted", false)) {
                    activity?.let {
                        val position = lastPosition ?: 0 // In case position not known, mop up with 0
                        it.runOnUiThread {
                            checkGiphyTerms(
                                this@MainPagerFragment,
                                Runnable { /* nothing */ },
                                Runnable { viewPager.setCurrentItem(position, true) }
                            )
                        }
                    }
                }
                // Updated after the terms check, so the reject action above captured the previous
                // page.
                lastPosition = page
            }

        })
        packSelector = PackSelector(requireActivity())
    }

    /**
     * Does nothing when the fragment has no context. Both Cancel and Accept dismiss the dialog, so
     * every path ends in onTermsDismissed.
     */
    private fun showGiphyTerms(onAccept: Runnable, onReject: Runnable) {
        val context: Context? = getContext()
        if (context != null) {
            val view = View.inflate(context, R.layout.dialog_giphy_terms, null)
            val tvGiphyTerms = view.findViewById<TextView>(R.id.tv_giphy_terms)
            val tvAccept = view.findViewById<TextView>(R.id.tv_accept)
            val tvCancel = view.findViewById<TextView>(R.id.tv_cancel)
            val checkBox = view.findViewById<CheckBox>(R.id.cb_terms)

            val builder = AlertDialog.Builder(context)
            builder.setView(view)
            val alertDialog = builder.create()

            tvGiphyTerms.setOnClickListener { openTermsUrl(it) }
            tvCancel.setOnClickListener { dismissTermsDialog(alertDialog, it) }
            tvAccept.setOnClickListener {
                acceptTerms(
                    checkBox,
                    alertDialog,
                    onAccept,
                    it
                )
            }
            // Also runs on Back or an outside tap; onReject runs only when no acceptance has been
            // stored.
            alertDialog.setOnDismissListener { dialogInterface ->
                onTermsDismissed(
                    onReject,
                    dialogInterface
                )
            }

            alertDialog.show()
        }
    }

    private fun onTermsDismissed(
        onReject: Runnable,
        dialog: DialogInterface
    ) {
        if (!mPrefs.getBoolean("giphy-tos-accepted", false)) {
            onReject.run()
        }
    }

    private fun openTermsUrl(view: View) {
        startActivity(
            Intent()
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse(getString(R.string.giphy_terms_url)))
        )
    }

    private fun dismissTermsDialog(alertDialog: AlertDialog, view: View) {
        alertDialog.dismiss()
    }

    private fun acceptTerms(
        checkBox: CheckBox,
        alertDialog: AlertDialog,
        onAccept: Runnable,
        view: View
    ) {
        // An unchecked box shows an error and leaves the dialog open.
        if (!checkBox.isChecked) {
            checkBox.error = getString(R.string.you_must_accept_terms)
        } else {
            // apply() updates the in-memory value at once, so the dismiss listener started by the
            // next line already sees true and does not run onReject.
            mPrefs.edit().putBoolean("giphy-tos-accepted", true).apply()
            alertDialog.dismiss()
            onAccept.run()
        }
    }
}
