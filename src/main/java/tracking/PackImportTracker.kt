package tracking

import alpha.sticker.model.StickerPack
import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Records a pack imported from a shared link, as the app's other analytics events.
 */
object PackImportTracker {
    @JvmStatic
    fun onPackImported(context: Context, sp: StickerPack) {
        val info = Bundle()
        info.putString("identifier", sp.identifier)
        FirebaseAnalytics.getInstance(context).logEvent("importPack", info)
    }
}
