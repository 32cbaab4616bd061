/*
 * Hosts draggable text and emoji elements on a DragFrameLayout, where each DragElement bundles a
 * content view with remove, rotate, resize, combined rotate-resize and edit handle views. Six
 * view-keyed maps route handle clicks and touches back to the owning element: addElement fills
 * them and removeElement empties them. layoutHandles recomputes every handle's position from the
 * shape's center, rotation and scale whenever the shape is laid out, resized or rotated. Elements
 * are saved as parcelables in onSaveInstanceState and re-added in onViewCreated. onCreate must run
 * first because every other method uses the maps it allocates.
 */
package alpha.addtext.fragment;

import alpha.addtext.widget.DragElement;
import alpha.combine.widget.DragFrameLayout;
import alpha.sticker.maker.R;
import alpha.addtext.widget.EmojiTextViewOutline;

import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import com.vanniktech.emoji.Emojis;

public class DragFragment extends Fragment {
    /**
     * Callbacks fire after the fragment has updated its own state: delete after the element is
     * unmapped and hidden, edit on an edit-handle tap, and drag start or drop from the drag frame
     * controller.
     */
    public interface ElementListener {
        void onElementDeleteRequested(DragElement element);
        void onElementEditRequested(DragElement element);
        void onElementDragStarted(DragElement element);
        void onElementDropped(DragElement element);
    }

    private ViewOutlineProvider outlineProvider;
    /**
     * Keyed by the content view, its values are the live element set used for stacking, saving,
     * counting and showing or hiding controls.
     */
    private HashMap<View, DragElement> mainViewMap;
    /**
     * Each handle map resolves a touched or clicked handle back to its element; dragHandleMap
     * holds the combined rotate-resize handle. After removal the lookups return null, so the
     * listeners of a removed element do nothing.
     */
    private HashMap<View, DragElement> removeHandleMap;
    private HashMap<View, DragElement> scaleHandleMap;
    private HashMap<View, DragElement> rotateHandleMap;
    private HashMap<View, DragElement> dragHandleMap;
    private HashMap<View, DragElement> editHandleMap;
    private ElementListener listener;
    /**
     * True only while onViewCreated re-adds saved elements, so that addElement asks
     * positionElement to keep saved margins instead of centering.
     */
    private boolean restoringElement;

    /**
     * The center comes from layout bounds, not translation; for example left 100 and right 300
     * give centerX 200. Current rotation and scale are reapplied unchanged so only the handles
     * move.
     */
    private void refreshElement(DragElement element) {
        float centerX = (element.shape.getLeft() + element.shape.getRight()) / 2f;
        float centerY = (element.shape.getTop() + element.shape.getBottom()) / 2f;
        layoutHandles(element, centerX, centerY,
                element.shape.getRotation(),
                element.shape.getScaleX(), element.shape.getScaleY());
    }

    /**
     * Unmapping comes first so that any further event on these handles finds no element; the views
     * are hidden and stay in the layout, and only the shape is detached from dragging.
     */
    private void removeElement(DragFrameLayout layout, DragElement element) {
        mainViewMap.remove(element.shape);
        removeHandleMap.remove(element.removeView);
        rotateHandleMap.remove(element.rotateView);
        scaleHandleMap.remove(element.resizeView);
        dragHandleMap.remove(element.rotateResizeView);
        editHandleMap.remove(element.editView);

        element.shape.setVisibility(View.INVISIBLE);
        element.removeView.setVisibility(View.INVISIBLE);
        element.rotateView.setVisibility(View.INVISIBLE);
        element.resizeView.setVisibility(View.INVISIBLE);
        element.rotateResizeView.setVisibility(View.INVISIBLE);
        element.editView.setVisibility(View.INVISIBLE);

        layout.detachDragView(element.shape);
    }

    /**
     * Each handle is anchored at a corner of the rotated, scaled box: the half-diagonal hypot(w,
     * h) / 2 is scaled per axis and turned by the rotation plus the corner angle atan2(h, w). For
     * w 200, h 100, scale 1 and 0 degrees, the half-diagonal is about 111.8 and the corner angle
     * is about 26.57 degrees, so resizeView lands at (cx + 100, cy + 50), which is the
     * bottom-right corner.
     */
    private void layoutHandles(DragElement element, float centerX, float centerY, float degrees, float scaleX, float scaleY) {
        element.shape.setScaleX(scaleX);
        element.shape.setScaleY(scaleY);
        element.shape.setRotation(degrees);

        element.resizeView.setX((float) (centerX + Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleX * Math.cos(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth()))));
        element.resizeView.setY((float) (centerY + Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleY * Math.sin(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth()))));

        // This uses the same bottom-right anchor as resizeView; only one of the two is visible for
        // any element.
        element.rotateResizeView.setX((float) (centerX + Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleX * Math.cos(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth()))));
        element.rotateResizeView.setY((float) (centerY + Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleY * Math.sin(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth()))));

        // At 0 degrees the angle 180 - 26.57 gives the bottom-left corner, (cx - 100, cy + 50) in
        // the example. The handle is then pushed outward along the rotated x axis by two-thirds of
        // its own diagonal.
        element.rotateView.setX((float) (centerX + Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleX * Math.cos(Math.toRadians(180 + degrees) - Math.atan2(element.shape.getHeight(), element.shape.getWidth())) + Math.hypot(element.rotateView.getHeight(), element.rotateView.getWidth()) * Math.cos(Math.toRadians(180 + degrees)) * 2 / 3));
        element.rotateView.setY((float) (centerY - Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleY * Math.sin(Math.toRadians(degrees) - Math.atan2(element.shape.getHeight(), element.shape.getWidth())) - Math.hypot(element.rotateView.getHeight(), element.rotateView.getWidth()) * Math.sin(Math.toRadians(degrees)) * 2 / 3));

        // This is the opposite of the resize anchor, the top-left corner (cx - 100, cy - 50) at 0
        // degrees. The handle's own diagonal is then subtracted along its diagonal direction,
        // which at 0 degrees moves it left by its width and up by its height so it sits wholly
        // outside the corner.
        element.removeView.setX((float) (centerX - Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleX * Math.cos(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth())) - Math.hypot(element.removeView.getWidth(), element.removeView.getHeight()) * Math.cos(Math.toRadians(degrees) + Math.atan2(element.removeView.getHeight(), element.removeView.getWidth()))));
        element.removeView.setY((float) (centerY - Math.hypot(element.shape.getWidth(), element.shape.getHeight()) / 2 * scaleY * Math.sin(Math.toRadians(degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth())) - Math.hypot(element.removeView.getWidth(), element.removeView.getHeight()) * Math.sin(Math.toRadians(degrees) + Math.atan2(element.removeView.getHeight(), element.removeView.getWidth()))));

        // With negated degrees, at 0 degrees this gives the top-right corner (cx + 100, cy - 50).
        // The handle is lifted by two-thirds of its diagonal; hypot(h, w) equals hypot(w, h).
        element.editView.setX((float) (centerX + Math.hypot(element.shape.getHeight(), element.shape.getWidth()) / 2 * scaleX * Math.cos(Math.toRadians(-degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth())) - Math.hypot(element.editView.getHeight(), element.editView.getWidth()) * Math.sin(Math.toRadians(-degrees)) * 2 / 3));
        element.editView.setY((float) (centerY - Math.hypot(element.shape.getHeight(), element.shape.getWidth()) / 2 * scaleY * Math.sin(Math.toRadians(-degrees) + Math.atan2(element.shape.getHeight(), element.shape.getWidth())) - Math.hypot(element.editView.getHeight(), element.editView.getWidth()) * Math.cos(Math.toRadians(-degrees)) * 2 / 3));

        // Pivot (0, 0) makes each handle turn about its top-left point, which is the anchor
        // computed above; rotating about the handle's center would swing it off its corner.
        element.resizeView.setPivotX(0);
        element.resizeView.setPivotY(0);
        element.resizeView.setRotation(degrees);

        element.rotateResizeView.setPivotX(0);
        element.rotateResizeView.setPivotY(0);
        element.rotateResizeView.setRotation(degrees);

        element.rotateView.setPivotX(0);
        element.rotateView.setPivotY(0);
        element.rotateView.setRotation(degrees);

        element.removeView.setPivotX(0);
        element.removeView.setPivotY(0);
        element.removeView.setRotation(degrees);

        element.editView.setPivotX(0);
        element.editView.setPivotY(0);
        element.editView.setRotation(degrees);
    }

    /**
     * The emoji-only check reads the text at bind time, so rebindElement must call this again
     * after the text changes. Each touch listener keeps per-gesture state in its own fields,
     * captured on ACTION_DOWN and read on ACTION_MOVE.
     */
    private void bindHandles(DragFrameLayout layout, DragElement element) {
        final boolean isEmojiOnly = Emojis.emojiInformation(element.shape.getText()).isOnlyEmojis;

        element.removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lookup goes through the map so that a repeated click after removal finds
                // null and is ignored.
                DragElement el = removeHandleMap.get(v);

                if (el != null) {
                    removeElement(layout, el);
                    if (listener != null) {
                        listener.onElementDeleteRequested(el);
                    }
                }
            }
        });

        // Emoji-only elements use one handle that both scales uniformly and rotates; other text
        // uses separate resize and rotate handles.
        if (isEmojiOnly) {
            element.rotateResizeView.setOnTouchListener(new View.OnTouchListener() {
                private float centerX;
                private float centerY;
                private float rotateX, rotateY;
                private float distance;
                private float angle;
                private float scale;
                private float degrees;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    DragElement el = dragHandleMap.get(v);

                    if (el == null) {
                        return true;
                    }

                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        centerX = (el.shape.getLeft() + el.shape.getRight()) / 2f;
                        centerY = (el.shape.getTop() + el.shape.getBottom()) / 2f;

                        // This maps the shape center from parent space into raw screen space,
                        // treating the touch as if it were at the handle's origin. Distance and
                        // angle from this point to the finger then become the gesture baseline.
                        rotateX = ev.getRawX() - el.rotateResizeView.getX() + centerX;
                        rotateY = ev.getRawY() - el.rotateResizeView.getY() + centerY;

                        distance = (float) Math.hypot(ev.getRawX() - rotateX, ev.getRawY() - rotateY);
                        angle = (float) Math.toDegrees(Math.atan2(ev.getRawY() - rotateY, ev.getRawX() - rotateX));

                        // The starting scale and rotation are kept so each move is applied
                        // relative to the state at touch-down, not accumulated.
                        scale = el.shape.getScaleX();
                        degrees = el.shape.getRotation();
                    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        // Scale follows the ratio of the current finger distance to the baseline
                        // distance, and rotation follows the change in angle. For example, with
                        // distance 100 at down and 150 now, ds is 1.5 times the starting scale;
                        // with an angle change from 30 to 75 and a start of 10 degrees, dd is 55.
                        float dt = (float) Math.hypot(ev.getRawX() - rotateX, ev.getRawY() - rotateY);
                        float da = (float) Math.toDegrees(Math.atan2(ev.getRawY() - rotateY, ev.getRawX() - rotateX));
                        float ds = dt / distance * scale;
                        float dd = da - angle + degrees;

                        layoutHandles(el, centerX, centerY, dd, ds, ds);

                        el.shape.invalidate();
                    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        el.shape.invalidate();
                    }

                    return true;
                }
            });
        } else {
            // Text elements resize by changing the layout box width and height, not by scaling, so
            // the text can be refit to the new box.
            element.resizeView.setOnTouchListener(new View.OnTouchListener() {
                private float centerX;
                private float centerY;
                private float rawX;
                private float rawY;
                private float degrees;
                private int width;
                private int height;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    DragElement el = scaleHandleMap.get(v);

                    if (el == null) {
                        return true;
                    }

                    // The center, touch point, rotation and size are captured once so every move
                    // is measured from the gesture start. The auto text size flag stays set until
                    // ACTION_UP.
                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        centerX = (el.shape.getLeft() + el.shape.getRight()) / 2f;
                        centerY = (el.shape.getTop() + el.shape.getBottom()) / 2f;
                        rawX = ev.getRawX();
                        rawY = ev.getRawY();
                        degrees = el.shape.getRotation();
                        width = el.shape.getWidth();
                        height = el.shape.getHeight();
                        el.shape.setChangingAutoTextSize(true);
                        el.shape.invalidate();
                    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        float dt = (float) Math.hypot(ev.getRawX() - rawX, ev.getRawY() - rawY);
                        // Subtracting the rotation expresses the finger movement in the shape's
                        // own axes. It is doubled because the box grows on both sides of the fixed
                        // center: at 0 degrees, a drag 30 right and 10 down adds 60 to the width
                        // and 20 to the height.
                        float da = (float) Math.atan2(ev.getRawY() - rawY, ev.getRawX() - rawX) - (float) Math.toRadians(degrees);

                        double dx = dt * Math.cos(da) * 2;
                        double dy = dt * Math.sin(da) * 2;

                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) el.shape.getLayoutParams();

                        // The width and height never drop below 20 pixels.
                        params.width = Math.max(width + (int) dx, 20);
                        params.height = Math.max(height + (int) dy, 20);
                        // Bounds are set directly for immediate feedback, centered on the center
                        // captured at touch-down; integer halving drops a pixel from odd sizes.
                        el.shape.setLeft((int) centerX - params.width / 2);
                        el.shape.setTop((int) centerY - params.height / 2);
                        el.shape.setRight((int) centerX + params.width / 2);
                        el.shape.setBottom((int) centerY + params.height / 2);
                        layoutHandles(el, centerX, centerY, el.shape.getRotation(), el.shape.getScaleX(), el.shape.getScaleY());
                        // The margins hold the absolute left, top, right and bottom edges;
                        // positionElement later reads leftMargin and topMargin from these params.
                        params.setMargins(el.shape.getLeft(), el.shape.getTop(), el.shape.getRight(), el.shape.getBottom());
                        el.shape.setLayoutParams(params);

                        // Request auto-sizing when shape is resized
                        el.shape.setChangingAutoTextSize(true);
                        el.shape.invalidate();
                    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                        // On release the final box is committed to the layout params and the auto
                        // text size flag is cleared.
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) el.shape.getLayoutParams();

                        params.setMargins(el.shape.getLeft(), el.shape.getTop(), el.shape.getRight(), el.shape.getBottom());
                        el.shape.setLayoutParams(params);

                        el.shape.setChangingAutoTextSize(false);
                        el.shape.invalidate();
                    }

                    return true;
                }
            });

            // This handle changes only the rotation; the current scale is passed through
            // unchanged.
            element.rotateView.setOnTouchListener(new View.OnTouchListener() {
                private float centerX;
                private float centerY;
                private float rotateX, rotateY;
                private float angle;
                private float degrees;

                @Override
                public boolean onTouch(View v, MotionEvent ev) {
                    DragElement el = rotateHandleMap.get(v);

                    if (el == null) {
                        return true;
                    }

                    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                        centerX = (el.shape.getLeft() + el.shape.getRight()) / 2f;
                        centerY = (el.shape.getTop() + el.shape.getBottom()) / 2f;

                        // This is the same raw-space pivot as in the rotate-resize handle,
                        // measured from the rotate handle's position.
                        rotateX = ev.getRawX() - el.rotateView.getX() + centerX;
                        rotateY = ev.getRawY() - el.rotateView.getY() + centerY;

                        angle = (float) Math.toDegrees(Math.atan2(ev.getRawY() - rotateY, ev.getRawX() - rotateX));

                        degrees = el.shape.getRotation();
                    } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                        // The rotation is the starting rotation plus the change in finger angle
                        // around the pivot; for example, a finger angle moving from 90 to 120 with
                        // a start of 15 gives 45 degrees.
                        float da = (float) Math.toDegrees(Math.atan2(ev.getRawY() - rotateY, ev.getRawX() - rotateX)) - angle;
                        float dd = da + degrees;

                        layoutHandles(el, centerX, centerY, dd, el.shape.getScaleX(), el.shape.getScaleY());
                    }

                    return true;
                }
            });
        }

        // The edit click only notifies the listener; nothing in this fragment changes.
        element.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DragElement el = editHandleMap.get(v);

                if (el != null && listener != null) {
                    listener.onElementEditRequested(el);
                }
            }
        });
    }

    /**
     * The outline covers the whole view, so clipping to it confines drawing to the shape's bounds.
     */
    private class ElementOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRect(0, 0, view.getWidth(), view.getHeight());
        }
    }

    /**
     * Views are added and mapped before the listeners are bound, so every map lookup in a handle
     * listener can succeed. Positioning runs later through a delayed post, after the views have
     * been attached.
     */
    private void addElement(DragFrameLayout layout, DragElement element) {
        layout.addView(element.shape);
        layout.addView(element.removeView);
        layout.addView(element.rotateView);
        layout.addView(element.resizeView);
        layout.addView(element.rotateResizeView);
        layout.addView(element.editView);

        if (Emojis.emojiInformation(element.shape.getText()).isOnlyEmojis) {
            element.resizeView.setVisibility(View.INVISIBLE);
            element.rotateView.setVisibility(View.INVISIBLE);
            element.rotateResizeView.setVisibility(View.VISIBLE);
        } else {
            element.resizeView.setVisibility(View.VISIBLE);
            element.rotateView.setVisibility(View.VISIBLE);
            element.rotateResizeView.setVisibility(View.INVISIBLE);
        }

        mainViewMap.put(element.shape, element);
        removeHandleMap.put(element.removeView, element);
        rotateHandleMap.put(element.rotateView, element);
        scaleHandleMap.put(element.resizeView, element);
        dragHandleMap.put(element.rotateResizeView, element);
        editHandleMap.put(element.editView, element);

        // All elements share the single provider created in onCreate.
        element.shape.setOutlineProvider(outlineProvider);
        element.shape.setClipToOutline(true);

        layout.attachDragView(element.shape);
        positionElement(layout, element, !restoringElement);
        bindHandles(layout, element);
    }

    /**
     * The element's elevation becomes the highest elevation of the other elements plus 0.1,
     * ignoring its own current value so repeated calls do not keep climbing. For example, others
     * at 0.1 and 0.3 give 0.4. Every element's controls then go to 1.4, above every shape.
     */
    public void bringToFront(DragElement element) {
        float z = 0;

        for (DragElement e : mainViewMap.values()) {
            if (e != element) {
                z = Math.max(z, e.getShapeElevation());
            }
        }

        z = z + 0.1f;
        element.setShapeElevation(z);
        for (DragElement e : mainViewMap.values()) {
            e.setControlElevation(z + 1f);
        }
    }

    /**
     * After a 100 ms delay the shape is measured at wrap-content size and then placed, either
     * centered in the layout or at its saved left and top margins. For example, a 1080 by 1920
     * layout and a 400 by 200 shape give margins 340, 860, 740 and 1060.
     */
    public void positionElement(DragFrameLayout layout, DragElement element, boolean center) {
        layout.postDelayed(new Runnable() {
            private void positionView(DragElement element, boolean center, DragFrameLayout layout, FrameLayout.LayoutParams layoutParams) {
                int w = element.shape.getWidth();
                int h = element.shape.getHeight();
                // The new params take the measured size and replace any fixed size set before
                // positioning.
                FrameLayout.LayoutParams newLayoutParams = new FrameLayout.LayoutParams(w, h);

                if (center) {
                    int l = (layout.getWidth() - w) / 2;
                    int t = (layout.getHeight() - h) / 2;
                    int r = (layout.getWidth() + w) / 2;
                    int b = (layout.getHeight() + h) / 2;

                    newLayoutParams.setMargins(l, t, r, b);
                } else {
                    int l = layoutParams.leftMargin;
                    int t = layoutParams.topMargin;
                    int r = l + w;
                    int b = t + h;

                    newLayoutParams.setMargins(l, t, r, b);
                }

                // The bounds are set directly so refreshElement can place the handles before the
                // next layout pass.
                element.shape.setLeft(newLayoutParams.leftMargin);
                element.shape.setTop(newLayoutParams.topMargin);
                element.shape.setRight(newLayoutParams.rightMargin);
                element.shape.setBottom(newLayoutParams.bottomMargin);
                refreshElement(element);

                element.shape.setVisibility(View.VISIBLE);
                element.shape.setLayoutParams(newLayoutParams);
                element.shape.requestLayout();
            }

            @Override
            public void run() {
                // The current params are captured before being replaced, so positionView can still
                // read the saved margins.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) element.shape.getLayoutParams();

                // The shape stays hidden while it is remeasured and is shown again in
                // positionView.
                element.shape.setVisibility(View.INVISIBLE);

                FrameLayout.LayoutParams workLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                element.shape.setLayoutParams(workLayoutParams);
                element.shape.requestLayout();

                // Measure at wrap-content size first, then place the element once that layout pass has run
                element.shape.post(() -> positionView(element, center, layout, layoutParams));
            }
        }, 100);
    }

    /**
     * Visibility of the handles is re-evaluated for the current text and the listeners are bound
     * again; the maps are left unchanged, so the element keeps the same handle views.
     */
    public void rebindElement(DragFrameLayout layout, DragElement element) {
        if (Emojis.emojiInformation(element.shape.getText()).isOnlyEmojis) {
            element.resizeView.setVisibility(View.INVISIBLE);
            element.rotateView.setVisibility(View.INVISIBLE);
            element.rotateResizeView.setVisibility(View.VISIBLE);
        } else {
            element.resizeView.setVisibility(View.VISIBLE);
            element.rotateView.setVisibility(View.VISIBLE);
            element.rotateResizeView.setVisibility(View.INVISIBLE);
        }
        
        bindHandles(layout, element);
    }

    /**
     * Listener calls are skipped while this is null.
     */
    public void setListener(ElementListener listener) {
        this.listener = listener;
    }

    /**
     * This only delegates to each live element; elements that were removed are no longer in the
     * map.
     */
    public void showAllControls() {
        for (DragElement element : mainViewMap.values()) {
            element.showControls();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every other method assumes these maps exist, so nothing may run before onCreate.
        outlineProvider = new ElementOutlineProvider();
        mainViewMap = new HashMap<>();
        removeHandleMap = new HashMap<>();
        scaleHandleMap = new HashMap<>();
        rotateHandleMap = new HashMap<>();
        dragHandleMap = new HashMap<>();
        editHandleMap = new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stickers, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onViewCreated; with no elements nothing is written,
        // and restoring then finds null.
        ArrayList<DragElement> elements = new ArrayList<>(mainViewMap.values());

        if (!elements.isEmpty()) {
            outState.putParcelableArrayList("drag-elements-parcelable-array", elements);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        DragFrameLayout layout = view.findViewById(R.id.dragFrame);

        // Handle positions and margins are computed as left and top coordinates, so the layout is
        // forced to left-to-right.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        layout.setDragFrameController(new DragFrameLayout.DragFrameController() {
            @Override
            public void onViewLayoutChanged(View view, int l, int t, int r, int b) {
                // Whenever a shape is laid out, its handles follow it.
                DragElement element = mainViewMap.get(view);

                if (element != null) {
                    refreshElement(element);
                }
            }

            @Override
            public void onDragStateChanged(View view, boolean isDragging) {
                DragElement element = mainViewMap.get(view);

                if (element != null) {
                    float elevation = element.getShapeElevation();
                    float controlElevation = element.getControlElevation();

                    // While dragging, the shape is lifted by 100 and the controls by 50; on drop
                    // they are animated back to the stored elevations, which stay unchanged.
                    float newElevation = isDragging ? elevation + 100f : elevation;
                    float newControlElevation = isDragging ? controlElevation + 50f : controlElevation;

                    element.shape.animate().translationZ(newElevation).setDuration(100);
                    element.removeView.animate().translationZ(newControlElevation).setDuration(100);
                    element.rotateView.animate().translationZ(newControlElevation).setDuration(100);
                    element.resizeView.animate().translationZ(newControlElevation).setDuration(100);
                    element.editView.animate().translationZ(newControlElevation).setDuration(100);

                    Log.d("DragFragment", isDragging ? "Drag" : "Drop");

                    if (!isDragging) {
                        // On drop, the dragged position is written into the margins so a later
                        // layout pass keeps the shape where it was dropped.
                        FrameLayout.LayoutParams newLayoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();

                        newLayoutParams.setMargins(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                        view.setLayoutParams(newLayoutParams);
                        view.requestLayout();
                    }

                    if (listener != null) {
                        if (isDragging) {
                            listener.onElementDragStarted(element);
                        } else {
                            listener.onElementDropped(element);
                        }
                    }
                }
            }
        });

        if (savedInstanceState != null) {
            ArrayList<? extends Parcelable> parcelableList;

            // From API 33 the typed overload is used; older versions use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                parcelableList = savedInstanceState.getParcelableArrayList("drag-elements-parcelable-array", DragElement.class);
            } else {
                parcelableList = savedInstanceState.getParcelableArrayList("drag-elements-parcelable-array");
            }

            if (parcelableList != null && !parcelableList.isEmpty()) {
                for (Parcelable parcelable : parcelableList) {
                    if (!(parcelable instanceof DragElement)) {
                        continue;
                    }

                    // An element is skipped if any of its six views is null. A view still attached
                    // to a previous parent is detached first, because a view can have only one
                    // parent.
                    DragElement element = (DragElement) parcelable;
                    View[] viewList = new View[]{
                            element.shape,
                            element.removeView,
                            element.rotateView,
                            element.resizeView,
                            element.rotateResizeView,
                            element.editView,
                    };
                    boolean requestAddingElement = true;

                    for (int i = 0; i < viewList.length; i++) {
                        View v = viewList[i];

                        if (v != null) {
                            if (v.getParent() != null) {
                                ((ViewGroup) v.getParent()).removeView(v);
                            }
                        } else {
                            requestAddingElement = false;
                        }
                    }

                    if (requestAddingElement) {
                        // The flag brackets only this call, so positionElement keeps the saved
                        // margins for restored elements.
                        restoringElement = true;
                        addElement(layout, element);
                        restoringElement = false;
                    }
                }
            }
        }
    }

    /**
     * A template is inflated and each view is taken out of its container so it can be added to the
     * drag layout. An emoji-only element gets a square one third of the layout width, for example
     * 360 for a 1080 wide layout. Text autosizes uniformly from 18 to 300 sp in steps of 1.
     */
    public DragElement addTextElement(DragFrameLayout layout, String text) {
        View tmpView = LayoutInflater.from(getContext()).inflate(R.layout.text_element, null);
        LinearLayout tmpTextContainer = tmpView.findViewById(R.id.elementContainer);
        EmojiTextViewOutline shape = tmpView.findViewById(R.id.elementText);
        View removeView = tmpView.findViewById(R.id.removeButton);
        View resizeView = tmpView.findViewById(R.id.resizeButton);
        View rotateView = tmpView.findViewById(R.id.rotateButton);
        View rotateResizeView = tmpView.findViewById(R.id.rotateResizeButton);
        View editView = tmpView.findViewById(R.id.editButton);

        // Each view must be detached here, because addElement adds it to another parent.
        tmpTextContainer.removeView(shape);
        tmpTextContainer.removeView(removeView);
        tmpTextContainer.removeView(resizeView);
        tmpTextContainer.removeView(rotateView);
        tmpTextContainer.removeView(rotateResizeView);
        tmpTextContainer.removeView(editView);

        if (Emojis.emojiInformation(text).isOnlyEmojis) {
            resizeView.setVisibility(View.INVISIBLE);
            rotateView.setVisibility(View.INVISIBLE);
            rotateResizeView.setVisibility(View.VISIBLE);

            int s = layout.getWidth() / 3;
            shape.setLayoutParams(new FrameLayout.LayoutParams(s, s));
        } else {
            resizeView.setVisibility(View.VISIBLE);
            rotateView.setVisibility(View.VISIBLE);
            rotateResizeView.setVisibility(View.INVISIBLE);
        }

        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(shape, 18, 300, 1, TypedValue.COMPLEX_UNIT_SP);
        shape.setText(text);

        DragElement element = new DragElement(shape, removeView, rotateView, resizeView, rotateResizeView, editView);
        addElement(layout, element);
        // The new element is raised above every existing element.
        bringToFront(element);
        return element;
    }

    /**
     * This counts live elements only, since removed elements are unmapped.
     */
    public int getElementCount() {
        return mainViewMap.size();
    }

    /**
     * Controls are hidden only for elements still present in the map.
     */
    public void hideAllControls() {
        for (DragElement element : mainViewMap.values()) {
            element.hideControls();
        }
    }
}
