// Stand-in for the Giphy SDK's one-GIF answer (com.giphy.sdk:ui, not served).
package com.giphy.sdk.core.network.response;

import com.giphy.sdk.core.models.Media;

public class MediaResponse {
    private final Media data;

    public MediaResponse(Media data) {
        this.data = data;
    }

    public Media getData() {
        return data;
    }
}
