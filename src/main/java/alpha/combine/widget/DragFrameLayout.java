/*
 * Lets the user move chosen children of a FrameLayout with a finger, using a ViewDragHelper that
 * gets every touch event. Only views registered with addDragView or attachDragView can be
 * captured. Capture and release reach the controller as drag-state changes, and each move arrives
 * both as a position change and as a new bounds rectangle. After every layout pass the controller
 * also gets the bounds of each drag view, so onViewLayoutChanged covers both finger moves and
 * layout changes. With no controller set, views still move but nothing is reported.
 */
package alpha.combine.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A FrameLayout whose drag views can be moved with a finger. The drag views are kept in stacking
 * order, the last one on top.
 */
public class DragFrameLayout extends FrameLayout {

    /**
     * The two default methods let a controller implement only the drag-state callback.
     */
    public interface DragFrameController {
        default void onPositionChanged(View changedView, int left, int top, int dx, int dy) {
        }

        default void onViewLayoutChanged(View view, int left, int top, int right, int bottom) {
        }

        void onDragStateChanged(View draggedView, boolean dragging);
    }

    private final List<View> dragViews = new ArrayList<>();
    private final ViewDragHelper dragHelper;
    private DragFrameController controller;

    public DragFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sensitivity 1.0f keeps the helper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Children missing from dragViews are never captured, so they stay where layout
                // put them.
                return dragViews.contains(child);
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // Both clamps return the proposed position unchanged, so a view can be dragged
                // past the layout's edges.
                return left;
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                return top;
            }

            @Override
            public void onViewCaptured(View capturedChild, int activePointerId) {
                // Capture and release bracket one drag: true on capture, false on release.
                if (controller != null) controller.onDragStateChanged(capturedChild, true);
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                if (controller != null) controller.onDragStateChanged(releasedChild, false);
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                if (controller != null) {
                    controller.onPositionChanged(changedView, left, top, dx, dy);
                    // Right and bottom come from the view's size because the helper offsets the
                    // view rather than laying it out again; for example, a 100x80 view moved to
                    // (30, 40) reports (30, 40, 130, 120).
                    controller.onViewLayoutChanged(changedView, left, top, left + changedView.getWidth(), top + changedView.getHeight());
                }
            }
        });
    }

    public void setDragFrameController(DragFrameController controller) {
        this.controller = controller;
    }

    public void addDragView(View view) {
        // The view is made a child first, as attachDragView expects a view already in the layout.
        addView(view);
        attachDragView(view);
    }

    public void removeDragView(View view) {
        // The view is detached before it is removed, so the helper cannot capture a view that has
        // left the layout.
        detachDragView(view);
        removeView(view);
    }

    /** Makes a child that is already in the layout draggable. */
    public void attachDragView(View view) {
        // A view attached twice is listed twice, and detachDragView removes only one entry per
        // call.
        dragViews.add(view);
    }

    /** The child stays in the layout but can no longer be dragged. */
    public void detachDragView(View view) {
        dragViews.remove(view);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (controller != null) {
            // The loop runs over a copy, so a controller that attaches or detaches drag views from
            // this callback does not disturb it.
            for (View view : new ArrayList<>(dragViews)) {
                controller.onViewLayoutChanged(view, view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            }
        }
    }

    public Iterator<View> getDragViewIterator() {
        // The iterator walks the live list in the order views were attached, with any view brought
        // to front moved to the end.
        return dragViews.iterator();
    }

    public boolean isTopDragView(View view) {
        // This checks the layout's own child order, not dragViews, so the last child counts as top
        // even if it is not a drag view.
        return getChildCount() > 0 && getChildAt(getChildCount() - 1) == view;
    }

    public void bringDragViewToFront(View view) {
        bringChildToFront(view);
        // dragViews is kept in step with the child order; a view that is not a drag view is still
        // brought to front but is not added to the list.
        if (dragViews.remove(view)) dragViews.add(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides when to take the gesture from the children, which happens once a drag
        // on a capturable view starts.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        // The event is always consumed so the helper receives the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }
}
