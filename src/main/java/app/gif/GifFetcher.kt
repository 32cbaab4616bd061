package app.gif

import com.giphy.sdk.core.network.response.MediaResponse
import app.gif.d_2

object GifFetcher {
    fun fetchGifById(gifId: String, completionHandler: (MediaResponse?, Throwable?) -> Unit) {
        d_2.a.d().m(gifId, object : rd.a_2 {
            override fun a(result: Any?, e: Throwable?) {
                // The untyped result is cast, so a non-null result of another type throws
                // ClassCastException.
                onResult(result as MediaResponse?, e)
            }

            fun onResult(response: MediaResponse?, throwable: Throwable?) {
                completionHandler.invoke(response, throwable)
            }
        })
    }
}
