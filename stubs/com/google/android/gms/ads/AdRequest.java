// Stand-in for Google Mobile Ads (play-services-ads): loads no ad; every request reports "no fill".
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /** Hands a "no fill" result to the caller on the main thread, as the SDK reports results. */
    static void postNoFill(java.util.function.Consumer<LoadAdError> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.accept(LoadAdError.noFill()));
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
