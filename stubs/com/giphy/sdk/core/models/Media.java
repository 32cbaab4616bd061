// Stand-in for the Giphy SDK's GIF model (com.giphy.sdk:ui, not served): id, title, tags, renditions.
package com.giphy.sdk.core.models;

import java.util.List;

public class Media {
    private final String id;
    private final String title;
    private final List<String> tags;
    private final Images images;

    public Media(String id, String title, List<String> tags, Images images) {
        this.id = id;
        this.title = title;
        this.tags = tags;
        this.images = images;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getTags() {
        return tags;
    }

    public Images getImages() {
        return images;
    }
}
