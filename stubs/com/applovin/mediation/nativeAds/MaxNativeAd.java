// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation.nativeAds;

import android.view.View;

public abstract class MaxNativeAd {
    public abstract View getMediaView();
    public abstract float getMediaContentAspectRatio();
}
