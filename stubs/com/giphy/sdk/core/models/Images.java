// Stand-in for the Giphy SDK's renditions of a GIF (com.giphy.sdk:ui, not served): the original only.
package com.giphy.sdk.core.models;

public class Images {
    private final Image original;

    public Images(Image original) {
        this.original = original;
    }

    public Image getOriginal() {
        return original;
    }
}
