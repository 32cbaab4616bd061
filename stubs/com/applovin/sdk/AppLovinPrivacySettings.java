// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.sdk;

public class AppLovinPrivacySettings {
    private static boolean hasUserConsent;
    private static boolean doNotSell;

    private AppLovinPrivacySettings() {
    }

    public static void setHasUserConsent(boolean value) { hasUserConsent = value; }
    public static boolean hasUserConsent() { return hasUserConsent; }
    public static void setDoNotSell(boolean value) { doNotSell = value; }
    public static boolean isDoNotSell() { return doNotSell; }
}
