/*
 * Drives the child side of nested scrolling for one view: it finds an ancestor willing to take
 * part and forwards pre-scroll, scroll, fling and stop events to it through ViewParentCompat. One
 * parent is remembered per scroll type, touch and non-touch, so the two kinds of scroll are
 * tracked independently. Calls must go in order: startNestedScroll records the parent, the
 * dispatch methods reach only that parent, and stopNestedScroll notifies it and clears it. Nothing
 * is dispatched while nested scrolling is disabled, which is the initial state.
 */
package app.nestedscroll;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewParentCompat;

/**
 * Dispatches nested scrolling events from a view to its nested scrolling parents.
 * Scroll type 0 is a touch scroll, type 1 a non-touch scroll.
 */
public class NestedScrollingHelper {

    private final View view;

    /**
     * Ancestors that accepted the current non-touch and touch scrolls; each is null when no scroll
     * of that type is running.
     */
    private ViewParent nonTouchParent;
    private ViewParent touchParent;
    private boolean nestedScrollingEnabled;
    /**
     * Scratch array lent to the parent when a caller passes no consumed array. It is created on
     * first use and reused afterwards.
     */
    private int[] tempNestedScrollOffset;

    public NestedScrollingHelper(View view) {
        this.view = view;
    }

    /**
     * Flings are offered only to the touch parent, so a fling with no touch scroll in progress
     * returns false.
     */
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedFling(parent, view, velocityX, velocityY,
                        consumed);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(ViewCompat.TYPE_TOUCH);
            if (parent != null) {
                return ViewParentCompat.onNestedPreFling(parent, view, velocityX, velocityY);
            }
        }
        return false;
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return dispatchNestedPreScrollForType(dx, dy, consumed, offsetInWindow, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Returns true only if the parent consumed some distance. A zero delta dispatches nothing and
     * just zeroes offsetInWindow.
     */
    public boolean dispatchNestedPreScrollForType(int dx, int dy, int[] consumed, int[] offsetInWindow, int type) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            if (dx != 0 || dy != 0) {
                int startX = 0;
                int startY = 0;
                // offsetInWindow is measured before and after the parent callback, and the
                // difference is how far the parent moved this view. For example, a move from y 300
                // to y 260 gives an offset of -40.
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                if (consumed == null) {
                    consumed = getTempNestedScrollOffset();
                }
                // Cleared before the call so that any non-zero value afterwards comes from the
                // parent.
                consumed[0] = 0;
                consumed[1] = 0;
                ViewParentCompat.onNestedPreScroll(parent, view, dx, dy, consumed,
                        type);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return consumed[0] != 0 || consumed[1] != 0;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    /**
     * The boolean result of the internal dispatch is dropped here.
     */
    public void dispatchNestedScrollForType(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                            int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, type, consumed);
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return dispatchNestedScrollInternal(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow, ViewCompat.TYPE_TOUCH, null);
    }

    private boolean dispatchNestedScrollInternal(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                                 int dyUnconsumed, int[] offsetInWindow, int type, int[] consumed) {
        if (isNestedScrollingEnabled()) {
            ViewParent parent = getParentForType(type);
            if (parent == null) {
                return false;
            }

            // Any non-zero delta, consumed or not, is forwarded, and the method then returns true
            // whatever the parent did with it.
            if (dxConsumed != 0 || dyConsumed != 0 || dxUnconsumed != 0 || dyUnconsumed != 0) {
                int startX = 0;
                int startY = 0;
                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    startX = offsetInWindow[0];
                    startY = offsetInWindow[1];
                }

                // A caller-supplied consumed array is passed through as is, without being zeroed,
                // so its existing values reach the parent. Only the scratch array is cleared.
                if (consumed == null) {
                    consumed = getTempNestedScrollOffset();
                    consumed[0] = 0;
                    consumed[1] = 0;
                }
                ViewParentCompat.onNestedScroll(parent, view, dxConsumed, dyConsumed,
                        dxUnconsumed, dyUnconsumed, type, consumed);

                if (offsetInWindow != null) {
                    view.getLocationInWindow(offsetInWindow);
                    offsetInWindow[0] -= startX;
                    offsetInWindow[1] -= startY;
                }
                return true;
            } else if (offsetInWindow != null) {
                offsetInWindow[0] = 0;
                offsetInWindow[1] = 0;
            }
        }
        return false;
    }

    public boolean hasNestedScrollingParent() {
        return hasNestedScrollingParentForType(ViewCompat.TYPE_TOUCH);
    }

    public boolean hasNestedScrollingParentForType(int type) {
        return getParentForType(type) != null;
    }

    public boolean isNestedScrollingEnabled() {
        return nestedScrollingEnabled;
    }

    /**
     * If nested scrolling was enabled, any running nested scroll is stopped first, even when
     * enabled stays true.
     */
    public void setNestedScrollingEnabled(boolean enabled) {
        if (nestedScrollingEnabled) {
            ViewCompat.stopNestedScroll(view);
        }
        nestedScrollingEnabled = enabled;
    }

    public boolean startNestedScroll(int axes) {
        return startNestedScrollForType(axes, ViewCompat.TYPE_TOUCH);
    }

    public boolean startNestedScrollForType(int axes, int type) {
        if (hasNestedScrollingParentForType(type)) {
            // Already in progress
            return true;
        }
        if (isNestedScrollingEnabled()) {
            // Walks up from the direct parent. The first ancestor to accept becomes the parent for
            // this type and is told via onNestedScrollAccepted. child tracks the ancestor's child
            // on the path, so if the view's parent declines and the grandparent accepts, the
            // grandparent gets that parent as child and the view as target.
            ViewParent p = view.getParent();
            View child = view;
            while (p != null) {
                if (ViewParentCompat.onStartNestedScroll(p, child, view,
                        axes, type)) {
                    setParentForType(type, p);
                    ViewParentCompat.onNestedScrollAccepted(p, child, view, axes, type);
                    return true;
                }
                if (p instanceof View) {
                    child = (View) p;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    public void stopNestedScroll() {
        stopNestedScrollForType(ViewCompat.TYPE_TOUCH);
    }

    /**
     * Does nothing when no parent is recorded for the type, so a second call has no effect.
     */
    public void stopNestedScrollForType(int type) {
        ViewParent parent = getParentForType(type);
        if (parent != null) {
            ViewParentCompat.onStopNestedScroll(parent, view, type);
            setParentForType(type, null);
        }
    }

    /**
     * Types other than touch and non-touch have no slot. Reads for them return null, so their
     * dispatches do nothing, and writes for them are ignored.
     */
    private ViewParent getParentForType(int type) {
        switch (type) {
            case ViewCompat.TYPE_TOUCH:
                return touchParent;
            case ViewCompat.TYPE_NON_TOUCH:
                return nonTouchParent;
        }
        return null;
    }

    private void setParentForType(int type, ViewParent parent) {
        switch (type) {
            case ViewCompat.TYPE_TOUCH:
                touchParent = parent;
                break;
            case ViewCompat.TYPE_NON_TOUCH:
                nonTouchParent = parent;
                break;
        }
    }

    private int[] getTempNestedScrollOffset() {
        if (tempNestedScrollOffset == null) {
            tempNestedScrollOffset = new int[2];
        }
        return tempNestedScrollOffset;
    }
}
