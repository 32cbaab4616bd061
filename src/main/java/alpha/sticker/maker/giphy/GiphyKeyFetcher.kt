package alpha.sticker.maker.giphy

import alpha.sticker.pixel.AppSettings
import android.content.Context
import com.giphy.sdk.ui.Giphy
import org.json.JSONObject
import java.net.URL
import java.net.URLEncoder

/**
 * The Giphy API key (the app's own, or AppSettings' giphyKey when forceGiphyKey70 is "1"), the SDK set
 * up with it, and the GIF lists the For You notifications pick from.
 */
object GiphyKeyFetcher {
    private const val API_KEY = "YOUR_GIPHY_API_KEY"

    /** The API's rating values; unrated asks for every rating. */
    enum class Rating(val value: String) { g("g"), pg("pg"), pg13("pg-13"), r("r"), unrated("") }

    class GifItem(val id: String, val title: String, val url: String)

    /** Sets the SDK up with the given key, or the app's own; returns the key. */
    fun configure(context: Context, key: String?): String {
        val apiKey = key ?: API_KEY
        Giphy.configure(context, apiKey)
        return apiKey
    }

    private fun settingsKey(context: Context): String? {
        val settings = AppSettings.getInstance(context)
        return if (settings.getString("forceGiphyKey70", "0") == "1") settings.getString("giphyKey", null) else null
    }

    /** Blocks on the request: call off the UI thread. */
    fun searchGifs(context: Context, query: String, rating: Rating): List<GifItem> =
        fetch(context, "search", "&q=" + URLEncoder.encode(query, "UTF-8"), rating)

    fun trendingGifs(context: Context, rating: Rating): List<GifItem> = fetch(context, "trending", "", rating)

    private fun fetch(context: Context, path: String, extra: String, rating: Rating): List<GifItem> {
        val key = configure(context, settingsKey(context))
        val ratingParam = if (rating == Rating.unrated) "" else "&rating=" + rating.value
        val url = System.getProperty("giphy.api.url", "https://api.giphy.com/") + "v1/gifs/" + path +
                "?limit=25&api_key=" + URLEncoder.encode(key, "UTF-8") + ratingParam + extra
        val data = JSONObject(URL(url).readText()).getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }.map {
            GifItem(it.getString("id"), it.optString("title"), it.getJSONObject("images").getJSONObject("original").getString("url"))
        }
    }
}
