package search

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2

object ViewPagerHelper {
    // Multiplies the touch slop of the pager's internal RecyclerView so swipes need a longer drag.
    fun scaleTouchSlop(viewPager: ViewPager2, scale: Int) {
        // Fields are looked up by name, so getDeclaredField throws if either name is absent and
        // pager setup fails.
        val recyclerField = ViewPager2::class.java.getDeclaredField("mRecyclerView").apply { isAccessible = true }
        val recyclerView = recyclerField.get(viewPager) as RecyclerView
        val slopField = RecyclerView::class.java.getDeclaredField("mTouchSlop").apply { isAccessible = true }
        val currentSlop = slopField.get(recyclerView) as Int
        slopField.set(recyclerView, currentSlop * scale)
    }
}
