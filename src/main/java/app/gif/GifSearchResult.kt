/*
 * An ImageRequest that also carries an optional params map; its private constructor leaves create
 * as the only way to build one.
 */
package app.gif

import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.imagepipeline.request.ImageRequestBuilder

class GifSearchResult private constructor(
    builder: ImageRequestBuilder,
    val params: Map<*, *>?,
) : ImageRequest(builder) {
    companion object GifSearchResultFactory {
        fun create(builder: ImageRequestBuilder, map: Map<*, *>?): GifSearchResult =
            GifSearchResult(builder, map)
    }
}
