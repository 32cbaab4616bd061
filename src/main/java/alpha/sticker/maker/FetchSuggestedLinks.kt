package alpha.sticker.maker

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await
import kotlin.jvm.internal.Ref
import alpha.draw.store.ChildFriendlyPrefs
import app.packlist.WordUtils

internal class FetchSuggestedLinks(
  private val suggestions: ForYouTools.Suggestions,
  private val prefs: SharedPreferences,
  private val context: Context,
  private val links: Ref.ObjectRef<List<DocumentSnapshot>>,
  private val limit: Int
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(coroutineScope: CoroutineScope) {
    // Returns early without touching links, so any earlier result stays in place.
    if (!ForYouTools.shouldLoadSuggestions()) {
      return
    }
    try {
      var query: Query = FirebaseFirestore.getInstance().collection("shared-links")
        .whereEqualTo("has-approved", true)
        .whereEqualTo("listed", true)

      // Keywords only narrow the query when the suggestions are confident enough
      val useTags = when (suggestions.confidence) {
        ForYouTools.Suggestions.Confidence.MEDIUM,
        ForYouTools.Suggestions.Confidence.HIGH -> suggestions.keywords.isNotEmpty()
        ForYouTools.Suggestions.Confidence.NONE,
        ForYouTools.Suggestions.Confidence.LOW -> false
      }

      if (useTags) {
        val tags: ArrayList<String> = ArrayList()
        for (keyword in suggestions.keywords) {
          // Only keywords that yield tags contribute; a multi-word keyword also adds its words
          // joined with '_' and with WordUtils.join's default separator.
          val parts = WordUtils.separatorPattern().split(WordUtils.normalize(keyword))
          val (keywordTags, words) = WordUtils.partitionWords(parts.toList())
          if (keywordTags.isNotEmpty()) {
            if (words.size > 1) {
              keywordTags.add(WordUtils.join(words, '_'))
              keywordTags.add(WordUtils.join(words))
            }
            tags.addAll(keywordTags)
          }
        }

        // Shuffling before take(10) lets a different subset be queried each time when there are
        // more than 10 distinct tags.
        tags.shuffle()
        // array-contains-any accepts at most 10 values
        query = query.whereArrayContainsAny("approved-tags", tags.distinct().take(10))
      }

      val childFriendly = prefs.getBoolean("child-friendly", SettingsActivity.isChildFriendlyByDefault)
      var contentLevel = 0L
      if (childFriendly) {
        query = query.whereEqualTo("approved-child-friendly", true)
      } else {
        contentLevel = ChildFriendlyPrefs.getContentLevel(context)
      }

      // The 20-document limit applies before the quality and content-level filters, so fewer than
      // 20 links may remain.
      val results = query.orderBy("rank", Query.Direction.DESCENDING).limit(20L).get()
      val snapshot = results.await()

      val documents = snapshot.map { it }
      // A document without "quality" never matches.
      links.element = documents.filter { it.getLong("quality") == limit.toLong() }

      if (!childFriendly) {
        // Drop links that are not child friendly and need a higher content level than allowed
        links.element = links.element.filter { document ->
          if (document.getBoolean("approved-child-friendly") == false) {
            // A missing minimum level counts as 0, so such links are always kept.
            contentLevel >= (document.getLong("min-content-level") ?: 0L)
          } else {
            true
          }
        }
      }
    } catch (e: FirebaseFirestoreException) {
      // Only Firestore errors are caught; on one, links keeps its earlier value.
      Log.d("ForYouTools", "Error in getSuggestedSharedLinks(): " + e.message)
    }
  }
}
