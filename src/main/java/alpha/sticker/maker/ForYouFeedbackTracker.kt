/*
 * Stores per-kind notification feedback in a shared-preferences pixel store and uses it to pick
 * which kind of notification to send next. recordFeedback writes under a short key from typeKey,
 * chooseFeedbackType reads counts back under the same keys to weight each kind, and countStats
 * sums figures over every stored key. The store is fetched from the Context on each call, so the
 * object itself caches nothing.
 */
package alpha.sticker.maker

import alpha.sticker.maker.ForYouTools.Suggestions.Confidence
import alpha.sticker.maker.workers.ForYouWorker.Companion.NotificationKind
import android.content.Context
import app.ads.PixelStore2
import app.ads.SortDirection
import app.ads.SortField
import kotlin.random.Random

object ForYouFeedbackTracker {

    enum class FeedbackAction { DISMISSED, CLICKED }

    class ActionTally(
        val total: Int,
        val acted: Int
    )

    /**
     * These letters are the keys the counts are stored under, so changing one leaves earlier
     * counts behind under the old key.
     */
    private fun typeKey(type: NotificationKind): String = when (type) {
        NotificationKind.NEW_PACK -> "a"
        NotificationKind.NEW_STICKER -> "b"
        NotificationKind.SUGGESTED_PACK -> "c"
        NotificationKind.SUGGESTED_STICKER -> "d"
        NotificationKind.SUGGESTED_GIPHY -> "e"
        NotificationKind.TRENDING_GIPHY -> "f"
    }

    fun recordFeedback(context: Context, type: NotificationKind, action: FeedbackAction) {
        val key = typeKey(type)
        // The flag is true only for CLICKED, so a DISMISSED action is recorded as false under the
        // same key.
        PixelStore2.SharedPrefsPixelStore.provide(context, PixelStore2.PixelStoreType.NOTIFICATION_ACTIONS)
            .record(key, action == FeedbackAction.CLICKED)
    }

    fun chooseFeedbackType(context: Context, confidence: Confidence): NotificationKind {
        val weights = LinkedHashMap<NotificationKind, Float>()
        var total = 0f
        for (kind in NotificationKind.entries) {
            val baseWeight = when (confidence) {
                Confidence.NONE, Confidence.LOW -> when (kind) {
                    NotificationKind.NEW_PACK,
                    NotificationKind.NEW_STICKER,
                    NotificationKind.SUGGESTED_GIPHY -> 0f
                    else -> 0.1f
                }
                Confidence.MEDIUM, Confidence.HIGH -> when (kind) {
                    NotificationKind.NEW_PACK,
                    NotificationKind.NEW_STICKER,
                    NotificationKind.SUGGESTED_GIPHY -> 0.1f
                    NotificationKind.SUGGESTED_PACK,
                    NotificationKind.SUGGESTED_STICKER -> 0.05f
                    else -> 0f
                }
            }
            val key = typeKey(kind)
            val storeType = PixelStore2.PixelStoreType.NOTIFICATION_ACTIONS
            val clicks = PixelStore2.SharedPrefsPixelStore.provide(context, storeType).getPixelCount(key)
            val count = PixelStore2.SharedPrefsPixelStore.provide(context, storeType).getLongPixelCount(key)
            // With at least three recorded entries the weight is clicks divided by count, e.g. 1
            // of 4 gives 0.25; below three the confidence base plus 0.3 is used, so NEW_PACK at
            // LOW confidence gets 0.3.
            val boost = if (count >= 3) clicks.toFloat() / count else baseWeight + 0.3f
            // Clamping to 0.05 through 0.9 keeps every kind selectable even with zero clicks,
            // which also keeps total above zero.
            val finalWeight = boost.coerceAtLeast(0.05f).coerceAtMost(0.9f)
            weights[kind] = finalWeight
            total += finalWeight
        }
        if (total > 0) {
            for (kind in NotificationKind.entries) {
                weights[kind] = (weights[kind] ?: 0f) / total
            }
        }
        return pickWeighted(weights)
    }

    fun countStats(context: Context): ActionTally {
        val sources = PixelStore2.SharedPrefsPixelStore.provide(context, PixelStore2.PixelStoreType.NOTIFICATION_ACTIONS)
            .getPixelCounts(
                SortField.COUNT,
                SortDirection.DESC, null, null, null, null
            )
        var total = 0
        for (s in sources) total += s.highestBitPosition
        var shown = 0
        for (s in sources) shown += s.bitCountMinusOne
        return ActionTally(total, shown)
    }

    private fun pickWeighted(weights: Map<NotificationKind, Float>, random: Random = Random.Default): NotificationKind {
        val sum = weights.values.sum()
        // r falls in [0, sum), and subtracting weights in map order returns the first kind whose
        // running total reaches r, e.g. weights 0.5, 0.3 and 0.2 with r = 0.6 give the second
        // kind.
        var r = random.nextFloat() * sum
        for ((k, w) in weights) {
            r -= w
            if (r <= 0f) return k
        }
        // Reached only if float rounding leaves r just above zero after the last weight.
        return weights.keys.last()
    }
}
