package alpha.sticker.maker

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Every invoke launches a new fetch; its results come back through the links ref, not through the
 * returned Job.
 */
internal class SuggestionLoader(
  private val suggestions: ForYouTools.Suggestions,
  private val prefs: SharedPreferences,
  private val context: Context,
  private val links: Ref.ObjectRef<List<DocumentSnapshot>>,
  private val limit: Int
): Function1<CoroutineScope, Job> {
    override fun invoke(coroutineScope: CoroutineScope): Job {
      return coroutineScope.launch(block = FetchSuggestedLinks(suggestions, prefs, context, links, limit))
    }
  }
