package alpha.sticker.maker

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query

import content.ContentLevels

import kotlin.math.min

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

import tagging.TagTools

object ForYouTools {

    suspend fun getSuggestedSharedStickers(
        context: Context,
        preferences: SharedPreferences,
        suggestions: Suggestions,
        limit: Int
    ): List<DocumentSnapshot> {
        var stickers = mutableListOf<DocumentSnapshot>()
        // coroutineScope does not return until the launched block finishes, so the list returned
        // below is complete rather than still being filled.
        coroutineScope {
            launch {
                // Returns an empty list when shared stickers can't be loaded.
                if (!canLoadSharedStickers()) return@launch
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
                        contentLevel = ContentLevels.countryLevel(context)
                    }

                    val queries = ArrayList<Query>()

                    // NONE or LOW confidence queries by download rank; MEDIUM or HIGH queries by
                    // the suggested tags.
                    val fetchByRank = when (suggestions.confidence()) {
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
                        val topRank = getTopRankValue(Limit.TOP_1000)

                        queries.add(query.whereGreaterThanOrEqualTo("rank-downloads", topRank))
                    } else {
                        val tags = ArrayList<String>()
                        for (tag in suggestions.tagsData()) {
                            val words = TagTools.separator().split(TagTools.normalize(tag))
                            val (found, parts) = TagTools.collectTags(words.toList())
                            if (found.isNotEmpty()) {
                                // A multi-word tag also adds its parts joined with '_' plus the
                                // TagTools.concat form, so both spellings can match.
                                if (parts.size > 1) {
                                    found.add(TagTools.joinWith(parts, '_'))
                                    found.add(TagTools.concat(parts))
                                }
                                tags.addAll(found)
                            }
                        }
                        // Shuffle before distinct so that, when there are more than 30 unique
                        // tags, each call queries a different subset. For example, 45 tags give
                        // chunks starting at 0, 10, 20, 30 and 40, and only the first three are
                        // queried.
                        tags.shuffle()
                        val uniqueTags = tags.distinct()
                        // Query the tags in chunks of 10, at most three chunks
                        for (i in uniqueTags.indices step 10) {
                            val chunk = uniqueTags.subList(i, min(i + 10, uniqueTags.size))
                            if (i >= 30) break
                            queries.add(query.whereArrayContainsAny("approved-tags", chunk))
                        }
                    }
                    // Each query gets its own coin flip and a fresh random pivot on the "random"
                    // field, then is ordered by it, so repeated calls return different windows.
                    for (i in queries.indices) {
                        val query = queries[i]
                        val queryAnything = random.nextBoolean()
                        if (queryAnything) {
                            queries[i] = query.whereGreaterThanOrEqualTo(
                                "random",
                                random.nextInt(Int.MAX_VALUE)
                            ).orderBy(
                                "random", Query.Direction.ASCENDING
                            )
                        } else {
                            queries[i] = query.whereLessThan(
                                "random",
                                random.nextInt(Int.MAX_VALUE)
                            ).orderBy(
                                "random",
                                Query.Direction.ASCENDING
                            )
                        }
                    }
                    // The limit applies per query, so with three tag chunks and limit 20 up to 60
                    // documents can come back before duplicates are dropped.
                    for (i in queries.indices) {
                        queries[i] = queries[i].limit(limit.toLong())
                    }

                    for (i in queries.indices) {
                        val querySnapshot = queries[i].get().await()
                        for (snapshot in querySnapshot.documents) {
                            // The same sticker can match several tag chunks; the first copy found
                            // is kept.
                            if (stickers.any { it.id == snapshot.id }) {
                                continue
                            }
                            stickers.add(snapshot)
                        }
                    }

                    // Drop stickers not approved as child friendly that need a higher content level
                    if (!childFriendly) {
                        // A missing "approved-child-friendly" keeps the sticker, and a missing
                        // "min-content-level" counts as 0.
                        stickers = stickers.filter {
                            if (it.getBoolean("approved-child-friendly") == false) {
                                contentLevel >= (it.getLong("min-content-level") ?: 0L)
                            } else {
                                true
                            }
                        }.toMutableList()
                    }

                    if (stickers.size > 1) {
                        // Ascending by "rank-downloads". A sticker without the field compares
                        // equal to any other, and a missing rank on the right-hand side counts as
                        // 0.0.
                        stickers.sortWith(Comparator { o1, o2 ->
                            val rank1 = o1.getDouble("rank-downloads")
                            val rank2 = o2.getDouble("rank-downloads")
                            rank1?.compareTo(rank2 ?: 0.0) ?: 0
                        })
                    }
                } catch (e: FirebaseFirestoreException) {
                    // Stickers gathered before the failure are still returned.
                    Log.d("ForYouTools", "Error in getSuggestedSharedStickers(): ${e.message}")
                }
            }
        }
        return stickers
    }

    /**
     * Returns only after all three calls in the launched block have completed, in order.
     */
    suspend fun refreshStickers(label: String) = coroutineScope {
        launch {
            getTopRankValue(Limit.TOP_1000)
            latestSharedLinks()
            countrySharedLinks(label)
        }
    }
}
