package alpha.sticker.maker

import android.app.Activity
import android.content.Intent

/**
 * Shares the app: a text with its store page, through the system chooser.
 */
object ShareHelper {
    fun share(activity: Activity) {
        val link = "https://play.google.com/store/apps/details?id=" + activity.packageName
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_app_text, link))
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_app)))
    }
}
