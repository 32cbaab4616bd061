/*
 * Launches a coroutine that maps top 0 to TOP_4000, 1 to TOP_2000 and anything else to TOP_1000,
 * then writes that rank's value into ref.
 */
package app.packlist

import alpha.sticker.maker.ForYouTools

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

fun CoroutineScope.launchTop(ref: Ref.DoubleRef, top: Int) = launch {
    val rank = when(top){
        0-> ForYouTools.TopRank.TOP_4000
        1-> ForYouTools.TopRank.TOP_2000
        else-> ForYouTools.TopRank.TOP_1000
    }

    ref.element=ForYouTools.getTopRank(rank)
}
