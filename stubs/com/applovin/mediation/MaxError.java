// Stand-in for the AppLovin MAX SDK (applovin-sdk): loads no ad; every request reports "no fill".
package com.applovin.mediation;

public interface MaxError {
    int getCode();
    String getMessage();
}
