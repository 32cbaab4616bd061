// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
