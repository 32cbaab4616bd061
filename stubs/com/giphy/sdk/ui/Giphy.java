// Stand-in for the Giphy SDK's entry point (com.giphy.sdk:ui, not served): configure keeps the API key
// for the grid's requests and starts the local Giphy API server (localgiphy.LocalGiphyServer) unless the
// setting "giphy.api.url" already names a server.
package com.giphy.sdk.ui;

import android.content.Context;

import localgiphy.LocalGiphyServer;

public final class Giphy {
    private static volatile String apiKey;

    private Giphy() {
    }

    public static void configure(Context context, String key) {
        apiKey = key;
        LocalGiphyServer.start(context);
    }

    /** The key the requests carry (not a member of the real SDK's public API; used by GPHContent). */
    public static String getApiKey() {
        return apiKey;
    }
}
