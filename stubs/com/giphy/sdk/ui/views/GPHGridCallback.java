// Stand-in for the Giphy SDK's grid callback (com.giphy.sdk:ui, not served).
package com.giphy.sdk.ui.views;

import com.giphy.sdk.core.models.Media;

public interface GPHGridCallback {
    void contentDidUpdate(int resultCount);

    void didSelectMedia(Media media);
}
