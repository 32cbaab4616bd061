package alpha.sticker.maker

import alpha.sticker.firestore.FirestoreSharedLink
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import alpha.draw.store.ChildFriendlyPrefs
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.ExperimentalTime
import kotlin.time.toJavaInstant

object ForYouTools {

    /**
     * Return approved, listed shared sticker packs of the given [quality]
     * created more than [days] days ago, newest first
     */
    @OptIn(ExperimentalTime::class)
    @SuppressLint("CheckResult")
    suspend fun getLatestSharedLinks(
        days: Int,
        quality: Int,
        prefs: SharedPreferences,
        context: Context,
        limit: Int,
        result: Ref.ObjectRef<List<DocumentSnapshot>>
    ) = coroutineScope {
        // coroutineScope waits for this job, so result.element is set before the function returns.
        // It is left unchanged when sign-in fails or a Firestore error is caught.
        launch {

            // Sign in first and stop if that fails
            if (!invokeSignIn())
                return@launch

            try {
                // Creation-time cutoff: with days = 7, only packs created more than 7 days before
                // now match.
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
                // Stays 0 in child-friendly mode, where the query filter on
                // approved-child-friendly replaces the per-document check.
                var childFriendlyContentLevel = 0L
                if (isChildFriendly) {
                    queryFirestore = queryFirestore.whereEqualTo("approved-child-friendly", true)
                } else {
                    childFriendlyContentLevel =
                        ChildFriendlyPrefs.getContentLevel(context)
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
                    // This runs after the query limit is applied, so fewer than limit documents
                    // may remain.
                    result.element = result.element.filter {
                        if (it.getBoolean("approved-child-friendly") == false)
                            // Only links explicitly marked not child friendly are checked. With
                            // level 2, a link with min-content-level 3 is dropped and one with 2
                            // is kept.
                            childFriendlyContentLevel >= (it.getLong("min-content-level") ?: 0L)
                        else
                            true
                    }

            } catch (e: FirebaseFirestoreException) {
                // Other exception types are not caught and propagate out of coroutineScope to the
                // caller.
                Log.d("ForYouTools", "Error in latestSharedLinks(): ${e.message}")
            }
        }
    }

    /**
     * Return the most downloaded listed stickers of the 10 most downloaded
     * high or normal quality shared sticker packs created more than [days] days ago
     */
    @OptIn(ExperimentalTime::class)
    @SuppressLint("CheckResult")
    suspend fun getLatestSharedStickers(
        days: Int,
        prefs: SharedPreferences,
        context: Context,
        limit: Int,
        result: Ref.ObjectRef<List<DocumentSnapshot>>
    ) = coroutineScope {
        launch {

            if (!invokeSignIn())
                return@launch

            // The sticker query needs link ids from the first query, so both queries run in order
            // inside one block.
            try {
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
                        ChildFriendlyPrefs.getContentLevel(context)
                }

                // Sort from newest to oldest with limit
                queryFirestore = queryFirestore
                    .orderBy("create-timestamp", Query.Direction.DESCENDING)
                    .limit(20)

                // Filter last mile content level requirements; a missing
                // min-content-level counts as 0
                var resultLinks = queryFirestore.get().await().map { it } // fetch shared links
                // Filtering comes before ranking by downloads, so dropped links never supply
                // stickers.
                if (!isChildFriendly) {
                    resultLinks = resultLinks.filter {
                        if (it.getBoolean("approved-child-friendly") == false)
                            // Same rule as in getLatestSharedLinks: a link is kept when the user's
                            // level reaches its min-content-level.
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
    }


    /**
     * Takes a share of the country links that shrinks as confidence grows, mixes them with the
     * latest links, shuffles, and keeps at most limit items.
     */
    private suspend fun sampleStickers(
        country: String,
        confidence: Confidence,
        result: Ref.ObjectRef<List<*>>,
        limit: Int
    ) = coroutineScope {
        // result.element is assigned only at the end of this job, which coroutineScope awaits.
        launch {
            // Get links
            val links = countrySharedLinks2(country)

            // Get sample size
            val sampleSize = when (confidence) {
                // NONE keeps every country link.
                Confidence.NONE -> links.size
                // With 10 links, LOW gives 8 (7.5 rounds up), MEDIUM gives 5, and HIGH gives 3
                // (2.5 rounds up).
                Confidence.LOW -> (links.size * 0.75).roundToInt()
                Confidence.MEDIUM -> (links.size * 0.50).roundToInt()
                Confidence.HIGH -> (links.size * 0.25).roundToInt()
            }

            // Create shuffled sticker array
            result.element = latestSharedLinks2().plus(
                countrySharedLinks2(country).take(sampleSize)
            ).shuffled().take(limit).toList()
        }
    }
}
