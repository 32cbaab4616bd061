// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

/** Never loaded: every load reports "no fill", so no instance exists. */
public interface MaxAd {
    String getNetworkName();
    MaxNativeAd getNativeAd();
}
