// Stand-in for Google Mobile Ads (play-services-ads): loads no ad; every request reports "no fill".
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
