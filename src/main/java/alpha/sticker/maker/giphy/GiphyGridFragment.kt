/*
 * Shows a GIPHY grid of GIFs: trending while the query is empty, search results otherwise,
 * filtered by the checked rating. load() rebuilds the grid content from the current query and
 * rating. onResume makes the first load; the search action, rating changes, retry and clearSearch
 * make later ones. A tapped GIF is downloaded on a background executor into the cache directory.
 * It is then passed with its tags to the download listener, or the exception to onError, both on
 * that background thread. The binding exists only between onCreateView and onDestroyView, so each
 * callback checks it for null first.
 */
package alpha.sticker.maker.giphy

import alpha.draw.store.AppExecutors
import alpha.draw.store.ImageFileUtils
import alpha.sticker.maker.R
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.enums.MediaType
import com.giphy.sdk.core.models.enums.RatingType
import com.giphy.sdk.ui.pagination.GPHContent
import com.giphy.sdk.ui.views.GPHGridCallback
import java.io.File
import java.net.URL
import ui.binding2.GiphySearchBinding

/**
 * The Giphy tab: trending GIFs until a search is made, filtered by the chosen rating. A tapped GIF
 * is downloaded and handed to the download callback with its tags.
 */
class GiphyGridFragment : Fragment() {

    interface Listener {
        fun onError(e: Exception)
        fun onDownloaded(file: File, tags: List<String>)
    }

    interface QueryListener {
        fun onQuery(query: String)
    }

    class Factory {
        /** key: the API key to use instead of the app's; patterns: the settings' key patterns. */
        fun newInstance(key: String?, patterns: KeyPatterns?): GiphyGridFragment {
            val fragment = GiphyGridFragment()
            // The key and patterns travel in the fragment arguments, which Android keeps when it
            // recreates the fragment; onViewCreated reads back only giphy-key.
            fragment.arguments = Bundle().apply {
                putString("giphy-key", key)
                putParcelable("giphy-key-patterns", patterns)
            }
            return fragment
        }
    }

    companion object {
        @JvmField
        val factory = Factory()
    }

    /**
     * May stay null; downloads still run but then report nothing.
     */
    private var downloadCallback: Listener? = null
    private var queryListener: QueryListener? = null
    private var binding: GiphySearchBinding? = null
    /**
     * An empty string means trending; load() reads it to choose the grid content.
     */
    private var query = ""

    fun setDownloadCallback(listener: Listener?) {
        downloadCallback = listener
    }

    fun setQueryListener(listener: QueryListener?) {
        queryListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = GiphySearchBinding.inflate(inflater, container, false)
        binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val b = binding ?: return
        // The SDK is configured before the grid gets any content, with the argument key, or the
        // built-in key when the argument is absent.
        GiphyKeyFetcher.configure(requireContext(), arguments?.getString("giphy-key"))
        b.giphyGrid.callback = object : GPHGridCallback {
            override fun contentDidUpdate(resultCount: Int) {
                binding?.progressBar?.visibility = View.GONE
                binding?.emptyLayout?.visibility = if (resultCount == 0) View.VISIBLE else View.GONE
            }

            override fun didSelectMedia(media: Media) {
                download(media)
            }
        }
        b.searchInput.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An empty or all-blank search reloads trending without telling queryListener.
                query = v.text.toString().trim()
                if (query.isNotEmpty()) queryListener?.onQuery(query)
                load()
                true
            } else false
        }
        // Reloads only once the first load has set content, so the initial load stays in onResume.
        b.ratingGroup.setOnCheckedChangeListener { _, _ -> if (b.giphyGrid.content != null) load() }
        b.retryButton.setOnClickListener { load() }
    }

    override fun onResume() {
        super.onResume()
        // The GIFs load once the tab is first shown.
        if (binding?.giphyGrid?.content == null) load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Callbacks that arrive after the view is gone see a null binding and do nothing.
        binding = null
    }

    /** Back to the trending GIFs. */
    fun clearSearch() {
        query = ""
        binding?.searchInput?.setText("")
        if (binding?.giphyGrid?.content != null) load()
    }

    private fun load() {
        val b = binding ?: return
        // Any other checked id, including none (-1), falls back to unrated.
        val rating = when (b.ratingGroup.checkedRadioButtonId) {
            R.id.ratingG -> RatingType.g
            R.id.ratingPg -> RatingType.pg
            R.id.ratingR -> RatingType.r
            else -> RatingType.unrated
        }
        // contentDidUpdate later hides the spinner and shows the empty layout when zero results
        // arrive.
        b.emptyLayout.visibility = View.GONE
        b.progressBar.visibility = View.VISIBLE
        b.giphyGrid.content = if (query.isEmpty()) GPHContent.trending(MediaType.gif, rating)
        else GPHContent.searchQuery(query, MediaType.gif, rating)
    }

    private fun download(media: Media) {
        val cacheDir = requireContext().cacheDir
        // The listener is read on the UI thread, so a listener set after the tap is not used for
        // this download.
        val listener = downloadCallback
        AppExecutors.BackgroundExecutor.getInstance().execute {
            try {
                // A random 20-character name keeps each download from overwriting earlier ones in
                // the cache directory.
                val file = File(cacheDir, ImageFileUtils.randomAlphanumeric(20) + ".gif")
                URL(media.images.original.gifUrl).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                // Runs on the background thread; missing tags are sent as an empty list.
                listener?.onDownloaded(file, media.tags ?: emptyList())
            } catch (e: Exception) {
                listener?.onError(e)
            }
        }
    }
}
