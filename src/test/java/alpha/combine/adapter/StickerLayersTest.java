/*
 * Tests StickerFragment's layer handling inside a bare FragmentActivity. start() hosts the
 * fragment in a generated container and creates a pack whose default stickers image() loads as
 * layers. The test adds two layers, then drags the top one with synthetic touch events, turns its
 * rotate handle, reorders, renders into a bitmap and deletes. The fields are filled only by
 * start(), which a test must call first. idle() advances the main looper 200 ms so layout and
 * posted work settle between steps.
 */
package alpha.combine.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.combine.widget.DragFrameLayout;
import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.R;
import alpha.sticker.model.StickerPack;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import com.facebook.animated.webp.WebPImage;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import sticker.StickerViews;

/** The image layers of the combine screen, on stickers of a pack stored through the app. */
@RunWith(RobolectricTestRunner.class)
public class StickerLayersTest {

    private FragmentActivity activity;
    private StickerFragment fragment;
    private DragFrameLayout frame;
    private StickerPack pack;

    /**
     * commitNow attaches the fragment synchronously, so after idle() getView is non-null.
     * generateViewId gives the container an id that cannot clash with ids in the fragment's
     * layout.
     */
    private void start() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        fragment = new StickerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(root.getId(), fragment).commitNow();
        idle();
        frame = fragment.getView().findViewById(R.id.dragFrame);
        // The pack is created through the app store, and image() loads its stickers by this pack's
        // identifier.
        pack = AppExecutors.getInstance().createPack(activity, "Layers", "Me");
    }

    private WebPImage image(int i) {
        // Builds the file name "def_sticker" + i + ".webp", so i must name one of the pack's
        // default stickers, e.g. 1 or 2 as used here.
        return AppExecutors.getInstance().loadAnimatedSticker(activity, pack.identifier, "def_sticker" + i + ".webp", false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Builds a one-pointer event at (x, y) with down time and event time both now and meta state
     * 0. It dispatches the event straight to view, then recycles it back to MotionEvent's pool.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }


    @Test
    public void aStickerLayerMovesRotatesComesToFrontAndIsDeleted() {
        start();
        // Counts calls of the first layer's removal callback; the second layer passes null.
        AtomicInteger removed = new AtomicInteger();
        StickerViews first = fragment.addSticker(frame, image(1), removed::incrementAndGet);
        StickerViews second = fragment.addSticker(frame, image(2), null);
        idle();
        assertEquals(2, fragment.getStickerCount());
        // A positive width shows that idle() let layout run after the layers were added.
        assertTrue(first.imageView.getWidth() > 0);

        // move: drag the top layer by (40, 30); its handles follow
        int left = second.imageView.getLeft();
        int top = second.imageView.getTop();
        float deleteX = second.deleteView.getX();
        float cx = (second.imageView.getLeft() + second.imageView.getRight()) / 2f;
        float cy = (second.imageView.getTop() + second.imageView.getBottom()) / 2f;
        // Down, two moves and up: the net offset (40, 30) must shift left and top exactly, and the
        // delete handle by 40 within 1 px.
        touch(frame, MotionEvent.ACTION_DOWN, cx, cy);
        touch(frame, MotionEvent.ACTION_MOVE, cx + 20, cy + 15);
        touch(frame, MotionEvent.ACTION_MOVE, cx + 40, cy + 30);
        touch(frame, MotionEvent.ACTION_UP, cx + 40, cy + 30);
        idle();
        assertEquals(left + 40, second.imageView.getLeft());
        assertEquals(top + 30, second.imageView.getTop());
        assertEquals(deleteX + 40, second.deleteView.getX(), 1f);

        // rotate and scale: the rotate handle turned a quarter about the centre
        View rotate = second.rotateView;
        float hx = rotate.getX();
        float hy = rotate.getY();
        // The centre is recomputed after the drag because the layer has moved.
        float rcx = (second.imageView.getLeft() + second.imageView.getRight()) / 2f;
        float rcy = (second.imageView.getTop() + second.imageView.getBottom()) / 2f;
        touch(rotate, MotionEvent.ACTION_DOWN, hx, hy);
        // The target is the handle's offset from the centre turned a quarter, (dx, dy) to (-dy,
        // dx). For example an offset of (50, 50) becomes (-50, 50). The distance from the centre
        // is unchanged, so rotation should read 90 and scale stay near 1.
        touch(rotate, MotionEvent.ACTION_MOVE, rcx - (hy - rcy), rcy + (hx - rcx));
        touch(rotate, MotionEvent.ACTION_UP, rcx - (hy - rcy), rcy + (hx - rcx));
        assertEquals(90f, second.imageView.getRotation(), 1f);
        assertEquals(1f, second.imageView.getScaleX(), 0.05f);

        // bring to front: the first layer is drawn last
        assertFalse(fragment.isOnTop(frame, first));
        fragment.bringToFront(frame, first);
        assertTrue(fragment.isOnTop(frame, first));
        Iterator<View> order = frame.getDragViewIterator();
        assertSame(second.imageView, order.next());
        assertSame(first.imageView, order.next());

        // the layers draw into a picture
        Bitmap picture = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
        fragment.drawStickers(frame, new android.graphics.Canvas(picture));
        int cxFirst = (first.imageView.getLeft() + first.imageView.getRight()) / 2;
        int cyFirst = (first.imageView.getTop() + first.imageView.getBottom()) / 2;
        assertNotEquals(0, picture.getPixel(cxFirst, cyFirst) >>> 24);

        // delete: the layer leaves the frame once, its handles hide
        first.deleteView.performClick();
        first.deleteView.performClick();
        assertEquals(1, removed.get());
        assertEquals(1, fragment.getStickerCount());
        assertEquals(View.INVISIBLE, first.deleteView.getVisibility());
        assertFalse(frame.getDragViewIterator().next() == first.imageView);
    }
}
