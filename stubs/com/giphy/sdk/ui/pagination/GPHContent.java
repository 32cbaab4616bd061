// Stand-in for the Giphy SDK's grid content (com.giphy.sdk:ui, not served): trending or a search, with
// a rating; load() asks the Giphy API (the setting "giphy.api.url", else Giphy's server) with the
// configured key and reads the GIFs of the answer.
package com.giphy.sdk.ui.pagination;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.models.enums.MediaType;
import com.giphy.sdk.core.models.enums.RatingType;
import com.giphy.sdk.ui.Giphy;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
        StringBuilder url = new StringBuilder(System.getProperty("giphy.api.url", "https://api.giphy.com/"))
                .append(searchQuery == null ? "v1/gifs/trending" : "v1/gifs/search")
                .append("?limit=25&api_key=").append(URLEncoder.encode(String.valueOf(Giphy.getApiKey()), "UTF-8"));
        if (ratingType != RatingType.unrated) {
            url.append("&rating=").append(ratingType.name());
        }
        if (searchQuery != null) {
            url.append("&q=").append(URLEncoder.encode(searchQuery, "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("Giphy API answered " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            JSONArray data = new JSONObject(body.toString(StandardCharsets.UTF_8.name())).getJSONArray("data");
            List<Media> media = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject gif = data.getJSONObject(i);
                List<String> tags = new ArrayList<>();
                JSONArray tagArray = gif.optJSONArray("tags");
                for (int t = 0; tagArray != null && t < tagArray.length(); t++) {
                    tags.add(tagArray.getString(t));
                }
                String gifUrl = gif.getJSONObject("images").getJSONObject("original").getString("url");
                media.add(new Media(gif.getString("id"), gif.optString("title"), tags, new Images(new Image(gifUrl))));
            }
            return media;
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        } finally {
            connection.disconnect();
        }
    }
}
