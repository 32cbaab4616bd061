package alpha.sticker.maker

import alpha.sticker.maker.workers.ForYouWorker.Companion.NotificationKind
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * The For You notification's delete intent: a dismissed notification counts against its kind.
 */
class NotificationDismissReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val kind = intent.getSerializableExtra("EXTRA_WORKER_TYPE") as? NotificationKind ?: return
        ForYouFeedbackTracker.recordFeedback(context, kind, ForYouFeedbackTracker.FeedbackAction.DISMISSED)
    }
}
