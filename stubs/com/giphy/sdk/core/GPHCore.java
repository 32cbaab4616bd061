// Stand-in for the Giphy SDK's core (com.giphy.sdk:ui, not served): the API client.
package com.giphy.sdk.core;

import com.giphy.sdk.core.network.api.GPHApiClient;

public final class GPHCore {
    public static final GPHApiClient apiClient = new GPHApiClient();

    private GPHCore() {
    }
}
