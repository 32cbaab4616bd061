// Stand-in for the Giphy SDK's API client (com.giphy.sdk:ui, not served): asks the Giphy API (the
// setting "giphy.api.url", else Giphy's server) with the key Giphy.configure keeps; gifById answers on
// the main thread, like the SDK.
package com.giphy.sdk.core.network.api;

import android.os.Handler;
import android.os.Looper;

import com.giphy.sdk.core.models.Image;
import com.giphy.sdk.core.models.Images;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.core.network.response.MediaResponse;
import com.giphy.sdk.ui.Giphy;

import localgiphy.LocalGiphyServer;

import org.json.JSONArray;
import org.json.JSONException;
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

public class GPHApiClient {

    public void gifById(String gifId, CompletionHandler<? super MediaResponse> completionHandler) {
        new Thread(() -> {
            MediaResponse response = null;
            Throwable error = null;
            try {
                response = new MediaResponse(media(get("v1/gifs/" + URLEncoder.encode(gifId, "UTF-8"), "").getJSONObject("data")));
            } catch (IOException | JSONException e) {
                error = e;
            }
            MediaResponse result = response;
            Throwable failure = error;
            new Handler(Looper.getMainLooper()).post(() -> completionHandler.onComplete(result, failure));
        }).start();
    }

    /** The answer to GET path?api_key=…params (stand-in helper; blocks). */
    public JSONObject get(String path, String params) throws IOException, JSONException {
        String url = System.getProperty(LocalGiphyServer.URL_SETTING, "https://api.giphy.com/") + path
                + "?api_key=" + URLEncoder.encode(String.valueOf(Giphy.getApiKey()), "UTF-8") + params;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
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
            return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
        } finally {
            connection.disconnect();
        }
    }

    /** One GIF of an answer (stand-in helper). */
    public static Media media(JSONObject gif) throws JSONException {
        List<String> tags = new ArrayList<>();
        JSONArray tagArray = gif.optJSONArray("tags");
        for (int t = 0; tagArray != null && t < tagArray.length(); t++) {
            tags.add(tagArray.getString(t));
        }
        String gifUrl = gif.getJSONObject("images").getJSONObject("original").getString("url");
        // Only the id, title, tags and the original rendition's URL are read; the SDK's Media
        // carries many more fields of the answer.
        return new Media(gif.getString("id"), gif.optString("title"), tags, new Images(new Image(gifUrl)));
    }
}
