package app.gif

class GifSearchResult private constructor(
    builder: uc.b_2,
    val params: Map<*, *>?,
) : uc.a_2(builder) {
    /**
     * Named factory giving access to the private constructor; params may be null.
     */
    companion object GifSearchResultFactory {
        fun create(builder: uc.b_2, map: Map<*, *>?): GifSearchResult =
            GifSearchResult(builder, map)
    }
}
