// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxError;

/** A plain, empty view. */
public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    /**
     * The ad format is ignored.
     */
    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // With no listener set, the failure is dropped.
            if (listener != null) listener.onAdLoadFailed(adUnitId, new MaxError() {
                @Override public int getCode() { return 204; }
                @Override public String getMessage() { return "No Fill"; }
            });
        });
    }

    public void destroy() {}
}
