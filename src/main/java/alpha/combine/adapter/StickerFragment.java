/*
 * Hosts stickers on a DragFrameLayout, each made of an image view plus a delete button and a
 * rotate/scale handle, bundled in a StickerViews. Three maps, created in onCreate, map each of
 * those three views to the same StickerViews, so drag callbacks, clicks and touches can find their
 * sticker. addSticker inflates and registers a sticker, centers it after a short delay and wires
 * both buttons. Drags reported by the layout re-place the buttons through alignViews and notify
 * the StickerListener. Time and visibility calls go to every registered sticker, drawStickers
 * paints them onto a Canvas, and onDestroy releases the remaining ones.
 */
package alpha.combine.adapter;

import alpha.combine.widget.DragFrameLayout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.facebook.animated.webp.WebPImage;

import alpha.sticker.maker.R;

import java.util.HashMap;
import java.util.Iterator;

import sticker.StickerViews;

/**
 * Fragment that hosts stickers which can be dragged, scaled, rotated and deleted.
 */
public class StickerFragment extends Fragment {

    /**
     * Keyed by each sticker's image view; the only map whose values are iterated, so it defines
     * the set of live stickers.
     */
    private HashMap imageStickers;
    /**
     * This map and the next map the same StickerViews by rotate handle and by delete button; they
     * serve only touch and click lookups.
     */
    private HashMap rotateStickers;
    private HashMap deleteStickers;
    /**
     * Null until setListener; drag callbacks skip notification while it is null.
     */
    private StickerFragment.StickerListener listener;
    private ViewOutlineProvider outlineProvider;

    // places the rotate handle at one corner of the rotated, scaled image and the delete button at the opposite corner
    private void alignViews(View imageView, View deleteView, View rotateView) {
        // The center comes from layout bounds, which translation, scale and rotation leave alone,
        // so it matches the default center pivot the image scales and rotates around.
        float x = (imageView.getLeft() + imageView.getRight()) / 2.0F;
        float y = (imageView.getTop() + imageView.getBottom()) / 2.0F;
        // Half the diagonal times the scale reaches a corner, and rotation plus atan2(h, w) points
        // at the corner that is bottom-right when unrotated, since y grows downward. Example: a
        // 100x100 image at 0,0 with scale 1 and rotation 0 has center 50,50 and a half diagonal of
        // 70.7 at 45°, so the handle's top-left lands at 100,100.
        rotateView.setX((float) (x + Math.hypot(imageView.getWidth(), imageView.getHeight()) / 2 * imageView.getScaleX() * Math.cos(Math.toRadians(imageView.getRotation()) + Math.atan2(imageView.getHeight(), imageView.getWidth()))));
        rotateView.setY((float) (y + Math.hypot(imageView.getWidth(), imageView.getHeight()) / 2 * imageView.getScaleY() * Math.sin(Math.toRadians(imageView.getRotation()) + Math.atan2(imageView.getHeight(), imageView.getWidth()))));
        // The delete button goes to the opposite corner, then back by its own full diagonal along
        // its own diagonal angle, so its bottom-right rather than its top-left meets the image
        // corner. Continuing the example with a 40x40 button: 50 - 50 - 40 = -40 on each axis.
        deleteView.setX((float) (x - Math.hypot(imageView.getWidth(), imageView.getHeight()) / 2 * imageView.getScaleX() * Math.cos(Math.toRadians(imageView.getRotation()) + Math.atan2(imageView.getHeight(), imageView.getWidth())) - Math.hypot(deleteView.getWidth(), deleteView.getHeight()) * Math.cos(Math.toRadians(imageView.getRotation()) + Math.atan2(deleteView.getHeight(), deleteView.getWidth()))));
        deleteView.setY((float) (y - Math.hypot(imageView.getWidth(), imageView.getHeight()) / 2 * imageView.getScaleY() * Math.sin(Math.toRadians(imageView.getRotation()) + Math.atan2(imageView.getHeight(), imageView.getWidth())) - Math.hypot(deleteView.getWidth(), deleteView.getHeight()) * Math.sin(Math.toRadians(imageView.getRotation()) + Math.atan2(deleteView.getHeight(), deleteView.getWidth()))));
    }

    /**
     * Unregisters the sticker from all three maps, hides its views and takes the image out of the
     * drag set; the two buttons stay as hidden children. It does not call release; the delete
     * handler does that right after.
     */
    private void removeSticker(DragFrameLayout layout, StickerViews stickerViews) {
        this.imageStickers.remove(stickerViews.imageView);
        this.deleteStickers.remove(stickerViews.deleteView);
        this.rotateStickers.remove(stickerViews.rotateView);
        stickerViews.imageView.setVisibility(View.INVISIBLE);
        stickerViews.deleteView.setVisibility(View.INVISIBLE);
        stickerViews.rotateView.setVisibility(View.INVISIBLE);
        layout.removeDragView(stickerViews.imageView);
    }

    /**
     * Reaches only stickers still in imageStickers; deleted ones were released by the click
     * handler and have left the map.
     */
    private void releaseStickers() {
        for (Object o : imageStickers.values()) {
            StickerViews stickerViews = (StickerViews) o;
            stickerViews.release();
        }
    }

    public void setListener(StickerFragment.StickerListener listener) {
        this.listener = listener;
    }

    public void setTime(long time) {
        Iterator iterator = this.imageStickers.values().iterator();
        while (iterator.hasNext()) {
            ((StickerViews) iterator.next()).setTime(time);
        }
    }

    /**
     * Only turns things on: a false flag leaves the current visibility as it is, and showAt runs
     * for every sticker regardless of the flags.
     */
    public void showStickers(long time, boolean showImages, boolean showControls) {
        Iterator iterator = this.imageStickers.values().iterator();
        while (iterator.hasNext()) {
            StickerViews stickerViews = (StickerViews) iterator.next();
            if (showImages) stickerViews.imageView.setVisibility(View.VISIBLE);
            stickerViews.showAt(time);
            if (showControls) {
                stickerViews.deleteView.setVisibility(View.VISIBLE);
                stickerViews.rotateView.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The maps exist only from here on, so addSticker, setTime and the other methods that use
        // them must not run before onCreate.
        this.outlineProvider = new RectOutlineProvider();
        this.imageStickers = new HashMap();
        this.deleteStickers = new HashMap();
        this.rotateStickers = new HashMap();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stickers, container, false);

        DragFrameLayout layout = view.findViewById(R.id.dragFrame);
        // Left-to-right, which the left/top margin math relies on.
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.setDragFrameController(new DragFrameLayout.DragFrameController() {
            @Override
            public void onPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // Only image views are keys, so other views, including images of deleted stickers,
                // give null and are ignored.
                StickerViews stickerViews = (StickerViews) imageStickers.get(changedView);
                if (stickerViews != null) {
                    alignViews(stickerViews.imageView, stickerViews.deleteView, stickerViews.rotateView);
                }

            }

            @Override
            public void onDragStateChanged(View draggedView, boolean dragging) {
                StickerViews stickerViews = (StickerViews) imageStickers.get(draggedView);
                if (stickerViews != null) {
                    // While dragged, the image rises to Z 50 and its buttons to 51, so the buttons
                    // keep drawing over their own image; on drop they return to 0 and 1.
                    stickerViews.imageView.animate().translationZ(dragging ? 50.0F : 0.0F).setDuration(100L);
                    stickerViews.deleteView.animate().translationZ(dragging ? 51.0F : 1.0F).setDuration(100L);
                    stickerViews.rotateView.animate().translationZ(dragging ? 51.0F : 1.0F).setDuration(100L);
                    Log.d("DragFragment", dragging ? "Drag" : "Drop");

                    // On drop, the current bounds are written into the layout params so the
                    // dropped position is kept there. The right and bottom margins hold edge
                    // coordinates, the same convention addSticker uses.
                    if (!dragging) {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) draggedView.getLayoutParams();
                        params.setMargins(draggedView.getLeft(), draggedView.getTop(), draggedView.getRight(), draggedView.getBottom());
                        draggedView.setLayoutParams(params);
                        draggedView.requestLayout();
                    }

                    if (listener != null) {
                        if (dragging) {
                            listener.onDragStart(stickerViews);
                        } else {
                            listener.onDragEnd(stickerViews);
                        }
                    }

                }
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.releaseStickers();
    }

    /**
     * Builds one sticker from item_sticker, moves its three views into the given layout, registers
     * them and returns the StickerViews. onRemoved, if non-null, runs after the user deletes the
     * sticker.
     */
    public StickerViews addSticker(final DragFrameLayout layout, WebPImage image, final Runnable onRemoved) {
        View view = LayoutInflater.from(this.getContext()).inflate(R.layout.item_sticker, null);
        LinearLayout container = (LinearLayout) view.findViewById(R.id.stickerContainer);
        final ImageView imageView = (ImageView) view.findViewById(R.id.stickerImage);
        final View deleteView = view.findViewById(R.id.deleteButton);
        final View rotateView = view.findViewById(R.id.rotateButton);
        // The square side is 80% of the layout width, rounded; for example, a width of 1000 gives
        // 800. The layout must already be measured, or a width of 0 gives size 0.
        int size = Math.round((float) layout.getWidth() * 0.8F);
        // The view is inflated with a null root, so the image view may have no layout params yet;
        // that case creates them.
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(size, size);
        } else {
            layoutParams.height = size;
            layoutParams.width = size;
        }

        imageView.setLayoutParams(layoutParams);
        // A view can have only one parent, so each view is detached from the inflated container
        // first; otherwise addView would throw IllegalStateException.
        container.removeView(imageView);
        container.removeView(deleteView);
        container.removeView(rotateView);
        // Only the image becomes a drag view; the buttons are plain children that alignViews
        // moves.
        layout.addDragView(imageView);
        layout.addView(deleteView);
        layout.addView(rotateView);
        final StickerViews stickerViews = new StickerViews(imageView, deleteView, rotateView, image);
        this.imageStickers.put(imageView, stickerViews);
        this.deleteStickers.put(deleteView, stickerViews);
        this.rotateStickers.put(rotateView, stickerViews);
        // A rectangle outline plus clipToOutline keeps drawing inside the image bounds and shapes
        // its shadow when translationZ rises during a drag.
        imageView.setOutlineProvider(this.outlineProvider);
        imageView.setClipToOutline(true);
        // centers the sticker once the layout has been measured
        layout.postDelayed(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(stickerViews.imageView.getWidth(), stickerViews.imageView.getHeight());
                // Right and bottom hold edge coordinates, not distances to the parent's edge.
                // Example: a 1000x1500 layout and an 800x800 image give 100, 350, 900 and 1150.
                params.setMargins((layout.getWidth() - stickerViews.imageView.getWidth()) / 2, (layout.getHeight() - stickerViews.imageView.getHeight()) / 2, (layout.getWidth() + stickerViews.imageView.getWidth()) / 2, (layout.getHeight() + stickerViews.imageView.getHeight()) / 2);
                // Setting the bounds directly moves the view at once, so alignViews sees the
                // centered position before the requested layout pass runs.
                stickerViews.imageView.setLeft(params.leftMargin);
                stickerViews.imageView.setTop(params.topMargin);
                stickerViews.imageView.setRight(params.rightMargin);
                stickerViews.imageView.setBottom(params.bottomMargin);
                alignViews(stickerViews.imageView, stickerViews.deleteView, stickerViews.rotateView);
                stickerViews.imageView.setLayoutParams(params);
                stickerViews.imageView.requestLayout();
                stickerViews.updateMatrix();
            }
        }, 100L);
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // A deleted sticker leaves deleteStickers, so a repeat click on the same button
                // finds null and does nothing.
                StickerViews clicked = (StickerViews) deleteStickers.get(clickedView);
                if (clicked != null) {
                    removeSticker(layout, clicked);
                    clicked.release();
                    if (onRemoved != null) {
                        onRemoved.run();
                    }
                }
            }
        });
        rotateView.setOnTouchListener(new View.OnTouchListener() {
            // Gesture state lives in this listener instance, and each addSticker call creates its
            // own, so stickers never share it.
            float centerY;
            float startDistance;
            float anchorX;
            float anchorY;
            float centerX;
            float startAngle;
            float startScale;
            float startRotation;

            @Override
            public boolean onTouch(View touchedView, MotionEvent event) {
                StickerViews touched = (StickerViews) rotateStickers.get(touchedView);
                if (touched != null) {
                    // ACTION_DOWN captures the image center, an anchor in raw
                    // coordinates offset by where the finger sits on the handle, and the starting
                    // distance, angle, scale and rotation.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        this.centerX = (touched.imageView.getLeft() + touched.imageView.getRight()) / 2.0F;
                        this.centerY = (touched.imageView.getTop() + touched.imageView.getBottom()) / 2.0F;
                        // The anchor is the image center shifted by the finger's offset from the
                        // handle, so finger minus anchor equals handle position minus center. This
                        // works in raw screen coordinates without knowing where the layout sits on
                        // screen.
                        this.anchorX = event.getRawX() - touched.rotateView.getX() + this.centerX;
                        this.anchorY = event.getRawY() - touched.rotateView.getY() + this.centerY;
                        this.startDistance = (float) Math.hypot(event.getRawX() - this.anchorX, event.getRawY() - this.anchorY);
                        this.startAngle = (float) Math.toDegrees(Math.atan2(event.getRawY() - this.anchorY, event.getRawX() - this.anchorX));
                        this.startScale = touched.imageView.getScaleX();
                        this.startRotation = touched.imageView.getRotation();
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        float distance = (float) Math.hypot(event.getRawX() - this.anchorX, event.getRawY() - this.anchorY);
                        float angle = (float) Math.toDegrees(Math.atan2(event.getRawY() - this.anchorY, event.getRawX() - this.anchorX));
                        // Scale and rotation are relative to the gesture start. Example: start
                        // distance 100 at 45°, finger now 150 away at 90°, start scale 1 and
                        // rotation 0 give scale 1.5 and rotation 45.
                        float scale = distance / startDistance * startScale;
                        float rotation = angle - startAngle + startRotation;
                        touched.imageView.setScaleX(scale);
                        touched.imageView.setScaleY(scale);
                        touched.imageView.setRotation(rotation);
                        // Same placement as alignViews, but from the center captured at
                        // ACTION_DOWN and the new uniform scale.
                        touched.rotateView.setX((float) (this.centerX + Math.hypot(touched.imageView.getWidth(), touched.imageView.getHeight()) / 2 * scale * Math.cos(Math.toRadians(rotation) + Math.atan2(touched.imageView.getHeight(), touched.imageView.getWidth()))));
                        touched.rotateView.setY((float) (this.centerY + Math.hypot(touched.imageView.getWidth(), touched.imageView.getHeight()) / 2 * scale * Math.sin(Math.toRadians(rotation) + Math.atan2(touched.imageView.getHeight(), touched.imageView.getWidth()))));
                        touched.deleteView.setX((float) (this.centerX - Math.hypot(touched.imageView.getWidth(), touched.imageView.getHeight()) / 2 * scale * Math.cos(Math.toRadians(rotation) + Math.atan2(touched.imageView.getHeight(), touched.imageView.getWidth())) - Math.hypot(touched.deleteView.getWidth(), touched.deleteView.getHeight()) * Math.cos(Math.toRadians(rotation) + Math.atan2(touched.deleteView.getHeight(), touched.deleteView.getWidth()))));
                        touched.deleteView.setY((float) (this.centerY - Math.hypot(touched.imageView.getWidth(), touched.imageView.getHeight()) / 2 * scale * Math.sin(Math.toRadians(rotation) + Math.atan2(touched.imageView.getHeight(), touched.imageView.getWidth())) - Math.hypot(touched.deleteView.getWidth(), touched.deleteView.getHeight()) * Math.sin(Math.toRadians(rotation) + Math.atan2(touched.deleteView.getHeight(), touched.deleteView.getWidth()))));
                        // Rotating each button around its top-left, the point the formulas above
                        // place, turns it with the image and keeps the delete button's far corner
                        // on the image corner.
                        touched.rotateView.setPivotX(0.0F);
                        touched.rotateView.setPivotY(0.0F);
                        touched.rotateView.setRotation(rotation);
                        touched.deleteView.setPivotX(0.0F);
                        touched.deleteView.setPivotY(0.0F);
                        touched.deleteView.setRotation(rotation);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        touched.updateMatrix();
                    }

                }

                // Returning true for every event, ACTION_DOWN included, keeps the rest of the
                // gesture coming to this listener.
                return true;
            }
        });
        return stickerViews;
    }

    /**
     * Draws the current bitmap of every sticker onto the given canvas, in drag view order.
     */
    public void drawStickers(DragFrameLayout dragFrameLayout, Canvas canvas) {

        Iterator iterator = dragFrameLayout.getDragViewIterator();
        while (iterator.hasNext()) {
            // The layout supplies the order, and the map lookup skips drag views that are not
            // registered sticker images; later stickers paint over earlier ones.
            StickerViews stickerViews = (StickerViews) this.imageStickers.get(iterator.next());
            if (stickerViews != null) {
                Bitmap bitmap = stickerViews.getBitmap();
                canvas.save();
                canvas.translate(stickerViews.imageView.getLeft(), stickerViews.imageView.getTop());
                canvas.drawBitmap(bitmap, stickerViews.getDrawMatrix(), null);
                canvas.restore();
            }
        }

    }


    /**
     * Called from the drag controller in onCreateView: onDragStart when a drag begins, onDragEnd
     * on drop.
     */
    public static interface StickerListener {
        void onDragStart(StickerViews stickerViews);

        void onDragEnd(StickerViews stickerViews);
    }

    private class RectOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRect(0, 0, view.getWidth(), view.getHeight());
        }
    }

    public int getStickerCount(){
        return imageStickers.size();
    }

    /**
     * With hideControllers true, hideControls hides the buttons of every sticker; calling it once
     * per loop pass gives the same result. Images are hidden either way.
     */
    public void hideStickers(boolean hideControllers) {
        for (Object o : imageStickers.values()) {
            StickerViews stickerViews = (StickerViews) o;
            if (hideControllers) {
                hideControls();
            }
            stickerViews.imageView.setVisibility(View.INVISIBLE);
        }
    }

    public void hideControls() {
        for (Object o : imageStickers.values()) {
            StickerViews stickerViews = (StickerViews) o;
            stickerViews.deleteView.setVisibility(View.INVISIBLE);
            stickerViews.rotateView.setVisibility(View.INVISIBLE);

        }
    }


    /**
     * True if the layout reports any of the sticker's three views as its top drag view.
     */
    public boolean isOnTop(DragFrameLayout dragFrameLayout, StickerViews stickerViews) {
        return dragFrameLayout.isTopDragView(stickerViews.imageView) || dragFrameLayout.isTopDragView(stickerViews.deleteView) || dragFrameLayout.isTopDragView(stickerViews.rotateView);
    }

    /**
     * Image first, then delete, then rotate, so the buttons are moved forward after their image.
     */
    public void bringToFront(DragFrameLayout dragFrameLayout, StickerViews stickerViews) {
        dragFrameLayout.bringDragViewToFront(stickerViews.imageView);
        dragFrameLayout.bringDragViewToFront(stickerViews.deleteView);
        dragFrameLayout.bringDragViewToFront(stickerViews.rotateView);
    }

}
