package alpha.sticker.maker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * Wraps SampleStickersCoroutine as a scope function so every invoke launches a new job sharing
 * this stickers ref.
 */
internal class SuggestionLauncher(
  private val bodyText: String,
  private val contentType: ForYouTools.Suggestions.Confidence,
  private val stickers: Ref.ObjectRef<List<UserSticker>>,
  private val packageName: Int
): Function1<CoroutineScope, Job> {
    override fun invoke(coroutineScope: CoroutineScope): Job {
      return coroutineScope.launch(block = SampleStickersCoroutine(bodyText, contentType, stickers, packageName))
    }
  }
