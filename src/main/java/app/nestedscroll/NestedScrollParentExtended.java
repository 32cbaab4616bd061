package app.nestedscroll;

import android.view.View;

/**
 * Adds an onNestedScroll variant that also receives the consumed deltas array.
 */
public interface NestedScrollParentExtended extends NestedScrollParent {

    /**
     * Version of onNestedScroll that also receives the array for the consumed deltas.
     */
    void onNestedScrollConsumed(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed);
}
