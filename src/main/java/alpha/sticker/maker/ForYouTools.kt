/*
 * Collects keywords about the user from local packs, tag usage counts and search history, then
 * uses them to query the Firestore collections "shared-links" and "shared-stickers" for suggested
 * sticker packs and stickers. The number of distinct keywords found is graded into a
 * Suggestions.Confidence level. That level sets how long several other cached values stay valid
 * and whether the queries are narrowed by keyword tags or fall back to rank and random sampling.
 * Expensive lookups are cached in object fields with a timestamp, and each cache has its own lock.
 * The blocking public functions wrap suspending Firestore calls in runBlocking and sign in
 * anonymously first; sign-in failure or a caught FirebaseFirestoreException yields an empty
 * result.
 */
@file:OptIn(ExperimentalTime::class)

package alpha.sticker.maker

import alpha.draw.store.ChildFriendlyPrefs
import alpha.sticker.firestore.FirestoreSharedLink
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import app.ads.CountryDetector
import app.packlist.CommunityPackListFragment
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import alpha.draw.store.AppExecutors
import alpha.draw.store.CommunityDao
import app.ads.FilterSubject
import app.ads.PixelStore
import community.SearchEntry
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.jvm.internal.Ref
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.concurrent.withLock
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlin.time.toJavaInstant

object ForYouTools {

    /**
     * Cached result of getConfidence. It is reused only while both it and confidenceTime are
     * non-null and the age is under the level's validity window.
     */
    private var cachedConfidence: Suggestions.Confidence? = null
    private var confidenceTime: Instant? = null

    /**
     * Cached ids built by getIgnoredStickerIds. Its validity window depends on the current
     * confidence.
     */
    private var cachedIgnoredStickers: Set<String>? = null
    private var ignoredStickersTime: Instant? = null

    /**
     * Ids from latestSharedLinks, kept for 10 hours. A failed fetch leaves the previous value and
     * time untouched.
     */
    private var cachedLatestLinks: List<String>? = null
    private var latestLinksTime: Instant? = null

    /**
     * Ids from countrySharedLinks, kept for 20 hours. The cache holds one list regardless of the
     * country argument, so a call with another country inside the window returns the earlier
     * country's ids.
     */
    private var cachedCountryLinks: List<String>? = null
    private var countryLinksTime: Instant? = null

    /**
     * Result of getPackCountByFilter for the EDITABLE filter. It is cached with the same
     * confidence-based window as the ignored ids.
     */
    private var editableStickerCount: Int? = null
    private var editableCountTime: Instant? = null

    private var noEditableStickerCount: Int? = null
    private var noEditableCountTime: Instant? = null

    /**
     * Shared timestamp for all three TopRank thresholds. The thresholds are fetched together from
     * one document, so one time covers the whole map.
     */
    private var topRankTime: Instant? = null
    private var cachedTopRanks: HashMap<TopRank, Double>? = null

    /**
     * Functions that run only blocking calls are guarded by ReentrantLocks. confidenceLock is also
     * taken while ignoreLock or a count lock is held, because those functions call getConfidence.
     * getConfidence takes no other lock, so the nesting only goes one way.
     */
    private val confidenceLock = ReentrantLock()
    private val ignoreLock = ReentrantLock()
    /**
     * Suspending functions use coroutine Mutexes because they hold the lock across Firestore
     * awaits. A Mutex is not reentrant, so nothing inside these locked blocks may call back into a
     * function that takes the same Mutex.
     */
    private val latestLinksLock = Mutex()
    private val countryLinksLock = Mutex()
    private val editableCountLock = ReentrantLock()
    private val noEditableCountLock = ReentrantLock()
    private val topRankLock = Mutex()
    /**
     * Shared source for random page offsets in buildKeywordSuggestions and for the random range
     * bounds in getSuggestedStickers.
     */
    private val rand = Random()

    /**
     * Immutable result of buildKeywordSuggestions. It holds the sampled keywords, the latest and
     * country shared-link ids, the local sticker ids to ignore, and the confidence grade at the
     * time it was built.
     */
    class Suggestions(
        private val keywords: Set<String>,
        private val sharedLinkIds: Set<String>,
        private val sharedStickersIdToIgnore: Set<String>,
        private val confidence: Confidence,
    ) {

        // Ordered from fewest to most known keywords. The thresholds are in getConfidence: under
        // 20 gives NONE, under 80 gives LOW, under 400 gives MEDIUM, and anything else gives HIGH.
        enum class Confidence {
            NONE, LOW, MEDIUM, HIGH
        }

        fun getKeywords(): Set<String> {
            return keywords
        }

        fun getSharedLinkIds(): Set<String> {
            return sharedLinkIds
        }

        fun getSharedStickersIdToIgnore(): Set<String> {
            return sharedStickersIdToIgnore
        }

        fun getConfidence(): Confidence {
            return confidence
        }
    }

    /**
     * Keys of cachedTopRanks. Each one matches the "top-1000", "top-2000" or "top-4000" field of
     * the "top-ranks/shared-stickers" document.
     */
    enum class TopRank {
        TOP_1000, TOP_2000, TOP_4000;
    }

    /**
     * Returns true at once when a user is already signed in. Otherwise it awaits anonymous
     * sign-in, and any exception during that sign-in is logged and turned into false. Every
     * Firestore query here is guarded by this call.
     */
    private suspend fun signInAnonymously(): Boolean {
        val firebase = FirebaseAuth.getInstance()
        val user = firebase.currentUser
        if (user != null) return true
        try {
            firebase.signInAnonymously().await()
            Log.d("ForYouTools", "signInAnonymously:success")
        } catch (e: Exception) {
            Log.d("ForYouTools", "signInAnonymously:error ${e.message}")
            return false
        }
        return true
    }

    /**
     * Blocks the calling thread while it fills the confidence, both pack counts, the ignored ids
     * and the country link cache. Confidence comes first, so the later TTL checks use a fresh
     * grade. The latest-links and top-rank caches are not touched here.
     */
    fun refreshCaches(context: Context) {
        getConfidence(context)
        getEditableStickerCount(context)
        getNoEditableStickerCount(context)
        getIgnoredStickerIds(context)
        // Locale.US.country is "US"; it is passed as the second argument of detectCountryIso.
        val country = Locale.US.country
        val myCountry = CountryDetector.detectCountryIso(context, country)
        runBlocking {
            countrySharedLinks(myCountry)
        }
    }

    /**
     * Appends the entries of new that are not already in input, keeping their order. Duplicates
     * inside new itself are not removed. For example, input [a] with new [a, b, b] becomes [a, b,
     * b], which is why getConfidence runs distinct afterwards.
     */
    private fun addNew(input: MutableList<String>, new: List<String>) {
        val add = new.filter { item -> !input.contains(item) }
        input.addAll(add)
    }

    /**
     * Each pack adds its lowercased name and then every lowercased tag name, so the list can be
     * longer than the number of packs and can hold repeats.
     */
    private fun getEditableKeywords(context: Context, offset: Long, limit: Int): List<String> {
        val keywords = ArrayList<String>()
        // The sort key and direction are picked at random on each call, so the same offset and
        // limit can return different packs from one call to the next.
        val packs = AppExecutors.getInstance().queryPacks(context, offset, limit,
            AppExecutors.PackFilter.EDITABLE, AppExecutors.PackSortKey.entries.random(),
            AppExecutors.SortDirection.entries.random(), null)
        for (pack in packs) {
            val name = pack.name
            keywords.add(name.lowercase())
            val autoTags =
                AppExecutors.getInstance().getPackTagNames(context, pack.identifier, null)
            for (tag in autoTags) {
                keywords.add(tag.lowercase())
            }
        }
        return keywords
    }

    /**
     * Only SearchEntry rows are kept, ordered by timestamp, with surrounding whitespace trimmed.
     * Leading '#' characters are left in place, unlike getSearchHistoryKeywords.
     */
    fun getSearchHistoryKeywordsByTimestamp(
        context: Context,
        skip: Int?, limit: Int?,
    ): List<String> {
        val dao = CommunityDao(context)
        dao.openReadableDatabase()
        val searchHistory = dao.queryHistory(skip,
            CommunityDao.SortOrder.TIMESTAMP, limit).filterIsInstance<SearchEntry>()
        return searchHistory.map { it.text.trim() }
    }

    /**
     * Reads search history in random order and strips leading '#' characters but not whitespace. A
     * null limit is passed through to queryHistory unchanged.
     */
    private fun getSearchHistoryKeywords(
        context: Context,
        limit: Int?,
    ): List<String> {
        val dao = CommunityDao(context)
        dao.openReadableDatabase()
        val searchHistory = dao.queryHistory(null,
            CommunityDao.SortOrder.RANDOM, limit).filterIsInstance<SearchEntry>()
        return searchHistory.map { it.text.trimStart('#') }
    }

    /**
     * Returns up to 40 ids of approved, listed shared links tagged with the country, highest
     * "rank" first, fetched as two pages of 20. The Mutex is held during the network calls, so
     * concurrent callers wait and then get the freshly cached list.
     */
    suspend fun countrySharedLinks(country: String): List<String> {
        countryLinksLock.withLock {
            val cached = cachedCountryLinks
            val time = countryLinksTime
            // For example, a list cached 19 hours ago is returned as it is, while one cached 20
            // hours ago triggers a new fetch.
            if (cached != null && time != null && (Clock.System.now() - time).inWholeHours < 20) {
                return cached
            }
            var ids: List<String> = emptyList()
            // A failed sign-in returns an empty list without caching it, so the next call tries
            // again.
            if (!signInAnonymously()) return ids
            try {
                val firstPage = FirebaseFirestore.getInstance().collection("shared-links")
                    .whereEqualTo("has-approved", true)
                    .whereEqualTo("listed", true)
                    .whereArrayContains("approved-tags", country)
                    .orderBy("rank", Query.Direction.DESCENDING)
                    .limit(20L)
                    .get().await()
                // Second page continues after the last document of the first one
                val secondPage: Iterable<DocumentSnapshot> = if (firstPage.isEmpty) {
                    emptyList()
                } else {
                    FirebaseFirestore.getInstance().collection("shared-links")
                        .whereEqualTo("has-approved", true)
                        .whereEqualTo("listed", true)
                        .whereArrayContains("approved-tags", country)
                        .orderBy("rank", Query.Direction.DESCENDING)
                        .startAfter(firstPage.last())
                        .limit(20L)
                        .get().await()
                }
                // Both pages are joined in rank order. The cache and its time are updated only
                // after both queries succeed.
                ids = firstPage.map { it.id } + secondPage.map { it.id }
                cachedCountryLinks = ids
                countryLinksTime = Clock.System.now()
            } catch (e: FirebaseFirestoreException) {
                Log.d("ForYouTools", "Error in countrySharedLinks(): " + e.message)
            }
            return ids
        }
    }

    /**
     * Same two-page scheme as countrySharedLinks, but it selects HIGH or NORMAL quality links,
     * orders them by newest "create-timestamp" and caches them for 10 hours. It returns at most 40
     * ids, and an empty list on sign-in failure or a Firestore error.
     */
    suspend fun latestSharedLinks(): List<String> {
        latestLinksLock.withLock {
            val cached = cachedLatestLinks
            val time = latestLinksTime
            if (cached != null && time != null && (Clock.System.now() - time).inWholeHours < 10) {
                return cached
            }
            var ids: List<String> = emptyList()
            if (!signInAnonymously()) return ids
            try {
                val firstPage = FirebaseFirestore.getInstance().collection("shared-links")
                    .whereEqualTo("has-approved", true)
                    .whereEqualTo("listed", true)
                    .whereIn("quality",
                        listOf(FirestoreSharedLink.Quality.HIGH, FirestoreSharedLink.Quality.NORMAL))
                    .orderBy("create-timestamp", Query.Direction.DESCENDING)
                    .limit(20L)
                    .get().await()
                // Second page continues after the last document of the first one
                val secondPage: Iterable<DocumentSnapshot> = if (firstPage.isEmpty) {
                    emptyList()
                } else {
                    FirebaseFirestore.getInstance().collection("shared-links")
                        .whereEqualTo("has-approved", true)
                        .whereEqualTo("listed", true)
                        .whereIn("quality",
                            listOf(FirestoreSharedLink.Quality.HIGH, FirestoreSharedLink.Quality.NORMAL))
                        .orderBy("create-timestamp", Query.Direction.DESCENDING)
                        .startAfter(firstPage.last())
                        .limit(20L)
                        .get().await()
                }
                ids = firstPage.map { it.id } + secondPage.map { it.id }
                cachedLatestLinks = ids
                latestLinksTime = Clock.System.now()
            } catch (e: FirebaseFirestoreException) {
                Log.d("ForYouTools", "Error in latestSharedLinks(): " + e.message)
            }
            return ids
        }
    }

    /**
     * Return approved, listed shared sticker packs of the given [quality]
     * created more than [days] days ago, newest first
     */
    fun getSharedLinks(
        context: Context,
        days: Int, quality: Int,
        limit: Int,
    ): List<DocumentSnapshot> {
        // A mutable holder lets the launched coroutine publish its list to this blocking function.
        val result = Ref.ObjectRef<List<DocumentSnapshot>>()
        result.element = emptyList()
        val prefs: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        // runBlocking waits for this job, so result.element is set before the function returns.
        // It is left unchanged when sign-in fails or a Firestore error is caught.
        runBlocking {
            val job = launch {
                // Sign in first and stop if that fails
                if (!signInAnonymously())
                    return@launch

                try {
                    // For example, days = 7 keeps only links whose create-timestamp is more than
                    // seven days before now.
                    val createdBefore = Clock.System.now() - days.days

                    // Lookup sticker packs
                    var queryFirestore = FirebaseFirestore.getInstance()
                        .collection("shared-links")
                        .whereEqualTo("has-approved", true)
                        .whereEqualTo("listed", true)
                        .whereEqualTo("quality", quality)
                        .whereLessThan("create-timestamp", Timestamp(createdBefore.toJavaInstant()))

                    // Filter child friendly links
                    val isChildFriendly =
                        prefs.getBoolean("child-friendly", SettingsActivity.isChildFriendlyByDefault)
                    var childFriendlyContentLevel = 0L
                    // In child-friendly mode the server-side filter does the work and the content
                    // level is never read. Otherwise the level is read here and applied after the
                    // fetch, because that check compares two values per document.
                    if (isChildFriendly) {
                        queryFirestore = queryFirestore.whereEqualTo("approved-child-friendly", true)
                    } else {
                        childFriendlyContentLevel =
                            ChildFriendlyPrefs.getContentLevel(context).toLong()
                    }

                    // Sort from newest to oldest with limit
                    queryFirestore = queryFirestore
                        .orderBy("create-timestamp", Query.Direction.DESCENDING)
                        .limit(limit.toLong())

                    // Fetch query
                    result.element =
                        queryFirestore.get().await().map { it }

                    // Filter last mile content level requirements; a missing
                    // min-content-level counts as 0
                    if (!isChildFriendly)
                        // Only documents whose approved-child-friendly is exactly false are
                        // checked. A missing flag reads as null and the document is kept.
                        result.element = result.element.filter {
                            if (it.getBoolean("approved-child-friendly") == false)
                                childFriendlyContentLevel >= (it.getLong("min-content-level") ?: 0L)
                            else
                                true
                        }

                } catch (e: FirebaseFirestoreException) {
                    // Other exception types are not caught and propagate out of runBlocking to the
                    // caller.
                    Log.d("ForYouTools", "Error in latestSharedLinks(): ${e.message}")
                }
            }
            job.join()
        }
        return result.element
    }

    /**
     * Return the most downloaded listed stickers of the 10 most downloaded
     * high or normal quality shared sticker packs created more than [days] days ago
     */
    fun getTopSharedStickers(
        context: Context,
        days: Int, limit: Int,
    ): List<DocumentSnapshot> {
        // Runs two sequential queries: up to 20 eligible links, then the stickers of the 10 most
        // downloaded of them. Any other exception type escapes runBlocking, as in getSharedLinks.
        val result = Ref.ObjectRef<List<DocumentSnapshot>>()
        result.element = emptyList()
        val prefs =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        runBlocking {
            val job = launch {
                if (!signInAnonymously())
                    return@launch

                try {
                    // The limit argument applies only to the second, sticker query; the link query
                    // is always capped at 20.
                    val createdBefore = Clock.System.now() - days.days
                    var queryFirestore = FirebaseFirestore.getInstance()
                        .collection("shared-links")
                        .whereEqualTo("has-approved", true)
                        .whereEqualTo("listed", true)
                        .whereIn(
                            "quality",
                            listOf(FirestoreSharedLink.Quality.HIGH, FirestoreSharedLink.Quality.NORMAL)
                        )
                        .whereLessThan("create-timestamp", Timestamp(createdBefore.toJavaInstant()))

                    // Filter child friendly links
                    val isChildFriendly =
                        prefs.getBoolean("child-friendly", SettingsActivity.isChildFriendlyByDefault)
                    var childFriendlyContentLevel = 0L
                    if (isChildFriendly) {
                        queryFirestore = queryFirestore.whereEqualTo("approved-child-friendly", true)
                    } else {
                        childFriendlyContentLevel =
                            ChildFriendlyPrefs.getContentLevel(context).toLong()
                    }

                    // Sort from newest to oldest with limit
                    queryFirestore = queryFirestore
                        .orderBy("create-timestamp", Query.Direction.DESCENDING)
                        .limit(20)

                    // Filter last mile content level requirements; a missing
                    // min-content-level counts as 0
                    var resultLinks = queryFirestore.get().await().map { it } // fetch shared links
                    if (!isChildFriendly) {
                        resultLinks = resultLinks.filter {
                            if (it.getBoolean("approved-child-friendly") == false)
                                childFriendlyContentLevel >= (it.getLong("min-content-level") ?: 0L)
                            else
                                true
                        }
                    }

                    // Ids of the 10 most downloaded links
                    val ids = resultLinks
                        .sortedByDescending { it.getLong("approved-downloads") ?: 0L }
                        .take(10)
                        .map { it.id }
                    // Firestore rejects an "in" filter with an empty list, so the function returns
                    // early and the result stays empty. take(10) above keeps the list to at most
                    // 10 ids.
                    if (ids.isEmpty()) return@launch

                    // Sort from most downloaded to least downloaded with limit
                    result.element = FirebaseFirestore.getInstance()
                        .collection("shared-stickers")
                        .whereEqualTo("listed", true)
                        .whereIn("shared-link-id", ids)
                        .orderBy("rank-downloads", Query.Direction.DESCENDING)
                        .limit(limit.toLong())
                        .get()
                        .await()
                        .map { it }

                } catch (e: FirebaseFirestoreException) {
                    Log.d("ForYouTools", "Error in getLatestSharedStickers(): ${e.message}")
                }
            }
            job.join()
        }
        return result.element
    }

    /**
     * Builds ids of the form "<pack document id>_<image file name>" for every sticker in local
     * packs that carry a Firestore reference. The cache lasts 40, 120, 300 or 600 seconds for
     * NONE, LOW, MEDIUM or HIGH confidence.
     */
    fun getIgnoredStickerIds(context: Context): Set<String> {
        ignoreLock.withLock {

            val cachedIgnored = cachedIgnoredStickers
            val ignoredTime = ignoredStickersTime
            if (cachedIgnored != null && ignoredTime != null) {
                var counterSeconds = 0
                // getConfidence is called while ignoreLock is held. Its own cache may be refreshed
                // here, which rebuilds keyword lists from local storage before this function
                // continues.
                val confidence = getConfidence(context)
                when (confidence) {
                    Suggestions.Confidence.NONE -> counterSeconds = 40
                    Suggestions.Confidence.LOW -> counterSeconds = 120
                    Suggestions.Confidence.MEDIUM -> counterSeconds = 300
                    Suggestions.Confidence.HIGH -> counterSeconds = 600
                }
                // For example, at MEDIUM confidence a set cached 299 seconds ago is reused, and at
                // 300 seconds it is rebuilt.
                val diff = (Clock.System.now() - ignoredTime).inWholeSeconds
                if (diff < counterSeconds) return cachedIgnored
            }
            val ignoredStickersList = HashSet<String>()
            for (pack in AppExecutors.getInstance().getPackMetadataList(context)) {
                // Packs without a Firestore reference are skipped. For the others, only the last
                // path segment of the reference is used as the document id.
                val packPath = pack.firestoreReference ?: continue
                val packDocId = FirebaseFirestore.getInstance().document(packPath).id
                val stickers = AppExecutors.getInstance().getStickersForPack(context, pack.packIdentifier)
                for (sticker in stickers) {
                    ignoredStickersList.add(packDocId + "_" + sticker.imageFileName)
                }
            }
            cachedIgnoredStickers = ignoredStickersList
            ignoredStickersTime = Clock.System.now()
            return ignoredStickersList
        }
    }

    /**
     * Approved, listed shared links for the user's keywords (by "rank", 20 at most), of the given
     * quality.
     */
    fun getSuggestedSharedLinks(context: Context, quality: Int): List<DocumentSnapshot> {
        val prefs: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        val links = Ref.ObjectRef<List<DocumentSnapshot>>()
        links.element = emptyList()
        // Built before the coroutine starts. With the default loadSharedLinks it also blocks on
        // the latest and country link queries, which fill those caches.
        val suggestions = buildKeywordSuggestions(context, 10)
        runBlocking {
            val job = launch {
                if (!signInAnonymously()) {
                    return@launch
                }
                try {
                    var query: Query = FirebaseFirestore.getInstance().collection("shared-links")
                        .whereEqualTo("has-approved", true)
                        .whereEqualTo("listed", true)

                    // Keywords only narrow the query when the suggestions are confident enough
                    val useTags = when (suggestions.getConfidence()) {
                        Suggestions.Confidence.MEDIUM,
                        Suggestions.Confidence.HIGH -> suggestions.getKeywords().isNotEmpty()
                        Suggestions.Confidence.NONE,
                        Suggestions.Confidence.LOW -> false
                    }

                    if (useTags) {
                        val tags: ArrayList<String> = ArrayList()
                        for (keyword in suggestions.getKeywords()) {
                            // Only keywords that yield tags contribute; a multi-word keyword also adds its words
                            // joined with '_' and with no separator.
                            val parts = CommunityPackListFragment.wordPattern.split(CommunityPackListFragment.normalizeText(keyword))
                            val (keywordTags, words) = CommunityPackListFragment.buildSearchTokens(parts.toSet())
                            if (keywordTags.isNotEmpty()) {
                                if (words.size > 1) {
                                    keywordTags.add(CommunityPackListFragment.joinWords(words, '_'))
                                    keywordTags.add(CommunityPackListFragment.joinWords(words))
                                }
                                tags.addAll(keywordTags)
                            }
                        }

                        // Shuffling before distinct().take(10) means a different random subset of
                        // tags is sent on each call when there are more than 10.
                        tags.shuffle()
                        // array-contains-any accepts at most 10 values
                        if (tags.isNotEmpty())
                            query = query.whereArrayContainsAny("approved-tags", tags.distinct().take(10))
                    }

                    val childFriendly = prefs.getBoolean("child-friendly", SettingsActivity.isChildFriendlyByDefault)
                    var contentLevel = 0L
                    if (childFriendly) {
                        query = query.whereEqualTo("approved-child-friendly", true)
                    } else {
                        contentLevel = ChildFriendlyPrefs.getContentLevel(context).toLong()
                    }

                    // The quality filter below is applied after this limit of 20. For example, if
                    // only 6 of the 20 top-ranked documents have the requested quality, only 6 are
                    // returned.
                    val results = query.orderBy("rank", Query.Direction.DESCENDING).limit(20L).get()
                    val snapshot = results.await()

                    val documents = snapshot.map { it }
                    // getLong returns null for a missing field, and null never equals the
                    // requested quality, so such documents are dropped.
                    links.element = documents.filter { it.getLong("quality") == quality.toLong() }

                    if (!childFriendly) {
                        // Drop links that are not child friendly and need a higher content level than allowed
                        links.element = links.element.filter { document ->
                            if (document.getBoolean("approved-child-friendly") == false) {
                                contentLevel >= (document.getLong("min-content-level") ?: 0L)
                            } else {
                                true
                            }
                        }
                    }
                } catch (e: FirebaseFirestoreException) {
                    Log.d("ForYouTools", "Error in getSuggestedSharedLinks(): " + e.message)
                }
            }
            job.join()
        }
        return links.element
    }

    /**
     * Returns de-duplicated "shared-stickers" documents. They are picked either above the TOP_1000
     * download rank threshold or by keyword tags, each query starting at a random point of the
     * "random" field. Sign-in failure or a Firestore error yields whatever was collected so far,
     * which may be empty.
     */
    fun getSuggestedStickers(
        context: Context,
        limit: Int,
    ): List<DocumentSnapshot> {
        var stickers = mutableListOf<DocumentSnapshot>()
        val preferences: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        val suggestions = buildKeywordSuggestions(context, 10)
        // runBlocking does not return until the launched block finishes, so the list returned
        // below is complete rather than still being filled.
        runBlocking {
            val job = launch {
                if (!signInAnonymously()) return@launch
                try {
                    var query: Query =
                        FirebaseFirestore.getInstance().collection("shared-stickers").whereEqualTo(
                            "listed", true
                        )

                    val childFriendly =
                        preferences.getBoolean("child-friendly", SettingsActivity.isChildFriendlyByDefault)
                    var contentLevel = 0L

                    if (childFriendly) {
                        query = query.whereEqualTo("approved-child-friendly", true)
                    } else {
                        contentLevel = ChildFriendlyPrefs.getContentLevel(context).toLong()
                    }

                    val queries = ArrayList<Query>()

                    // Low-confidence users get popular stickers instead of keyword matches,
                    // because too few keywords are known to narrow the query usefully.
                    val fetchByRank = when (suggestions.getConfidence()) {
                        Suggestions.Confidence.NONE,
                        Suggestions.Confidence.LOW -> {
                            true
                        }

                        Suggestions.Confidence.MEDIUM,
                        Suggestions.Confidence.HIGH -> {
                            false
                        }
                    }

                    if (fetchByRank) {
                        // getTopRank returns 0.0 when the document is missing or cannot be read,
                        // and the filter then admits any sticker whose rank-downloads is at least
                        // 0.
                        val topRank = getTopRank(TopRank.TOP_1000)

                        queries.add(query.whereGreaterThanOrEqualTo("rank-downloads", topRank))
                    } else {
                        val tags = ArrayList<String>()
                        for (tag in suggestions.getKeywords()) {
                            val words = CommunityPackListFragment.wordPattern.split(CommunityPackListFragment.normalizeText(tag))
                            val (found, parts) = CommunityPackListFragment.buildSearchTokens(words.toSet())
                            if (found.isNotEmpty()) {
                                // A multi-word tag also adds its parts joined with '_' plus the
                                // form joined with no separator, so both spellings can match.
                                if (parts.size > 1) {
                                    found.add(CommunityPackListFragment.joinWords(parts, '_'))
                                    found.add(CommunityPackListFragment.joinWords(parts))
                                }
                                tags.addAll(found)
                            }
                        }
                        tags.shuffle()
                        val uniqueTags = tags.distinct()
                        // Query the tags in chunks of 10, at most three chunks
                        for (i in uniqueTags.indices step 10) {
                            val chunk = uniqueTags.subList(i, min(i + 10, uniqueTags.size))
                            // For example, 25 unique tags give chunks [0,10), [10,20) and [20,25).
                            // With 35 tags, the chunk starting at 30 is built, then skipped by
                            // this check.
                            if (i >= 30) break
                            queries.add(query.whereArrayContainsAny("approved-tags", chunk))
                        }
                    }
                    // Each query gets a random threshold and a random side of it, ascending by
                    // "random". This samples a different slice of the collection each call while
                    // still using an equality-plus-range index.
                    for (i in queries.indices) {
                        val query = queries[i]
                        val queryAnything = rand.nextBoolean()
                        if (queryAnything) {
                            queries[i] = query.whereGreaterThanOrEqualTo(
                                "random",
                                rand.nextInt(Int.MAX_VALUE)
                            ).orderBy(
                                "random", Query.Direction.ASCENDING
                            )
                        } else {
                            queries[i] = query.whereLessThan(
                                "random",
                                rand.nextInt(Int.MAX_VALUE)
                            ).orderBy(
                                "random",
                                Query.Direction.ASCENDING
                            )
                        }
                    }
                    // The limit applies per query. With three tag chunks and limit 20, up to 60
                    // documents can be gathered before de-duplication.
                    for (i in queries.indices) {
                        queries[i] = queries[i].limit(limit.toLong())
                    }

                    // Queries run one after another. A document found by an earlier chunk is
                    // skipped, so the first occurrence wins.
                    for (i in queries.indices) {
                        val querySnapshot = queries[i].get().await()
                        for (snapshot in querySnapshot.documents) {
                            if (stickers.any { it.id == snapshot.id }) {
                                continue
                            }
                            stickers.add(snapshot)
                        }
                    }

                    // Drop stickers not approved as child friendly that need a higher content level
                    if (!childFriendly) {
                        stickers = stickers.filter {
                            if (it.getBoolean("approved-child-friendly") == false) {
                                contentLevel >= (it.getLong("min-content-level") ?: 0L)
                            } else {
                                true
                            }
                        }.toMutableList()
                    }

                    // Sorts ascending by rank-downloads. If a document has no rank-downloads, its
                    // comparison returns 0 when it is the first operand, and its value counts as
                    // 0.0 when it is the second.
                    if (stickers.size > 1) {
                        stickers.sortWith(Comparator { o1, o2 ->
                            val rank1 = o1.getDouble("rank-downloads")
                            val rank2 = o2.getDouble("rank-downloads")
                            rank1?.compareTo(rank2 ?: 0.0) ?: 0
                        })
                    }
                } catch (e: FirebaseFirestoreException) {
                    Log.d("ForYouTools", "Error in getSuggestedSharedStickers(): ${e.message}")
                }
            }
            job.join()
        }
        return stickers
    }

    /**
     * Returns the cached threshold for topRank while the map is under 24 hours old. Otherwise it
     * fetches all three thresholds from "top-ranks/shared-stickers". It returns 0.0 on sign-in
     * failure, a missing document or a Firestore error, and none of those cases are cached.
     */
    suspend fun getTopRank(topRank: TopRank): Double {
        topRankLock.withLock {
            val ranks = cachedTopRanks
            val time = topRankTime
            if (ranks != null && time != null) {
                if ((Clock.System.now() - time).inWholeHours < 24) {
                    val cachedRank = ranks[topRank]
                    if (cachedRank != null) return cachedRank
                } else {
                    // An expired map is emptied but kept, and topRankTime stays old. The fetch
                    // below refills the same map object, and if the fetch fails, later calls land
                    // here again.
                    ranks.clear()
                }
            }
            var rank = 0.0
            if (!signInAnonymously()) return rank
            try {
                val documentSnapshot = FirebaseFirestore.getInstance().collection("top-ranks")
                    .document("shared-stickers").get().await()
                if (documentSnapshot.exists()) {
                    val top1000 = documentSnapshot.getDouble("top-1000") ?: 0.0
                    val top2000 = documentSnapshot.getDouble("top-2000") ?: 0.0
                    val top4000 = documentSnapshot.getDouble("top-4000") ?: 0.0

                    var map = cachedTopRanks
                    // Missing fields are stored as 0.0, so a document without "top-2000", for
                    // example, caches 0.0 for TOP_2000.
                    if (map == null) map = HashMap()
                    map.put(TopRank.TOP_1000, top1000)
                    map.put(TopRank.TOP_2000, top2000)
                    map.put(TopRank.TOP_4000, top4000)
                    map[topRank]?.let { rank = it }

                    cachedTopRanks = map
                    topRankTime = Clock.System.now()
                }
            } catch (e: FirebaseFirestoreException) {
                Log.d("ForYouTools", "Error getting top-rank document: " + e.message)
            }
            return rank
        }
    }

    /**
     * Gathers keywords in this order: a random window of editable packs, a random window of other
     * packs, the top pixel tags and long-pixel tags by count, and random search history. Each
     * source is asked for limit items. The combined list is then shuffled and cut to limit, so
     * each call returns a different mix.
     */
    fun buildKeywordSuggestions(context: Context, limit: Int, loadSharedLinks: Boolean = true): Suggestions {

        val ids = mutableListOf<String>()

        val editableSize = getEditableStickerCount(context)
        // This picks a random start so that a full window of limit packs fits. For example, with
        // 50 packs and limit 10, nextInt gives 0 to 49, which is then capped at 40. With 5 packs
        // the cap is 0, and with 0 packs nextInt(1) gives 0.
        var skip = rand.nextInt(editableSize.coerceAtLeast(1))
        skip = skip.coerceAtMost((editableSize - limit).coerceAtLeast(0))
        val myPacks = getEditableKeywords(context, skip.toLong(), limit)
        Log.d("ForYouTools", "\tmyPacksKeywords: $myPacks")
        addNew(ids, myPacks)

        val noEditableSize = getNoEditableStickerCount(context)
        skip = rand.nextInt(noEditableSize.coerceAtLeast(1))
        skip = skip.coerceAtMost((noEditableSize - limit).coerceAtLeast(0))
        val downloadedPacks = getNoEditableKeywords(context, skip.toLong(), limit)
        Log.d("ForYouTools", "\tdownloadedPacksKeywords: $downloadedPacks")
        addNew(ids, downloadedPacks)

        // The last argument is the text "0,10" when limit is 10; it is built from limit and passed
        // as the range string for getPixelCounts.
        val pixel = PixelStore(context, FilterSubject.TAGS).run {
            openReadDatabase()
            getPixelCounts("pixel_count DESC", null, null, "0,$limit").map { it.key }
        }
        Log.d("ForYouTools", "\tpixelKeywords: $pixel")
        addNew(ids, pixel,)

        val longPixel = PixelStore(context, FilterSubject.TAGS).run {
            openReadDatabase()
            getLongPixelCounts("pixel_count DESC", null, null, "0,$limit").map { it.key }
        }
        Log.d("ForYouTools", "\tlongPixelKeywords: $longPixel")

        addNew(ids, longPixel)

        val searchHistory = getSearchHistoryKeywords(context, limit)
        Log.d("ForYouTools", "\tsearchHistoryKeywords: $searchHistory")
        addNew(ids, searchHistory)

        // Read before the shuffle. If its cache expired, the keyword sources are read again with
        // up to 401 entries each.
        val confidence = getConfidence(context)
        Collections.shuffle(ids)
        // Duplicates that addNew let through inside one source collapse in the set, so the result
        // can hold fewer than limit keywords.
        val keywords = ids.take(limit).toMutableSet()
        var links: Set<String> = emptySet()

        if (loadSharedLinks) {
            val country = Locale.US.country
            val myCountry = CountryDetector.detectCountryIso(context, country)
            // Blocks the calling thread until both link lists are available. Each list comes from
            // its cache when fresh, and a failed query adds nothing.
            runBlocking {
                links = (latestSharedLinks() + countrySharedLinks(myCountry)).toSet()
            }
        }

        val ignore = getIgnoredStickerIds(context)

        Log.d("ForYouTools", "Keywords: $keywords")
        Log.d("ForYouTools", "latestAndTopCountryShareLinks: $links")
        Log.d("ForYouTools", "confidence: ${confidence.name}")
        Log.d("ForYouTools", "\n")
        return Suggestions(keywords, links, ignore, confidence)
    }

    /**
     * Same as getEditableKeywords but for the NO_EDITABLE filter, with a random sort key and
     * direction on each call.
     */
    fun getNoEditableKeywords(context: Context, offset: Long, limit: Int): List<String> {
        val keywords = ArrayList<String>()
        val packs =
            AppExecutors.getInstance().queryPacks(context, offset, limit,
                AppExecutors.PackFilter.NO_EDITABLE, AppExecutors.PackSortKey.entries.random(),
                AppExecutors.SortDirection.entries.random(), null)
        for (pack in packs) {
            val name = pack.name
            keywords.add(name.lowercase())
            val autoTags =
                AppExecutors.getInstance().getPackTagNames(context, pack.identifier, null)
            for (tag in autoTags) {
                keywords.add(tag.lowercase())
            }
        }
        return keywords
    }

    /**
     * Caches the NO_EDITABLE pack count for 40, 120, 300 or 600 seconds according to the current
     * confidence. getConfidence runs while noEditableCountLock is held.
     */
    fun getNoEditableStickerCount(context: Context): Int {
        noEditableCountLock.withLock {
            val cachedCount = noEditableStickerCount
            val countTime = noEditableCountTime
            if (cachedCount != null && countTime != null) {
                var counterSeconds = 0
                val confidence = getConfidence(context)
                when (confidence) {
                    Suggestions.Confidence.NONE -> counterSeconds = 40
                    Suggestions.Confidence.LOW -> counterSeconds = 120
                    Suggestions.Confidence.MEDIUM -> counterSeconds = 300
                    Suggestions.Confidence.HIGH -> counterSeconds = 600
                }
                val diff = (Clock.System.now() - countTime).inWholeSeconds
                if (diff < counterSeconds) return cachedCount
            }
            val count =
                AppExecutors.getInstance().getPackCountByFilter(context, AppExecutors.PackFilter.NO_EDITABLE)
            noEditableStickerCount = count
            noEditableCountTime = Clock.System.now()
            return count
        }
    }

    /**
     * Caches the EDITABLE pack count with the same confidence-based windows as
     * getNoEditableStickerCount. buildKeywordSuggestions uses this count to choose its random
     * offset.
     */
    fun getEditableStickerCount(context: Context): Int {
        editableCountLock.withLock {
            val cachedCount = editableStickerCount
            val countTime = editableCountTime
            if (cachedCount != null && countTime != null) {
                var counterSeconds = 0
                val confidence = getConfidence(context)
                when (confidence) {
                    Suggestions.Confidence.NONE -> counterSeconds = 40
                    Suggestions.Confidence.LOW -> counterSeconds = 120
                    Suggestions.Confidence.MEDIUM -> counterSeconds = 300
                    Suggestions.Confidence.HIGH -> counterSeconds = 600
                }
                val diff = (Clock.System.now() - countTime).inWholeSeconds
                if (diff < counterSeconds) return cachedCount
            }
            val count =
                AppExecutors.getInstance().getPackCountByFilter(context, AppExecutors.PackFilter.EDITABLE)
            editableStickerCount = count
            editableCountTime = Clock.System.now()
            return count
        }
    }

    /**
     * Counts the distinct keywords from editable packs, other packs, long pixel counts and search
     * history, and grades the count. Unlike buildKeywordSuggestions, it reads only the long pixel
     * counts. The grade is cached for 30, 120, 600 or 7200 seconds for NONE, LOW, MEDIUM or HIGH.
     */
    fun getConfidence(context: Context): Suggestions.Confidence {
        confidenceLock.withLock {

            val cached = cachedConfidence
            val time = confidenceTime
            if (cached != null && time != null) {
                // The more keywords are known, the longer the cached confidence stays valid
                var counterSeconds = 0
                when (cached) {
                    Suggestions.Confidence.NONE -> counterSeconds = 30
                    Suggestions.Confidence.LOW -> counterSeconds = 120
                    Suggestions.Confidence.MEDIUM -> counterSeconds = 600
                    Suggestions.Confidence.HIGH -> counterSeconds = 7200
                }
                val diff = (Clock.System.now() - time).inWholeSeconds
                if (diff < counterSeconds) return cached
            }

            // Each source is asked for at most 401 entries, one more than the HIGH threshold. That
            // lets a single large source reach HIGH on its own.
            val maxKeywords = 401
            val confidence: Suggestions.Confidence

            val keywords = ArrayList<String>()
            val skip = 0
            val myPacks: List<String> = getEditableKeywords(context, skip.toLong(), maxKeywords)
            addNew(keywords, myPacks)

            val downloadedPacks =
                getNoEditableKeywords(context, skip.toLong(), maxKeywords)
            addNew(keywords, downloadedPacks)

            val pixel = PixelStore(context, FilterSubject.TAGS).run {
                openReadDatabase()
                getLongPixelCounts("pixel_count DESC", null, null, "0,$maxKeywords").map { it.key }
            }
            addNew(keywords, pixel)

            val searchHistory = getSearchHistoryKeywords(context, maxKeywords)
            addNew(keywords, searchHistory)
            // addNew keeps repeats that come from within one source, so this pass is needed before
            // the count is graded.
            val distinctKeywords = keywords.distinct()
            keywords.clear()
            keywords.addAll(distinctKeywords)

            Log.d("ForYouTools", "\tconfidence keywords size: " + keywords.size)
            Log.d("ForYouTools", "\tconfidence keywords: $keywords\n")

            // For example, 75 distinct keywords are at least 20 but under 80, which gives LOW. A
            // list of exactly 400 reaches HIGH.
            if (keywords.size < 20) confidence = Suggestions.Confidence.NONE else if (keywords.size < 80) confidence =
                Suggestions.Confidence.LOW else if (keywords.size < 400) confidence =
                Suggestions.Confidence.MEDIUM else confidence = Suggestions.Confidence.HIGH

            cachedConfidence = confidence
            confidenceTime = Clock.System.now()
            return confidence
        }

    }

    /**
     * Mixes the latest links with a confidence-scaled share of the country links, shuffles them,
     * and stores up to limit ids in result. coroutineScope waits for the launched block, so result
     * is set when the call returns.
     */
    private suspend fun sampleStickers(
        country: String,
        confidence: Suggestions.Confidence,
        result: Ref.ObjectRef<List<*>>,
        limit: Int
    ) = coroutineScope {
        // For example, with 40 country links the sample is 40 for NONE, 30 for LOW, 20 for MEDIUM
        // and 10 for HIGH. Both countrySharedLinks calls go through the same 20-hour cache.
        launch {
            // Get links
            val links = countrySharedLinks(country)

            // Get sample size
            val sampleSize = when (confidence) {
                Suggestions.Confidence.NONE -> links.size
                Suggestions.Confidence.LOW -> (links.size * 0.75).roundToInt()
                Suggestions.Confidence.MEDIUM -> (links.size * 0.50).roundToInt()
                Suggestions.Confidence.HIGH -> (links.size * 0.25).roundToInt()
            }

            // Create shuffled sticker array
            result.element = latestSharedLinks().plus(
                countrySharedLinks(country).take(sampleSize)
            ).shuffled().take(limit).toList()
        }
    }

    /**
     * Warms the top-rank, latest-links and country-links caches in that order, with label used as
     * the country tag. coroutineScope does not return until all three finish.
     */
    suspend fun refreshStickers(label: String) = coroutineScope {
        launch {
            getTopRank(TopRank.TOP_1000)
            latestSharedLinks()
            countrySharedLinks(label)
        }
    }
}
