/*
 * Shows an endlessly scrolling list of shared stickers from the Firestore "shared-stickers"
 * collection, found either by tag search or by random browsing. fetchStickers resets per-load
 * state on the caller's thread, then buildQueries runs on a background task: it chains filters
 * onto one or two queries, runs them, merges unseen documents, drops blocked or unusable stickers,
 * packs stickers two per SharedStickerHolder and writes them into resultList, which the adapter
 * shows. Stickers that are not child friendly are held in notChildFriendlyList and inserted at
 * intervals set by ChildFriendlyPrefs. lastDocument and hasMore carry pagination from one call to
 * the next, and reload or a new search starts again from the first page. The first fetch waits for
 * anonymous sign-in, and fetching needs the views from onViewCreated to exist.
 */
package alpha.combine.adapter

import alpha.combine.activity.CombineStickersActivity
import alpha.draw.store.ChildFriendlyPrefs
import alpha.draw.store.CommunityDao
import alpha.draw.store.WebPUtils
import alpha.sticker.firestore.FirestoreSharedLink
import alpha.sticker.firestore.FirestoreSharedSticker
import alpha.sticker.firestore.FirestoreSticker
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.EndlessScrollListener
import app.ads.NetworkStatusCallback
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import alpha.sticker.maker.BaseActivity
import alpha.sticker.maker.R
import alpha.sticker.pixel.DensityUtil
import search.SearchPopup
import java.text.Normalizer
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

/**
 * A fragment showing a collection of community provided stickers.
 */
class CommunityFragment : Fragment() {

    /**
     * Set in onAttach only when the host is a CombineStickersActivity; background tasks and
     * sticker loading go through it, so the fragment relies on that host.
     */
    private lateinit var activity: CombineStickersActivity
    /**
     * Private preferences file read for the child-friendly switch and its supervised default.
     */
    private lateinit var prefs: SharedPreferences

    private lateinit var progressBar: ProgressBar
    private lateinit var recyclerView: RecyclerView
    private lateinit var noResultsLayout: ConstraintLayout

    /**
     * Backs the adapter: the same instance is handed to CombineStickerAdapter in onViewCreated, so
     * it is changed in place and each change is followed by an adapter notification. Each holder
     * carries a main sticker and, usually, a preview sticker.
     */
    private lateinit var resultList: ArrayList<SharedStickerHolder>

    // not child friendly stickers fetched, preserved here for later use
    private lateinit var notChildFriendlyList: ArrayList<SharedStickerHolder>

    // result position after the last shown not child friendly sticker
    private var nonFriendlyShownCount: Int = 0

    private lateinit var communityAdapter: CombineStickerAdapter
    private lateinit var endlessScrollListener: EndlessScrollListener

    /**
     * Shared-link ids read from the local database; any sticker whose sharedLinkId is in this set
     * is left out. It is filled once, guarded by blockedLinksLoaded.
     */
    private lateinit var blockedSharedLinks: HashSet<String>
    /**
     * Ids of every document returned since the last fresh load, including ones that were skipped.
     * It lets appended pages and random browsing leave out repeats, and fetchStickers(false)
     * clears it.
     */
    private lateinit var documentsPreviouslyAdded: HashSet<String>
    private var blockedLinksLoaded: Boolean = false

    // last document, used for pagination
    private var lastDocument: DocumentSnapshot? = null
    // whether more pages may be available
    private var hasMore = false

    private lateinit var mAuth: FirebaseAuth
    private lateinit var firestore: FirebaseFirestore

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: NetworkStatusCallback

    /**
     * Shared with the host activity; its popup shows an ad container while a clicked sticker
     * loads.
     */
    private val viewModel: CombineStickersActivity.CombineViewModel by activityViewModels()

    /**
     * Upper bound for itemWidth, computed once in onCreate from the screen size.
     */
    private var maxItemWidth: Int = 0
    /**
     * Read by the adapter through a lambda, so updates from the layout listener apply to cells
     * bound later.
     */
    private var itemWidth: Int = 0

    // current search
    private var searchQuery: String? = null

    /**
     * Internal class holding tag utility functions.
     */
    internal object TagHelper {
        /**
         * Normalizes the input string, by converting to lowercase and changing
         * accented characters.
         *
         * @return normalized representation of text parameter
         */
        fun normalize(s: String): String {
            // Search words and the tags they are matched against must go through the same folding
            // for array-contains-any to match.
            return stripAccentsLowercase(s)
        }

        private fun stripAccentsLowercase(s: String): String {
            // NFKD splits an accented letter into its base letter plus combining marks, which the
            // regex then removes, so "Été" becomes "ete". NFKD also folds compatibility forms such
            // as full-width letters.
            val decomposed = Normalizer.normalize(s, Normalizer.Form.NFKD)
            val normalized = Regex("\\p{InCombiningDiacriticalMarks}+")
                .replace(decomposed, "")
            // Lowercasing uses the device locale, so results can differ by locale; for example,
            // Turkish rules do not map "I" to "i".
            return normalized.lowercase(Locale.getDefault())
        }

        /**
         * Joins words together, limiting the result by maximum sticker tag length.
         */
        fun joinWords(words: List<String>, separator: Char? = null): String {
            // An empty list gives an empty string.
            if (words.isEmpty()) return ""

            // The first word is always kept but cut to 20 characters. Later words are appended
            // only while the whole result stays within 20 characters, and the loop stops at the
            // first word that does not fit. Example: ["super","cute","kitty"] with '_' grows 5 →
            // 10 → 16 characters, giving "super_cute_kitty". With ["supercalifragilistic","x"],
            // the first word fills all 20 characters and nothing is added.
            var result = words.first().take(20)
            val separatorStr = separator?.toString() ?: ""

            for (word in words.drop(1)) {
                if (result.length + separatorStr.length + word.length > 20) break
                result += separatorStr + word
            }
            return result
        }

        /**
         * Builds a list of search terms based on tags normalized by [CommunityFragment.TagHelper.normalize] method.
         */
        fun buildSearchTerms(normalizedWords: Set<String>): kotlin.Pair<ArrayList<String>, ArrayList<String>> {
            // Returns (important short tags plus apostrophe names, full tags). Example:
            // "rock'n'roll" yields tag "rock_n_roll", short tag "rock" and the names "rocknroll"
            // and "rock_n_roll". "ok" yields tag "ok" and short tag "ok_", which is padded to
            // three characters.
            val tags = ArrayList<String>()
            val names = ArrayList<String>()
            val shortTags = ArrayList<String>(normalizedWords.size)
            for (nt in normalizedWords) {
                var shortestTag: String = nt
                var tag: String = nt
                val splitTag =
                    nt.split("'")
                if (splitTag.size > 1) {
                    // Apostrophes become underscores and empty pieces are dropped, so "l'amour"
                    // becomes "l_amour".
                    tag = splitTag.filterNot { it.isBlank() }.joinToString("_")
                    val firstPart = splitTag.first()
                    // A one-letter prefix such as the "l" in "l'amour" is too short to stand
                    // alone, so the whole word stays as the short tag.
                    if (firstPart.length > 1) {
                        shortestTag = firstPart
                    }
                    // Only a prefix of three or more letters that is not a stop word produces name
                    // variants; "aren't" produces none because "aren" is a stop word.
                    if (firstPart.length > 2 && !STOP_WORDS.contains(firstPart)) {
                        (splitTag.joinToString("")).also {
                            if (it.length > 2) {
                                names.add(it)
                            }
                        }
                        (splitTag.joinToString("_")).also {
                            if (it.length > 2) {
                                names.add(it)
                            }
                        }
                    }
                }
                // A blank word, such as the leading empty piece left when a query starts with a
                // separator, adds no full tag.
                if (!tag.isBlank()) {
                    tags.add(tag)
                }

                // Short tags are cut to 20 characters, and one- or two-letter words are padded
                // with underscores to three.
                val shortTag = if (shortestTag.length > 2) shortestTag.take(20)
                else shortestTag.padEnd(3, '_')
                shortTags.add(shortTag)
            }

            val allTags = ArrayList<String>(shortTags)
            allTags.addAll(names)
            val importantTags = ArrayList<String>()
            allTags.forEach {
                // Stop words and padded two-letter stubs such as "ok_" are dropped from the
                // important list.
                if (!STOP_WORDS.contains(it)
                    && !(it.endsWith("_") && it.length == 3)
                ) {
                    importantTags.add(it)
                }
            }

            // If every candidate was dropped, all of them are kept so the search still has terms.
            // The query "ok" gives (["ok_"], ["ok"]).
            return Pair(if (importantTags.isNotEmpty()) importantTags else allTags, tags)
        }
    }

    companion object {

        /**
         * Read by the scroll listener before it asks for another page.
         */
        fun hasMorePages(instance: CommunityFragment) = instance.hasMore

        /**
         * Only used for the trim threshold: pageSize * 10 = 50 holders.
         */
        private var pageSize = 5

        /**
         * Short function words in several languages. A short tag equal to one of them is not
         * treated as important, and an apostrophe prefix equal to one of them produces no names.
         */
        private val STOP_WORDS = hashSetOf(
                "and", "the", "not", "for", "her", "his", "our", "aren",
                "she", "www", "you", "los", "las", "con", "del", "por",
                "que", "mis", "una", "mis", "dos", "das", "aos", "com",
                "lhe", "meu", "meus", "nas", "não", "uma", "или", "ими",
                "мои", "мой", "моя", "моё", "наш", "нее", "ней", "нем",
                "нет", "нею", "неё", "них", "оба", "она", "они", "оно",
                "при")

        /**
         * Splits on runs of whitespace, periods, colons and commas, so "cute, cat." gives
         * ["cute","cat"] because Pattern.split drops trailing empty strings. A leading separator
         * leaves an empty first element.
         */
        private val SEPARATOR_PATTERN: Pattern = Pattern.compile("(\\s|\\.|\\:|\\,)+")

        /**
         * One generator shared by every browse request to pick the random start point.
         */
        private val random: Random = Random()

        /**
         * Runs on a background task started by fetchStickers. It receives a list holding the
         * single base query, adds filters, ordering, the cursor and the limit, and fires every
         * query. The Task callbacks then merge the results into the fragment's state.
         */
        private fun buildQueries(
                hasSearchQuery: Boolean, instance: CommunityFragment, queries: ArrayList<Query>, append: Boolean, emptyQuery : Boolean,
                childFriendly: Boolean, contentLevel: Int
        ) {
            // search query available?
            if (hasSearchQuery) {
                // The search is read again here; if it became null after fetchStickers checked it,
                // only the ordering below is applied.
                val searchQuery = instance.searchQuery
                if (searchQuery != null) {
                    val normalizedWords =
                            SEPARATOR_PATTERN.split(TagHelper.normalize(searchQuery))

                    // The destructuring renames the results: the first element (short tags and
                    // names) becomes `tags`, and the second (full per-word tags) becomes `names`.
                    val (tags, names) = TagHelper.buildSearchTerms(normalizedWords.toSet())

                    // If there are no terms, the query runs without a tag filter and is only
                    // ordered.
                    if (tags.isNotEmpty()) {
                        var elabQ: Query? = null

                        // add full name as tag, escaping spaces
                        if (names.size > 1) {
                            // Joined forms of the full tags are added as extra terms. For "happy
                            // birthday", names ["happy","birthday"] add "happy_birthday" and
                            // "happybirthday", each capped at 20 characters by joinWords.
                            tags.add(TagHelper.joinWords(names, '_'))
                            tags.add(TagHelper.joinWords(names))

                            if (!append) {
                                val nameTags = ArrayList<String>()
                                // add full name as tag, escaping spaces
                                nameTags.add(TagHelper.joinWords(names, '_'))

                                // With exactly two words, the reversed form is also tried, for
                                // example "birthday_happy".
                                if (names.size == 2) {
                                    nameTags.add(TagHelper.joinWords(names.reversed(), '_'))
                                }
                                // elabQ branches from queries[0] before the loop below adds the
                                // tags filter, so it carries a single array-contains-any clause.
                                // Firestore allows only one such clause per query. It is only
                                // built on a fresh load (!append), so appended pages always run one
                                // query.
                                elabQ = queries[0].whereArrayContainsAny(
                                    "approved-tags",
                                    nameTags.distinct().subList(
                                        0,
                                        Math.min(10, nameTags.distinct().size)
                                    )
                                )
                            }
                        }

                        // Each query gets the deduplicated terms, cut to the first ten.
                        for (i in 0 until queries.size) {
                            queries[i] = queries[i]
                                .whereArrayContainsAny(
                                    "approved-tags",
                                    tags.distinct().subList(
                                        0,
                                        Math.min(10, tags.distinct().size)
                                    )
                                )
                        }

                        // elabQ is added last, so index 0 stays the main query that the cursor and
                        // hasMore logic below depend on.
                        if (elabQ != null) {
                            queries.add(elabQ)
                        }
                    }
                }

                // Search results come most downloaded first.
                for (i in 0 until queries.size) {
                    queries[i] = queries[i].orderBy(
                        "rank-downloads",
                        Query.Direction.DESCENDING
                    )
                }
            } else {
                // Browsing keeps only stickers with rank-downloads of at least 1.0. A coin flip
                // per query then reads ascending either from a random "random" value upward or
                // from the start of the range up to it, so each call starts somewhere else.
                for (i in 0 until queries.size) {
                    queries[i] = queries[i].whereGreaterThanOrEqualTo("rank-downloads", 1.0)
                    queries[i] =
                        if (random.nextBoolean()) queries[i].whereGreaterThanOrEqualTo(
                            "random", random.nextInt(Int.MAX_VALUE)
                        ).orderBy("random", Query.Direction.ASCENDING)
                        else queries[i].whereLessThan("random", random.nextInt(Int.MAX_VALUE))
                            .orderBy("random", Query.Direction.ASCENDING)
                }
            }

            // query from last seen
            if (instance.lastDocument != null && !emptyQuery) {
                // Only the main query is paged with the cursor, and only when searching. Browsing
                // picks a new random range each time and relies on documentsPreviouslyAdded to
                // skip repeats.
                queries[0] = queries[0].startAfter(instance.lastDocument!!)
            }

            // performs individual queries, aggregate the result at the end
            for (i in 0 until queries.size) {
                // Each query returns at most 20 documents, so a fresh search that includes elabQ
                // reads up to 40.
                queries[i] = queries[i].limit(20L)
            }

            // If the load started in onAttach has not finished, this loads the links on this
            // background thread; loadBlockedLinks checks the flag again under its lock, so the set
            // is filled once.
            if (!instance.blockedLinksLoaded) {
                instance.context?.let { instance.loadBlockedLinks(it) }
            }

            // State shared by all callbacks of this batch: a countdown that reaches zero on the
            // last response, whether it succeeds or fails, and a local accumulator of unique
            // documents.
            val numQueries = queries.size
            val resultList = ArrayList<DocumentSnapshot>()
            val numSnapshotsReceived = AtomicInteger(numQueries)
            val hasFailures = AtomicBoolean(false)
            // Set when any query returned documents, even ones dropped as already seen.
            val hasDocuments = AtomicBoolean(false)

            // listOf(queries) wraps the list, so this outer loop runs once.
            for (query in listOf(queries)) {
                for ((queryIndex, q) in query.withIndex()) {
                    q.get()
                        .addOnFailureListener { e ->
                            hasFailures.set(true)
                            Log.e(
                                "CommunityFragment",
                                "Error in query $queryIndex. ${e.message ?: ""}"
                            )
                            // Whichever callback finishes last reports the error and hides the
                            // progress bar.
                            if (numSnapshotsReceived.decrementAndGet() == 0) {
                                instance.context?.let {
                                    Toast.makeText(it, R.string.query_error, Toast.LENGTH_SHORT)
                                        .show()
                                }
                                instance.hideProgress()
                            }
                        }
                        .addOnSuccessListener { documentSnapshots ->
                            // add the result of this query to accumulator
                            if (!documentSnapshots.isEmpty) {
                                // Marks the batch as having returned documents even if all of them
                                // are skipped below; the browse retry uses this to avoid looping
                                // on pages it has already seen.
                                hasDocuments.set(true)
                                synchronized(resultList) {
                                    val newDocuments = ArrayList<DocumentSnapshot>()
                                    for (doc in documentSnapshots.documents) {
                                        // A document is kept only if this batch does not hold it
                                        // yet and no earlier page since the last fresh load
                                        // returned it. A sticker matched by both the main query
                                        // and elabQ is therefore shown once.
                                        val currResultIsUnique = resultList.none { res ->
                                            res.id == doc.id
                                        }

                                        if (currResultIsUnique) {
                                            synchronized(instance.documentsPreviouslyAdded) {
                                                if (!instance.documentsPreviouslyAdded.contains(doc.id)) {
                                                    newDocuments.add(doc)
                                                }
                                            }
                                        }
                                        // Every returned id is recorded, including skipped ones.
                                        synchronized(instance.documentsPreviouslyAdded) {
                                            instance.documentsPreviouslyAdded.add(doc.id)
                                        }
                                    }
                                    resultList.addAll(newDocuments)
                                }
                            }

                            val isFirstQuery = queryIndex == 0
                            // For a search, an empty main query ends pagination unless the
                            // snapshot came from the cache, so an empty result read offline does
                            // not stop later pages. An empty elabQ changes nothing.
                            if (documentSnapshots.isEmpty && !emptyQuery) {
                                if (isFirstQuery) {
                                    instance.hasMore = documentSnapshots.metadata.isFromCache
                                }
                            } else {
                                // Any non-empty result sets hasMore, and browsing always does,
                                // since browsing never ends.
                                instance.hasMore = true
                                if (isFirstQuery && !documentSnapshots.isEmpty) {
                                    // The cursor advances only from the main query's last
                                    // document.
                                    instance.lastDocument =
                                        documentSnapshots.documents[documentSnapshots.size() - 1]
                                }
                            }

                            // Only the final callback assembles and publishes the page.
                            if (numSnapshotsReceived.decrementAndGet() == 0) {

                                if (hasFailures.get()) {
                                    instance.context?.let {
                                        Toast.makeText(it, R.string.query_error, Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                    instance.hideProgress()
                                    return@addOnSuccessListener
                                }

                                // all query results received

                                val resultHolder = ArrayList<SharedStickerHolder>()
                                // Adapter position where the new holders begin: zero for a fresh
                                // load, the current size when appending.
                                var startItem = 0
                                // append == true means append the next page after the current
                                // items; false means a fresh load that replaces the list.
                                // startItem is the adapter position where new holders begin.
                                if (append) {
                                    startItem = instance.resultList.size
                                }

                                // Two pairing slots: one for holders shown now, one for holders of
                                // held-back stickers. Each holder takes a main sticker and then
                                // the next one as its preview, so five valid stickers make three
                                // holders, the last without a preview.
                                var stickerHolder: SharedStickerHolder? = null
                                var childFriendlyHolder: SharedStickerHolder? = null
                                if (resultList.isNotEmpty()) {
                                    for (result in resultList) {
                                        // Documents that cannot be mapped to
                                        // FirestoreSharedSticker are skipped.
                                        val sharedSticker = result.toObject(FirestoreSharedSticker::class.java)
                                            ?: continue

                                        (sharedSticker.withId(result.id) as FirestoreSharedSticker)
                                            .withDocumentReference(result.reference)

                                        // A sticker is dropped if its shared link is blocked or it
                                        // has no file URL.
                                        var valid = !instance.blockedSharedLinks.contains(sharedSticker.sharedLinkId) &&
                                                (!sharedSticker.fileUrl.isNullOrEmpty())

                                        if (valid) {
                                            // In child-friendly mode the query already filtered on
                                            // child-friendly, so every remaining sticker is
                                            // accepted.
                                            if (childFriendly) {
                                                valid = true
                                            } else {
                                                if (sharedSticker.childFriendly) {
                                                    valid = true
                                                } else {
                                                    // keeps stickers whose minimum content level is allowed by the configured level
                                                    if (contentLevel >= sharedSticker.minContentLevel) {
                                                        synchronized(instance.notChildFriendlyList) {
                                                            if (childFriendlyHolder == null) {
                                                                childFriendlyHolder = SharedStickerHolder()
                                                                childFriendlyHolder!!.setSticker(sharedSticker)
                                                                instance.notChildFriendlyList.add(childFriendlyHolder!!)
                                                            } else {
                                                                childFriendlyHolder!!.setPreviewSticker(
                                                                    sharedSticker
                                                                )
                                                                childFriendlyHolder = null
                                                            }
                                                        }
                                                    }
                                                    valid = false
                                                }

                                                // interleave a not child friendly sticker once enough items are shown
                                                if (instance.notChildFriendlyList.isNotEmpty()) {
                                                    val minStickersCount =
                                                        ChildFriendlyPrefs
                                                            .getMaxItemsForLevel(
                                                                contentLevel,
                                                                hasSearchQuery
                                                            )
                                                    val totalItems =
                                                        resultHolder.size + startItem
                                                    if (totalItems >= minStickersCount &&
                                                        totalItems - instance.nonFriendlyShownCount >=
                                                        ChildFriendlyPrefs
                                                            .getMinItemsForLevel(
                                                                contentLevel,
                                                                hasSearchQuery
                                                            )
                                                    ) {
                                                        // Takes the most recently held holder from the end
                                                        // of the list.
                                                        synchronized(instance.notChildFriendlyList) {
                                                            resultHolder.add(
                                                                instance.notChildFriendlyList.removeAt(
                                                                    instance.notChildFriendlyList.lastIndex
                                                                )
                                                            )
                                                        }
                                                        instance.nonFriendlyShownCount =
                                                            resultHolder.size + startItem
                                                    }
                                                }
                                            }
                                        } else {
                                            valid = false
                                        }

                                        // Accepted stickers fill the current holder's main slot
                                        // and then its preview slot before a new holder starts.
                                        if (valid) {
                                            if (stickerHolder == null) {
                                                stickerHolder = SharedStickerHolder()
                                                stickerHolder.setSticker(sharedSticker)
                                                resultHolder.add(stickerHolder)
                                            } else {
                                                stickerHolder.setPreviewSticker(sharedSticker)
                                                stickerHolder = null
                                            }
                                        }
                                    }
                                } else {
                                    // Random browsing that hit an empty range retries from a new
                                    // random position while the network is up. Progress stays
                                    // visible because hideProgress is skipped. A page of stickers
                                    // that were all seen before is not retried.
                                    if (emptyQuery && !hasDocuments.get() && instance.networkCallback.available) {
                                        instance.fetchStickers(append)
                                        return@addOnSuccessListener
                                    } else if (!instance.hasMore && !childFriendly) {
                                        // show not child friendly stickers when reached the end of the list
                                        if (instance.notChildFriendlyList.isNotEmpty()) {
                                            synchronized(instance.notChildFriendlyList) {
                                                resultHolder.addAll(instance.notChildFriendlyList)
                                                instance.notChildFriendlyList.clear()
                                                instance.nonFriendlyShownCount = 0
                                            }
                                        }
                                    }
                                }

                                // A fresh load clears the list and scrolls to the top, then
                                // refreshes the whole adapter.
                                synchronized(instance.resultList) {
                                    if (!append) {
                                        instance.resultList.clear()
                                        instance.recyclerView.scrollToPosition(0)
                                    }
                                    instance.resultList.addAll(resultHolder)
                                    if (append) {
                                        instance.communityAdapter.notifyItemRangeInserted(
                                            startItem,
                                            resultHolder.size
                                        )
                                        // After an append, once the list holds 50 or more holders,
                                        // the ten oldest are removed to bound its size.
                                        // nonFriendlyShownCount is shifted by the same amount, so
                                        // the spacing of held stickers stays relative to the new
                                        // positions, and the endless scroll listener is reset
                                        // because the item count dropped.
                                        if (instance.resultList.size >= pageSize * 10) {
                                            val removedItems = instance.resultList.subList(
                                                0,
                                                10
                                            )
                                            val removedCount = removedItems.size
                                            instance.resultList.removeAll(removedItems)
                                            instance.nonFriendlyShownCount =
                                                (instance.nonFriendlyShownCount - removedCount).coerceAtLeast(0)
                                            instance.communityAdapter.notifyItemRangeRemoved(
                                                0,
                                                removedCount
                                            )

                                            instance.endlessScrollListener.reset()
                                        }
                                    } else {
                                        instance.communityAdapter.notifyDataSetChanged()
                                    }
                                }


                                // Hidden only after a batch has been published; the retry path
                                // above returns before this line.
                                instance.hideProgress()

                                // An empty list shows the no-results view, unless a search outside
                                // child-friendly mode still has held stickers. In that case
                                // another page is requested, so the held stickers can be
                                // interleaved or flushed.
                                if (instance.resultList.isEmpty()) {
                                    if (emptyQuery || childFriendly || instance.notChildFriendlyList.isEmpty()) {
                                        instance.noResultsLayout.visibility = View.VISIBLE
                                    } else {
                                        instance.fetchStickers(true)
                                    }
                                }
                            }
                        }
                }
            }
        }

        /**
         * Shows the ad container, then works on a background task. It decodes the sticker's WebP
         * from its file URL, hands the image to the activity, dismisses the popup on the UI thread
         * and records the download on the sticker's shared link. Any exception hides the ad
         * container again.
         */
        private fun onStickerClicked(instance: CommunityFragment, sticker: FirestoreSharedSticker) {
            val popup: SearchPopup? = instance.viewModel.popup.value
            popup?.showAdContainer()
            BaseActivity.ActivityAsyncTask.factory.create(
                    instance.activity,
                    false
            ).execute {
                try {
                    val image = WebPUtils.decodeWebPUrl(sticker.fileUrl.toString())

                    if (image != null) {
                        var autoAnimate = false
                        // Only multi-frame images need the parent sticker document, which decides
                        // whether the animation plays automatically.
                        if (image.frameCount > 1) {
                            var firestoreSticker: FirestoreSticker? = null
                            // runBlocking waits for the launched coroutine, so firestoreSticker is
                            // set before it is read below, and a failed fetch or missing document
                            // throws into the catch.
                            runBlocking {
                                launch {
                                    val stickerObject = sticker.stickerRef!!.get().await()
                                            .toObject(FirestoreSticker::class.java)!!
                                    firestoreSticker = (stickerObject
                                            .withId(sticker.stickerRef!!.id) as FirestoreSticker)
                                            .withDocumentReference(
                                                    sticker.stickerRef!!
                                            ) as FirestoreSticker
                                }
                            }
                            autoAnimate = firestoreSticker != null && firestoreSticker!!.isFakeAnimated
                        }

                        instance.activity.loadStickerImage(
                                image,
                                autoAnimate,
                                sticker.autoTags
                        )

                        fun notifyStickerReady() {
                            instance.viewModel.popup.value?.let { vm ->
                                vm.hideAdContainer()
                                vm.dismiss()
                            }
                        }

                        instance.activity.runOnUiThread { notifyStickerReady() }

                        // update stat downloads
                        instance.firestore
                                .collection("shared-links")
                                .document(sticker.sharedLinkId)
                                .update(FirestoreSharedLink.toMapDownloads(true, listOf(sticker.imageFileName)))
                    }
                } catch (e: Exception) {
                    // Offline, or the sticker's document is gone: nothing is loaded, and the ad
                    // container shown for the click is hidden again.
                    Log.e("CommunityFragment", "Error loading sticker. ${e.message ?: ""}")
                    instance.activity.runOnUiThread { instance.viewModel.popup.value?.hideAdContainer() }
                }
            }
        }

        /**
         * The first fetch runs only after anonymous sign-in succeeds. On failure the user sees a
         * toast and no fetch is made.
         */
        private fun onSignInComplete(instance: CommunityFragment, task: Task<*>) {
            if (task.isSuccessful) {
                Log.d("CommunityFragment", "signInAnonymously:success.")
                instance.fetchStickers()
            } else {
                // If sign in fails, display a message to the user.
                instance.context?.let {
                    Toast.makeText(
                        it,
                        R.string.sign_in_error,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                Log.e("CommunityFragment", "SignIn Error")
                instance.hideProgress()
            }

        }

        /**
         * Half the view's measured width, capped at maxItemWidth. A 1080 px view with a 540 px cap
         * gives 540.
         */
        private fun updateItemWidth(instance: CommunityFragment, view: View) {
            instance.itemWidth =
                    (view.measuredWidth / 2).coerceAtMost(instance.maxItemWidth)
        }

        private fun getItemWidth(instance: CommunityFragment) = instance.itemWidth
    }

    /**
     * Called with append = true by the scroll listener and sign-in, and with false by reload.
     * Needs the views and endlessScrollListener from onViewCreated.
     */
    fun fetchStickers(append: Boolean = true) {
        noResultsLayout.visibility = View.INVISIBLE
        showProgress()

        // A blank search switches to random browsing.
        val isEmptyQueryString = searchQuery == null || searchQuery!!.isBlank()
        val hasSearchQueryString = !isEmptyQueryString
        val childFriendlyOnly =
                prefs.getBoolean("child-friendly", isChildFriendlyDefault())
        val contentLevel: Int
        val queries = arrayListOf(firestore.collection("shared-stickers").whereEqualTo("listed", true))

        // Child-friendly mode filters the query and uses content level 0. Otherwise the level
        // comes from ChildFriendlyPrefs, or 0 when the fragment is detached.
        contentLevel = if (childFriendlyOnly) {
            for (i in 0 until queries.size) {
                queries[i] = queries[i].whereEqualTo("child-friendly", true)
            }
            0
        } else context?.let {
            ChildFriendlyPrefs.getContentLevel(
                    it
            )
        } ?: 0

        // A fresh load forgets which documents were seen. The held-back stickers are cleared only
        // outside child-friendly mode, and they are not read while that mode is on.
        if (!append) {
            synchronized(documentsPreviouslyAdded) {
                documentsPreviouslyAdded.clear()
            }

            if (!childFriendlyOnly) {
                synchronized(notChildFriendlyList) {
                    notChildFriendlyList.clear()
                }
                nonFriendlyShownCount = 0
            }
        }

        // Firestore work and database reads run off the calling thread.
        BaseActivity.ActivityAsyncTask.factory.create(activity, false).execute {
            buildQueries(
                    hasSearchQueryString, this@CommunityFragment,
                    queries, append, isEmptyQueryString, childFriendlyOnly, contentLevel
            )
        }
    }

    /**
     * Starts again from the first page: drops the cursor and hasMore, resets the scroll listener
     * and replaces the list.
     */
    fun reload() {
        lastDocument = null
        hasMore = false
        endlessScrollListener.reset()
        fetchStickers(false)
    }

    fun hideProgress() {
        progressBar.visibility = View.GONE
    }

    /**
     * Ignores an unchanged query. Before the view exists, the query is only stored, and the first
     * fetch in onViewCreated uses it.
     */
    fun setSearchQuery(query: String?) {
        if (query != searchQuery) {
            searchQuery = query
            if (viewLifecycleOwnerLiveData.value != null) {
                reload()
            }
        }
    }

    fun showProgress() {
        progressBar.visibility = View.VISIBLE
    }

    private fun isChildFriendlyDefault(): Boolean {
        return prefs.getBoolean(
                "child-friendly-supervised-def",
                false
        )
    }

    /**
     * Reads blocked links from the local database, passing 100 and the date 90 days before now.
     */
    private fun loadBlockedLinks(context: Context) {
        val dao = CommunityDao(context)
        dao.openReadableDatabase()

        val currentDate = Date()
        val calendar = Calendar.getInstance()
        calendar.time = currentDate
        calendar.add(Calendar.DAY_OF_MONTH, -90)

        synchronized(blockedSharedLinks) {
            // Checked again inside the lock, because onAttach and buildQueries can both call this
            // concurrently.
            if (!blockedLinksLoaded) {
                blockedSharedLinks.addAll(
                        @Suppress("UNCHECKED_CAST")
                        (dao.fetchBlockedLinks(
                                100,
                                calendar.time
                        ) as Collection<String>)
                )
                blockedLinksLoaded = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager

        if (context is CombineStickersActivity) {
            activity = context
        }

        // Starts loading blocked links early so the first page can be filtered without waiting.
        if (!blockedLinksLoaded) {
            BaseActivity.ActivityAsyncTask.factory.create(
                    activity,
                    false
            ).execute {
                loadBlockedLinks(context)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val displayMetrics = resources.displayMetrics
        // Half the smaller screen side, capped at 300 dp. On a 1080×2340 px screen at density 3
        // this gives min(540, 900) = 540 px.
        maxItemWidth =
                (displayMetrics.widthPixels.coerceAtMost(displayMetrics.heightPixels) / 2)
                        .coerceAtMost(DensityUtil.dpToPx(300))
        itemWidth = maxItemWidth

        mAuth = FirebaseAuth.getInstance()
        firestore = FirebaseFirestore.getInstance()
        prefs = requireContext().getSharedPreferences(
                "alpha.sticker.maker",
                Context.MODE_PRIVATE
        )

        nonFriendlyShownCount = 0

        blockedSharedLinks = HashSet()
        documentsPreviouslyAdded = HashSet()

        if (savedInstanceState != null) {
            // Restores the search saved by onSaveInstanceState.
            searchQuery = savedInstanceState.getString("arg-curr-search")
        }

        // Its available flag decides whether an empty browse result is retried. It is registered
        // in onStart and unregistered in onStop.
        networkCallback = NetworkStatusCallback()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_community, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only a non-blank search is saved.
        if (searchQuery != null && !searchQuery!!.isBlank()) {
            outState.putString("arg-curr-search", searchQuery)
        }
    }

    override fun onStart() {
        super.onStart()
        val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onStop() {
        super.onStop()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        progressBar = view.findViewById(R.id.progressBar)
        recyclerView = view.findViewById(R.id.communityRecyclerView)
        noResultsLayout = view.findViewById(R.id.clNoResults)

        // New lists are created with each view, and the adapter below is bound to them.
        resultList = ArrayList()

        notChildFriendlyList = ArrayList()

        // Recomputes the item width on every layout pass, so rotation or resizing is picked up.
        view.viewTreeObserver.addOnGlobalLayoutListener {
            updateItemWidth(this, view)
        }

        val layoutManager = LinearLayoutManager(context)
        // The adapter reads the width through a lambda and passes clicks to onStickerClicked.
        communityAdapter = CombineStickerAdapter(
            resultList, { getItemWidth(this) }
        ) { sticker: FirestoreSharedSticker ->
            onStickerClicked(
                this,
                sticker
            )
        }

        recyclerView.adapter = communityAdapter

        showProgress()
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        val itemDecoration = DividerItemDecoration(
                context, layoutManager.orientation
        )
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.layoutManager = layoutManager

        // infinite endless scroller, load next page
        lastDocument = null
        // Starts as true so the first scroll can request another page before any result arrives.
        hasMore = true
        endlessScrollListener = object :
                EndlessScrollListener(layoutManager, 1) {
            override fun onLoadMore(page: Int, view: RecyclerView) {
                if (hasMorePages(this@CommunityFragment)) {
                    // The default append value appends the next page.
                    fetchStickers()
                }
            }

            override fun onFirstVisibleChanged(pos: Int, view: RecyclerView) {
                // nothing to do
            }
        }

        recyclerView.addOnScrollListener(endlessScrollListener)

        // The first fetch waits for anonymous sign-in when there is no current user.
        if (mAuth.currentUser == null) {
            showProgress()
            mAuth.signInAnonymously()
                .addOnCompleteListener(requireActivity()) { task ->
                    onSignInComplete(this, task)
                }
        } else {
            fetchStickers()
        }
    }
}
