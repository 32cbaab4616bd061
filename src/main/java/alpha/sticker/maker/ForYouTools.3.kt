@file:OptIn(ExperimentalTime::class)

package alpha.sticker.maker

import actions.ActionGetCountryCode
import alpha.sticker.firestore.FirestoreSharedLink
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import managers.ManagerSearch
import managers.PacksManager
import pixel.PixelKeywords
import java.util.Collections
import java.util.Locale
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.Instant

object ForYouTools {

    private var cachedConfidence: Suggestions.Confidence? = null
    private var confidenceTime: Instant? = null

    private var cachedIgnoredStickers: Set<String>? = null
    private var ignoredStickersTime: Instant? = null

    private var cachedLatestLinks: List<String>? = null
    private var latestLinksTime: Instant? = null

    private var cachedCountryLinks: List<String>? = null
    private var countryLinksTime: Instant? = null

    private var editableStickerCount: Int? = null
    private var editableCountTime: Instant? = null

    private var noEditableStickerCount: Int? = null
    private var noEditableCountTime: Instant? = null

    private var topRankTime: Instant? = null
    private var cachedTopRanks: HashMap<TopRank, Double>? = null

    private val confidenceLock = ReentrantLock()
    private val ignoreLock = ReentrantLock()
    private val latestLinksLock = ReentrantLock()
    private val countryLinksLock = ReentrantLock()
    private val editableCountLock = ReentrantLock()
    private val noEditableCountLock = ReentrantLock()
    private val topRankLock = ReentrantLock()
    private val rand = Random()

    /**
     * Immutable result of buildKeywordSuggestions: keywords, shared link ids, sticker ids to skip,
     * and the confidence they were built with.
     */
    class Suggestions(
        private val keywords: Set<String>,
        private val sharedLinkIds: Set<String>,
        private val sharedStickersIdToIgnore: Set<String>,
        private val confidence: Confidence,
    ) {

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
     * Each value is read from the field of the same number in the top-ranks/shared-stickers
     * document.
     */
    enum class TopRank {
        TOP_1000, TOP_2000, TOP_4000;
    }

    /**
     * An already signed-in user counts as success. Any sign-in exception is reported as false
     * rather than thrown.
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

    fun refreshCaches(context: Context) {
        // Confidence is computed first, so the count and ignore caches below take their lifetimes
        // from a fresh value.
        getConfidence(context)
        getEditableStickerCount(context)
        getNoEditableStickerCount(context)
        getIgnoredStickerIds(context)
        val country = Locale.US.country
        val myCountry = ActionGetCountryCode.invoke(context, country)
        // Blocks the calling thread until the country query completes.
        runBlocking {
            countrySharedLinks(myCountry)
        }
    }

    /**
     * Each new item is checked only against input as it was before this call. Duplicates within
     * new itself are therefore all added. Existing order is kept, and new items are appended.
     */
    private fun addNew(input: MutableList<String>, new: List<String>) {
        val add = new.filter { item -> !input.contains(item) }
        input.addAll(add)
    }

    private fun getEditableKeywords(context: Context, offset: Long, limit: Int): List<String> {
        val keywords = ArrayList<String>()
        // Sort and order are picked at random on every call, so the same offset and limit can
        // return different packs.
        val packs = PacksManager.getInstance().getPacks(context, offset, limit,
            PacksManager.SearchIn.EDITABLE, PacksManager.SortBy.entries.random(),
            PacksManager.OrderBy.entries.random(), null)
        for (pack in packs) {
            val name = pack.name
            // Names and auto tags are lowercased and may repeat. Callers remove duplicates through
            // addNew.
            keywords.add(name.lowercase())
            val autoTags =
                PacksManager.getInstance().getPackAutoTags(context, pack.identifier, null)
            for (tag in autoTags) {
                keywords.add(tag.lowercase())
            }
        }
        return keywords
    }

    fun getSearchHistoryKeywordsByTimestamp(
        context: Context,
        skip: Int?, limit: Int?,
    ): List<String> {
        val managerSearch = ManagerSearch(context)
        managerSearch.startDatabase()
        val searchHistory = managerSearch.getSearchHistory(skip,
            ManagerSearch.OrderBy.TIMESTAMP, limit)
        // Surrounding whitespace is trimmed. A leading '#' is kept.
        return searchHistory.map { it.text.trim() }
    }

    private fun getSearchHistoryKeywords(
        context: Context,
        limit: Int?,
    ): List<String> {
        val managerSearch = ManagerSearch(context)
        managerSearch.startDatabase()
        val searchHistory = managerSearch.getSearchHistory(null,
            ManagerSearch.OrderBy.RANDOM, limit)
        // Only leading '#' characters are removed. Whitespace is kept, unlike in the timestamp
        // variant.
        return searchHistory.map { it.text.trimStart('#') }
    }

    suspend fun countrySharedLinks(country: String): List<String> {
        // The lock is held across the network awaits, so concurrent callers wait for one query
        // instead of each sending their own.
        countryLinksLock.withLock {
            val cached = cachedCountryLinks
            val time = countryLinksTime
            // One list is cached regardless of country. Within 20 hours, a call with another
            // country returns the list fetched for the first one.
            if (cached != null && time != null && (Clock.System.now() - time).inWholeHours < 20) {
                return cached
            }
            var ids: List<String> = emptyList()
            // A failed sign-in returns an empty list and leaves the cache untouched, so the next
            // call tries again.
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
                // At most 40 ids are returned: two pages of 20 ordered by rank.
                ids = firstPage.map { it.id } + secondPage.map { it.id }
                cachedCountryLinks = ids
                countryLinksTime = Clock.System.now()
            } catch (e: FirebaseFirestoreException) {
                Log.d("ForYouTools", "Error in countrySharedLinks(): " + e.message)
            }
            return ids
        }
    }

    suspend fun latestSharedLinks(): List<String> {
        latestLinksLock.withLock {
            val cached = cachedLatestLinks
            val time = latestLinksTime
            // Cached for 10 hours.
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
                // At most 40 ids are returned, newest first by create-timestamp.
                ids = firstPage.map { it.id } + secondPage.map { it.id }
                cachedLatestLinks = ids
                latestLinksTime = Clock.System.now()
            } catch (e: FirebaseFirestoreException) {
                Log.d("ForYouTools", "Error in latestSharedLinks(): " + e.message)
            }
            return ids
        }
    }

    fun getSharedLinkIds(
        context: Context,
        freq1: Int, freq2: Int,
        count: Int,
    ): List<String> {
        val ids: List<String> = emptyList()
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        runBlocking {
            val job = launch {
            }
            job.join()
        }
        return ids
    }

    fun getTopSharedStickers(
        context: Context,
        freq1: Int, freq2: Int,
    ): List<String> {
        val result: List<String> = emptyList()
        val sharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        runBlocking {
            val job = launch {
            }
            job.join()
        }
        return result
    }

    fun getIgnoredStickerIds(context: Context): Set<String> {
        ignoreLock.withLock {

            val cachedIgnored = cachedIgnoredStickers
            val ignoredTime = ignoredStickersTime
            // The cache lifetime follows the current confidence: 40 s for NONE up to 600 s for
            // HIGH. getConfidence takes confidenceLock while ignoreLock is held. getConfidence
            // must not call back into this method, or the two locks could be taken in opposite
            // orders.
            if (cachedIgnored != null && ignoredTime != null) {
                var counterSeconds = 0
                val confidence = getConfidence(context)
                when (confidence) {
                    Suggestions.Confidence.NONE -> counterSeconds = 40
                    Suggestions.Confidence.LOW -> counterSeconds = 120
                    Suggestions.Confidence.MEDIUM -> counterSeconds = 300
                    Suggestions.Confidence.HIGH -> counterSeconds = 600
                }
                val diff = (Clock.System.now() - ignoredTime).inWholeSeconds
                if (diff < counterSeconds) return cachedIgnored
            }
            val ignoredStickersList = HashSet<String>()
            for (pack in PacksManager.getInstance().getAllPublishedPacks(context)) {
                // Packs without an id are skipped. Only the last path segment of the document path
                // is used. Each entry has the form <that segment>_<sticker id>.
                val packId = pack.id ?: continue
                val packName = FirebaseFirestore.getInstance().document(packId).id
                val stickers = PacksManager.getInstance().getStickersWithData(context, pack.uid)
                for (sticker in stickers) {
                    ignoredStickersList.add(packName + "_" + sticker.id)
                }
            }
            cachedIgnoredStickers = ignoredStickersList
            ignoredStickersTime = Clock.System.now()
            return ignoredStickersList
        }
    }

    fun getSuggestedSharedLinks(context: Context, count: Int): List<String> {
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        val suggested: List<String> = emptyList()
        val keywords = buildKeywordSuggestions(context, 10)
        runBlocking {
            val job = launch {
            }
            job.join()
        }
        return suggested
    }

    fun getSuggestedStickers(
        context: Context,
        count: Int,
    ): List<String> {
        val stickersIds = ArrayList<String>()
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
        val keywords = buildKeywordSuggestions(context, 10)
        runBlocking {
            val job = launch {
            }
            job.join()
        }
        return stickersIds.take(count)
    }

    suspend fun getTopRank(topRank: TopRank): Double {
        topRankLock.withLock {
            val ranks = cachedTopRanks
            val time = topRankTime
            if (ranks != null && time != null) {
                // Within 24 hours a cached entry is returned. A stale map is emptied, and then
                // refilled below if the document exists.
                if ((Clock.System.now() - time).inWholeHours < 24) {
                    val cachedRank = ranks[topRank]
                    if (cachedRank != null) return cachedRank
                } else {
                    ranks.clear()
                }
            }
            var rank = 0.0
            // If sign-in fails, 0.0 is returned without caching.
            if (!signInAnonymously()) return rank
            try {
                val documentSnapshot = FirebaseFirestore.getInstance().collection("top-ranks")
                    .document("shared-stickers").get().await()
                // If the document is missing, 0.0 is returned and nothing is cached. A missing
                // field is stored as 0.0.
                if (documentSnapshot.exists()) {
                    val top1000 = documentSnapshot.getDouble("top-1000") ?: 0.0
                    val top2000 = documentSnapshot.getDouble("top-2000") ?: 0.0
                    val top4000 = documentSnapshot.getDouble("top-4000") ?: 0.0

                    var map = cachedTopRanks
                    if (map == null) map = HashMap()
                    // All three ranks are stored together, so later calls for any TopRank are
                    // served from the cache.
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

    fun buildKeywordSuggestions(context: Context, limit: Int, loadSharedLinks: Boolean = true): Suggestions {

        val ids = mutableListOf<String>()

        val editableSize = getEditableStickerCount(context)
        // coerceAtLeast(1) keeps nextInt from receiving 0, which throws. The offset is then
        // clamped so a full page of limit packs fits. With 50 stickers and limit 10, a draw of 47
        // becomes 40. With 5 stickers it becomes 0.
        var skip = rand.nextInt(editableSize.coerceAtLeast(1))
        skip = skip.coerceAtMost((editableSize - limit).coerceAtLeast(0))
        val myPacks = getEditableKeywords(context, skip.toLong(), limit)
        Log.d("ForYouTools", "\tmyPacksKeywords: $myPacks")
        addNew(ids, myPacks)

        val noEditableSize = getNoEditableStickerCount(context)
        // The offset is clamped the same way as for editable packs, so a count of 0 still gives
        // nextInt(1) and skip 0.
        skip = rand.nextInt(noEditableSize.coerceAtLeast(1))
        skip = skip.coerceAtMost((noEditableSize - limit).coerceAtLeast(0))
        val downloadedPacks = getNoEditableKeywords(context, skip.toLong(), limit)
        Log.d("ForYouTools", "\tdownloadedPacksKeywords: $downloadedPacks")
        addNew(ids, downloadedPacks)

        val pixel = PixelKeywords.getPixelKeywords(context, limit, 0)
        Log.d("ForYouTools", "\tpixelKeywords: $pixel")
        addNew(ids, pixel,)

        val longPixel = PixelKeywords.getLongPixelKeywords(context, limit, 0)
        Log.d("ForYouTools", "\tlongPixelKeywords: $longPixel")

        addNew(ids, longPixel)

        val searchHistory = getSearchHistoryKeywords(context, limit)
        Log.d("ForYouTools", "\tsearchHistoryKeywords: $searchHistory")
        addNew(ids, searchHistory)

        val confidence = getConfidence(context)
        // ids is already free of duplicates across sources, so after shuffling, keywords holds
        // min(limit, ids.size) random entries.
        Collections.shuffle(ids)
        val keywords = ids.take(limit).toMutableSet()
        var links: Set<String> = emptySet()

        // With loadSharedLinks false, the Suggestions carry an empty link set.
        if (loadSharedLinks) {
            val country = Locale.US.country
            val myCountry = ActionGetCountryCode.invoke(context, country)
            // This blocks the calling thread until both Firestore lookups finish or fail. Either
            // list may be empty, and toSet drops ids that appear in both.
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

    fun getNoEditableKeywords(context: Context, offset: Long, limit: Int): List<String> {
        val keywords = ArrayList<String>()
        val packs =
            PacksManager.getInstance().getPacks(context, offset, limit,
                PacksManager.SearchIn.NO_EDITABLE, PacksManager.SortBy.entries.random(),
                PacksManager.OrderBy.entries.random(), null)
        for (pack in packs) {
            val name = pack.name
            keywords.add(name.lowercase())
            val autoTags =
                PacksManager.getInstance().getPackAutoTags(context, pack.identifier, null)
            for (tag in autoTags) {
                keywords.add(tag.lowercase())
            }
        }
        return keywords
    }

    fun getNoEditableStickerCount(context: Context): Int {
        noEditableCountLock.withLock {
            val cachedCount = noEditableStickerCount
            val countTime = noEditableCountTime
            // The lifetime is 40, 120, 300 or 600 s depending on confidence. confidenceLock is
            // taken inside noEditableCountLock, so getConfidence must never call this method.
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
                PacksManager.getInstance().getStickersCount(context, PacksManager.SearchIn.NO_EDITABLE)
            noEditableStickerCount = count
            noEditableCountTime = Clock.System.now()
            return count
        }
    }

    fun getEditableStickerCount(context: Context): Int {
        editableCountLock.withLock {
            val cachedCount = editableStickerCount
            val countTime = editableCountTime
            // The lifetime is 40, 120, 300 or 600 s depending on confidence. confidenceLock is
            // taken inside editableCountLock, so getConfidence must never call this method.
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
                PacksManager.getInstance().getStickersCount(context, PacksManager.SearchIn.EDITABLE)
            editableStickerCount = count
            editableCountTime = Clock.System.now()
            return count
        }
    }

    fun getConfidence(context: Context): Suggestions.Confidence {
        confidenceLock.withLock {

            val cached = cachedConfidence
            val time = confidenceTime
            // The lifetime of the cached confidence depends on the cached level itself: 30 s for
            // NONE, 120 s for LOW, 600 s for MEDIUM and 7200 s for HIGH.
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

            // Each source is asked for up to 401 entries, so a single source can reach the HIGH
            // threshold of 400 on its own.
            val maxKeywords = 401
            val confidence: Suggestions.Confidence

            val keywords = ArrayList<String>()
            val skip = 0
            val myPacks: List<String> = getEditableKeywords(context, skip.toLong(), maxKeywords)
            addNew(keywords, myPacks)

            val downloadedPacks =
                getNoEditableKeywords(context, skip.toLong(), maxKeywords)
            addNew(keywords, downloadedPacks)

            val pixel = PixelKeywords.getLongPixelKeywords(context, maxKeywords, 0)
            addNew(keywords, pixel)

            val searchHistory = getSearchHistoryKeywords(context, maxKeywords)
            addNew(keywords, searchHistory)

            Log.d("ForYouTools", "\tconfidence keywords size: " + keywords.size)
            Log.d("ForYouTools", "\tconfidence keywords: $keywords\n")

            // Confidence comes from the number of distinct keywords gathered: below 20 is NONE, 20
            // to 79 LOW, 80 to 399 MEDIUM, 400 or more HIGH. For example, 150 keywords give
            // MEDIUM.
            if (keywords.size < 20) confidence = Suggestions.Confidence.NONE else if (keywords.size < 80) confidence =
                Suggestions.Confidence.LOW else if (keywords.size < 400) confidence =
                Suggestions.Confidence.MEDIUM else confidence = Suggestions.Confidence.HIGH

            cachedConfidence = confidence
            confidenceTime = Clock.System.now()
            return confidence
        }

    }

}
