/*
 * Handles the result of an interstitial ad load for CombineStickersActivity and passes it back
 * through the activity's static setters; success and failure both clear the loading flag.
 */
package alpha.combine.activity

import app.ads.AdMediatorManager.AdErrorInfo
import app.ads.AdMediatorManager.AdInterstitial
import app.ads.AdMediatorManager.AdInterstitial.AdInterstitialLoadListener

internal class AdLoadCallback(
    private val activity: CombineStickersActivity,
) : AdInterstitialLoadListener {

    override fun onLoadFailed(error: AdErrorInfo) {
        CombineStickersActivity.setAdLoading(activity, false)
    }

    override fun onLoaded(ad: AdInterstitial) {
        // The ad is stored before the flag is cleared.
        CombineStickersActivity.setInterstitial(activity, ad)
        CombineStickersActivity.setAdLoading(activity, false)
    }
}
