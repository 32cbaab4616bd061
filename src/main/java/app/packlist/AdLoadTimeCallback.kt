/*
 * Records when the community list's banner last refreshed: a successful load stamps the current
 * time, a failed one stamps 180000 ms earlier.
 */
package app.packlist

import app.ads.AdMediatorManager.AdBanner
import app.ads.AdMediatorManager.AdBanner.AdBannerListener
import app.ads.AdMediatorManager.AdErrorInfo

class AdLoadTimeCallback(private val fragment: CommunityPackListFragment) : AdBannerListener {
    override fun onLoaded(ad: AdBanner) {
        fragment.lastAdRefreshTime = System.currentTimeMillis()
    }

    override fun onLoadFailed(adError: AdErrorInfo) {
        fragment.lastAdRefreshTime = System.currentTimeMillis() - 180000
    }
}
