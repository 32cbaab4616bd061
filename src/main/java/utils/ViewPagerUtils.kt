package utils

import androidx.viewpager2.widget.ViewPager2

/**
 * Pager set-up for the home screen: how many pages on each side stay created off screen.
 */
object ViewPagerUtils {
    fun configure(viewPager: ViewPager2, offscreenPages: Int) {
        viewPager.offscreenPageLimit = offscreenPages
    }
}
