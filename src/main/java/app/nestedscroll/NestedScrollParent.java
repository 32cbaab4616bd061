package app.nestedscroll;

import android.view.View;

/**
 * Parent side of nested scrolling, with a scroll type on each call.
 */
public interface NestedScrollParent {

    /**
     * Called when a nested scrolling operation is about to start.
     */
    boolean onStartNestedScroll(View child, View target, int axes, int type);

    /**
     * Called when a child started a nested scroll.
     */
    void onNestedScrollAccepted(View child, View target, int axes, int type);

    /**
     * Called when a child finished a nested scroll.
     */
    void onStopNestedScroll(View target, int type);

    /**
     * Called when a target has been scrolled, before the scroll is consumed by the parent.
     */
    void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type);

    /**
     * Called before a child view starts a nested scrolling operation to give this view the
     * opportunity to partially scroll before the child view consumes the scroll.
     */
    void onNestedPreScroll(View target, int dx, int dy, int[] consumed, int type);
}
