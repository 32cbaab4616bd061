package app.media

import alpha.sticker.maker.R
import kotlin.random.Random

/**
 * Image keys (Fresco URIs) for each kind of ad prompt.
 */
object KeyPool {
    enum class AdType { NO_ADS }

    private val keys = mapOf(AdType.NO_ADS to listOf(R.drawable.no_ads))

    fun keyAt(type: AdType, index: Int): String = "res:///" + keys.getValue(type)[index]

    fun randomKey(type: AdType): String = keyAt(type, Random.nextInt(keys.getValue(type).size))
}
