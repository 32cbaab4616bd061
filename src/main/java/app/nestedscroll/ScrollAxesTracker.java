package app.nestedscroll;

import android.view.View;
import android.view.ViewGroup;

/**
 * Records the axes of accepted nested scrolls separately for touch and non-touch scrolls.
 */
public class ScrollAxesTracker {

    private int touchScrollAxes;
    private int nonTouchScrollAxes;

    public ScrollAxesTracker(ViewGroup host) {
    }

    public void onNestedScrollAccepted(View child, View target, int axes) {
        onNestedScrollAcceptedForType(child, target, axes, 0);
    }

    /**
     * Union of both types' axes, which is 0 when neither kind is in progress.
     */
    public int getScrollAxes() {
        return touchScrollAxes | nonTouchScrollAxes;
    }

    // Type 1 is a non-touch scroll, any other type a touch scroll.
    public void onNestedScrollAcceptedForType(View child, View target, int axes, int type) {
        if (type == 1) {
            nonTouchScrollAxes = axes;
        } else {
            touchScrollAxes = axes;
        }
    }

    public void onStopNestedScroll(View target) {
        onStopNestedScrollForType(target, 0);
    }

    /**
     * As with accepting, any type other than 1 clears the touch axes.
     */
    public void onStopNestedScrollForType(View target, int type) {
        if (type == 1) {
            nonTouchScrollAxes = 0;
        } else {
            touchScrollAxes = 0;
        }
    }
}
