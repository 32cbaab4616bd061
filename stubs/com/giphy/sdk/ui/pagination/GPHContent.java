// Stand-in for the Giphy SDK's grid content (com.giphy.sdk:ui, not served): trending or a search, with
// a rating; load() asks the Giphy API through GPHCore's client and reads the GIFs of the answer.
package com.giphy.sdk.ui.pagination;

import com.giphy.sdk.core.GPHCore;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.core.network.api.GPHApiClient;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GPHContent {
    private final String searchQuery;
    private final RatingType ratingType;

    private GPHContent(String searchQuery, RatingType ratingType) {
        this.searchQuery = searchQuery;
        this.ratingType = ratingType;
    }

    public static GPHContent trending(MediaType mediaType, RatingType ratingType) {
        return new GPHContent(null, ratingType);
    }

    public static GPHContent searchQuery(String search, MediaType mediaType, RatingType ratingType) {
        return new GPHContent(search, ratingType);
    }

    /** The GIFs of the first page (the grid stand-in's request; blocks, so off the UI thread). */
    public List<Media> load() throws IOException {
        StringBuilder params = new StringBuilder("&limit=25");
        if (ratingType != RatingType.unrated) {
            params.append("&rating=").append(ratingType.name());
        }
        if (searchQuery != null) {
            params.append("&q=").append(URLEncoder.encode(searchQuery, "UTF-8"));
        }
        try {
            JSONArray data = GPHCore.apiClient.get(searchQuery == null ? "v1/gifs/trending" : "v1/gifs/search", params.toString())
                    .getJSONArray("data");
            List<Media> media = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                media.add(GPHApiClient.media(data.getJSONObject(i)));
            }
            return media;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
