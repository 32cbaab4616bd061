package alpha.combine.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.combine.adapter.PackPickerFragment;
import alpha.combine.adapter.StickerFragment;
import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.R;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import search.SearchPopup;

/** Job 1: the screen opens with its search popup, the Packs tab lists and searches the user's packs, a pick becomes a layer. */
@RunWith(RobolectricTestRunner.class)
public class CombineStickersActivityTest {

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static PackPickerFragment packsTab(CombineStickersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PackPickerFragment) return (PackPickerFragment) f;
        }
        return null;
    }

    @Test
    public void thePopupListsAndSearchesPacksAndAPickedStickerBecomesALayer() {
        AppExecutors store = AppExecutors.getInstance();
        store.createPack(RuntimeEnvironment.getApplication(), "Layered Cats", "Ann");
        store.createPack(RuntimeEnvironment.getApplication(), "Layered Owls", "Bob");

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(window);
        assertTrue(window.isShowing());

        waitFor(() -> packsTab(activity) != null && packsTab(activity).getView() != null);
        RecyclerView list = packsTab(activity).getView().findViewById(R.id.packsRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() >= 2);

        SearchPopup popup = new androidx.lifecycle.ViewModelProvider(activity)
                .get(CombineStickersActivity.CombineViewModel.class).getPopup().getValue();
        popup.forwardQueryToList("owls");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        waitFor(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("Layered Owls", ((TextView) row.findViewById(R.id.sticker_pack_title)).getText().toString());

        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(0, layers.getStickerCount());
        ViewGroup thumbs = row.findViewById(R.id.sticker_packs_list_item_image_list);
        thumbs.getChildAt(0).performClick();
        waitFor(() -> layers.getStickerCount() == 1);
        waitFor(() -> !window.isShowing());
        waitFor(() -> CombineStickersActivity.getBinding(activity).layerPreview.getDrawable() != null);
    }
}
