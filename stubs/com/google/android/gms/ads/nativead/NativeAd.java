// Stand-in for Google Mobile Ads (play-services-ads): loads no ad; every request reports "no fill".
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

/** Never loaded: the AdLoader always reports "no fill", so no instance exists. */
public abstract class NativeAd {
    public abstract String getHeadline();
    public abstract String getBody();
    public abstract String getCallToAction();
    public abstract Image getIcon();
    public abstract String getPrice();
    public abstract String getStore();
    public abstract Double getStarRating();
    public abstract String getAdvertiser();
    public abstract void destroy();

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
