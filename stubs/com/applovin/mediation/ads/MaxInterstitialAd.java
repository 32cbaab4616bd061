// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxError;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() {
                @Override public int getCode() { return 204; }
                @Override public String getMessage() { return "No Fill"; }
            });
        });
    }

    /** Nothing was loaded. */
    public boolean isReady() {
        return false;
    }

    /**
     * Shows nothing, and no listener callback fires.
     */
    public void showAd() {}

    public void destroy() {}
}
