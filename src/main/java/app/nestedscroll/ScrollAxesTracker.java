/*
 * Records the scroll axes that a nested-scrolling parent accepted, kept separately for touch and
 * non-touch scrolls so that stopping one leaves the other in place.
 */
package app.nestedscroll;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

public class ScrollAxesTracker {

    private int touchScrollAxes;
    private int nonTouchScrollAxes;

    public ScrollAxesTracker(ViewGroup host) {
    }

    public void onNestedScrollAccepted(View child, View target, int axes) {
        onNestedScrollAcceptedForType(child, target, axes, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Union of both types. For example, vertical touch axes (2) with horizontal non-touch axes (1)
     * give 3, and 0 means no accepted scroll.
     */
    public int getScrollAxes() {
        return touchScrollAxes | nonTouchScrollAxes;
    }

    // Type 1 is a non-touch scroll, any other type a touch scroll.
    public void onNestedScrollAcceptedForType(View child, View target, int axes, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            nonTouchScrollAxes = axes;
        } else {
            touchScrollAxes = axes;
        }
    }

    public void onStopNestedScroll(View target) {
        onStopNestedScrollForType(target, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Clears only the axes recorded for the given type.
     */
    public void onStopNestedScrollForType(View target, int type) {
        if (type == ViewCompat.TYPE_NON_TOUCH) {
            nonTouchScrollAxes = 0;
        } else {
            touchScrollAxes = 0;
        }
    }
}
