// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation.nativeAds;

public class MaxNativeAdViewBinder {
    final int layoutResourceId;
    /**
     * Only layoutResourceId and mediaContentViewGroupId are read, by MaxNativeAdView; no ad
     * content is bound to the other ids.
     */
    int titleTextViewId, bodyTextViewId, starRatingContentViewGroupId, advertiserTextViewId, iconImageViewId, mediaContentViewGroupId, optionsContentViewGroupId, callToActionButtonId;

    private MaxNativeAdViewBinder(int layoutResourceId) {
        this.layoutResourceId = layoutResourceId;
    }

    public static class Builder {
        private final MaxNativeAdViewBinder binder;

        public Builder(int layoutResourceId) {
            binder = new MaxNativeAdViewBinder(layoutResourceId);
        }

        public Builder setTitleTextViewId(int id) { binder.titleTextViewId = id; return this; }
        public Builder setBodyTextViewId(int id) { binder.bodyTextViewId = id; return this; }
        public Builder setStarRatingContentViewGroupId(int id) { binder.starRatingContentViewGroupId = id; return this; }
        public Builder setAdvertiserTextViewId(int id) { binder.advertiserTextViewId = id; return this; }
        public Builder setIconImageViewId(int id) { binder.iconImageViewId = id; return this; }
        public Builder setMediaContentViewGroupId(int id) { binder.mediaContentViewGroupId = id; return this; }
        public Builder setOptionsContentViewGroupId(int id) { binder.optionsContentViewGroupId = id; return this; }
        public Builder setCallToActionButtonId(int id) { binder.callToActionButtonId = id; return this; }

        public MaxNativeAdViewBinder build() {
            return binder;
        }
    }
}
