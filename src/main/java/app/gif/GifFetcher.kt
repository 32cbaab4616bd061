/*
 * Fetches one GIF by id through the Giphy core API client and passes the response and any error
 * straight to the caller's callback.
 */
package app.gif

import com.giphy.sdk.core.GPHCore
import com.giphy.sdk.core.network.api.CompletionHandler
import com.giphy.sdk.core.network.response.MediaResponse

object GifFetcher {
    fun fetchGifById(gifId: String, completionHandler: (MediaResponse?, Throwable?) -> Unit) {
        GPHCore.apiClient.gifById(gifId, object : CompletionHandler<Any?> {
            override fun onComplete(result: Any?, e: Throwable?) {
                // A null result passes the cast; a non-null result of another type throws
                // ClassCastException.
                onResult(result as MediaResponse?, e)
            }

            fun onResult(response: MediaResponse?, throwable: Throwable?) {
                completionHandler.invoke(response, throwable)
            }
        })
    }
}
