// Stand-in for the Giphy SDK's rendition of a GIF (com.giphy.sdk:ui, not served): its URL.
package com.giphy.sdk.core.models;

public class Image {
    private final String gifUrl;

    public Image(String gifUrl) {
        this.gifUrl = gifUrl;
    }

    public String getGifUrl() {
        return gifUrl;
    }
}
