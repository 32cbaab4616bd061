/*
 * Banner listener that ignores successful loads and only logs the error message of a failed load
 * under the CommunityPackListFrag tag.
 */
package app.packlist

import app.ads.AdMediatorManager.AdBanner
import app.ads.AdMediatorManager.AdBanner.AdBannerListener
import app.ads.AdMediatorManager.AdErrorInfo

import android.util.Log

class BannerAdLoadCallback : AdBannerListener {
    override fun onLoaded(ad: AdBanner) {
    }

    override fun onLoadFailed(adError: AdErrorInfo) {
        Log.e(
            "CommunityPackListFrag",
            "The previous banner ad failed to load with error: " +
                    String.format("message: %s", adError.message)
        )
    }
}
