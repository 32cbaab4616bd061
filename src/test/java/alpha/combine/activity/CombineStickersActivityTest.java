/*
 * Drives the combine screen under Robolectric. One test creates two packs through the store,
 * starts the activity and checks three things: the popup shows, a query forwarded through the view
 * model's popup narrows the Packs tab to one row, and tapping that row's first thumbnail adds a
 * layer, closes the popup and fills the layer preview. The other test builds animated WebPs from
 * lossless stills. It checks which frame a layer shows with and without auto-animation, and how
 * smaller offset frames are composited at a given time. Steps whose results appear only after
 * later looper turns are polled with waitFor rather than asserted at once.
 */
package alpha.combine.activity;

import static app.packlist.CommunityPackListTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.combine.adapter.PackPickerFragment;
import alpha.combine.adapter.StickerFragment;
import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.R;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import alpha.webp.lib.WebPMux;
import com.facebook.animated.webp.WebPImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import search.SearchPopup;
import sticker.StickerViews;

/** The combine screen opens with its search popup, the Packs tab lists and searches the user's packs, a pick becomes a layer. */
@RunWith(RobolectricTestRunner.class)
public class CombineStickersActivityTest {


    /**
     * Scans the activity's fragments and returns the first PackPickerFragment. It returns null
     * while the tab is not attached, which the waitFor callers treat as not yet ready.
     */
    private static PackPickerFragment packsTab(CombineStickersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PackPickerFragment) return (PackPickerFragment) f;
        }
        return null;
    }

    @Test
    public void thePopupListsAndSearchesPacksAndAPickedStickerBecomesALayer() {
        // Two packs with distinct names and publishers, so the later "owls" query has to narrow
        // the list from at least two rows to exactly one.
        AppExecutors store = AppExecutors.getInstance();
        store.createPack(RuntimeEnvironment.getApplication(), "Layered Cats", "Ann");
        store.createPack(RuntimeEnvironment.getApplication(), "Layered Owls", "Bob");

        // setup() takes the activity through its lifecycle to resumed, and idling the main looper
        // then runs posted work such as showing the popup before it is checked.
        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup is taken from the application shadow's most recent PopupWindow, so the test
        // needs no handle to it from the activity.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        assertTrue(window.isShowing());

        // Both the tab and its view must exist before findViewById can be called on it, and either
        // can appear on a later looper turn.
        waitFor(() -> packsTab(activity) != null && packsTab(activity).getView() != null);
        RecyclerView list = packsTab(activity).getView().findViewById(R.id.packsRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);

        // The popup comes from the activity-scoped CombineViewModel, the same instance the screen
        // shows, so forwarding a query reaches the real list.
        SearchPopup popup = new androidx.lifecycle.ViewModelProvider(activity)
                .get(CombineStickersActivity.CombineViewModel.class).getPopup().getValue();
        popup.forwardQueryToList("owls");
        // Adapter count and laid-out child count are awaited separately, because the adapter can
        // shrink to one item before the RecyclerView has laid out that row.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Layered Owls", ((TextView) row.findViewById(R.id.sticker_pack_title)).getText().toString());

        // The layer canvas is the StickerFragment in R.id.frameLayout, and it must start with no
        // layers for the count of 1 below to mean this pick.
        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(0, layers.getStickerCount());
        ViewGroup thumbs = row.findViewById(R.id.sticker_packs_list_item_image_list);
        // Clicking the first thumbnail picks that sticker. The waits that follow check its results
        // in turn: one layer, popup dismissed, preview drawable set.
        thumbs.getChildAt(0).performClick();
        waitFor(() -> layers.getStickerCount() == 1);
        waitFor(() -> !window.isShowing());
        waitFor(() -> CombineStickersActivity.getBinding(activity).layerPreview.getDrawable() != null);
    }

    /**
     * Fills a 64x64 bitmap with one colour and writes it into dir as lossless WebP, returning the
     * path. Being lossless keeps every pixel exactly equal to color, so later getPixel checks can
     * compare exact values.
     */
    private static String still(File dir, String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        return file.getPath();
    }

    /** A sticker loaded with autoAnimate plays its frames on the canvas; one loaded without stays on frame 1. */
    @Test
    public void anAutoAnimatedLayerPlaysItsFrames() throws Exception {
        // Both stills go into one cache directory, and assembleWebP joins them into
        // two-frames.webp with 500 ms per frame. The test requires a return value of 1.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File out = new File(dir, "two-frames.webp");
        assertEquals(1, WebPMux.assembleWebP(new String[] {still(dir, "red.webp", 0xFFFF0000), still(dir, "blue.webp", 0xFF0000FF)},
                new int[] {500, 500}, 0, out.getPath()));
        WebPImage image = WebPImage.createFromByteArray(Files.readAllBytes(out.toPath()), null);

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // Loaded with autoAnimate false: after 700 ms, past the 500 ms first frame, the centre
        // pixel must still be red (frame 1).
        activity.loadStickerImage(image, false, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        alpha.combine.widget.DragFrameLayout frame = layers.getView().findViewById(R.id.dragFrame);
        // The first drag view of the frame is the layer just added, since the canvas started
        // empty.
        ImageView still = (ImageView) frame.getDragViewIterator().next();
        // The later check reads this same bitmap object, so it passes only if animation draws the
        // new frame into it rather than swapping the drawable.
        Bitmap shown = ((BitmapDrawable) still.getDrawable()).getBitmap();
        assertEquals(0xFFFF0000, shown.getPixel(32, 32));

        // With autoAnimate true, 700 ms is past the first frame's 500 ms, so frame 2 (blue) is
        // expected at the centre.
        activity.loadStickerImage(image, true, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(0xFF0000FF, shown.getPixel(32, 32));

        // frames smaller than the sticker are drawn in turn over the earlier ones, also those a
        // time step skips; a frame that doesn't blend replaces its own square only
        WebPMux.Image layered = new WebPMux.Image();
        // The canvas is 64x64, matching the first, full-size frame.
        layered.width = layered.height = 64;
        // Each row is {side, offset, colour}: a 64-pixel red frame at (0,0), a 16-pixel blue
        // square at (0,0) and a 16-pixel green square at (32,32).
        int[][] squares = {{64, 0, 0xFFFF0000}, {16, 0, 0xFF0000FF}, {16, 32, 0xFF00FF00}};
        for (int[] square : squares) {
            Bitmap bitmap = Bitmap.createBitmap(square[0], square[0], Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(square[2]);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, bytes);
            // Each bitmap is compressed alone and parsed back, and its single frame becomes one
            // frame of the layered image.
            WebPMux.Frame part = WebPMux.Image.parse(bytes.toByteArray()).frames.get(0);
            part.x = part.y = square[1];
            part.duration = 100;
            // blend is true only for the frames at offset 0, so the green square at (32,32) is the
            // one frame that does not blend.
            part.blend = square[1] == 0;
            layered.frames.add(part);
        }
        // StickerViews is built directly around plain views, so compositing is checked without the
        // activity.
        StickerViews views = new StickerViews(new ImageView(activity), new View(activity), new View(activity),
                WebPImage.createFromByteArray(layered.toAnimatedWebP(), null));
        // At 250 ms with 100 ms frames, the third frame (200–300 ms) is current. (8,8) lies in the
        // blue square, (60,4) lies outside both squares and keeps frame 1's red, and (40,40) lies
        // in the green square.
        views.setTime(250);
        assertEquals(0xFF0000FF, views.getBitmap().getPixel(8, 8));
        assertEquals(0xFFFF0000, views.getBitmap().getPixel(60, 4));
        assertEquals(0xFF00FF00, views.getBitmap().getPixel(40, 40));
    }
}
