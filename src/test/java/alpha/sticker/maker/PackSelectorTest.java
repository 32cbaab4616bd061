/*
 * Checks the pack picker dialog against the real pack store. Two packs are created through
 * AppExecutors, and the dialog is shown over MainActivity. The test waits for the dialog's list to
 * fill, then clicks the first row and, on a second dialog, the create button. Each listener
 * callback appends to one shared list, and each click must close its dialog.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.sticker.model.StickerPack;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Choosing the pack a file goes into: the editable packs, newest first, or a new pack. */
@RunWith(RobolectricTestRunner.class)
public class PackSelectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsThePacksAndHandsOnTheChosenOneOrTheRequestForANewOne() throws Exception {
        // Created first so that "New", made after it, must be listed above it.
        AppExecutors.getInstance().createPack(context, "Old", "Rae");
        StickerPack newest = AppExecutors.getInstance().createPack(context, "New", "Sal");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both callbacks append to this one list. Its final contents show which click fired which
        // callback, and that each fired exactly once.
        List<String> chosen = new ArrayList<>();
        PackSelector.Listener listener = new PackSelector.Listener() {
            @Override
            public void onPackSelected(StickerPack pack) {
                chosen.add(pack.identifier);
            }

            @Override
            public void onCreateNewPack() {
                chosen.add("new");
            }
        };

        new PackSelector(activity).show(listener, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.packsRecyclerView);
        // Polls up to 100 times, 20 ms apart (about 2 s), because the adapter fills only after
        // work done off the main looper. Idling the looper in each round delivers that result.
        // Packs left by earlier tests can push the count above 2, hence the >= below.
        for (int i = 0; i < 100 && (list.getAdapter().getItemCount() < 2); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(list.getAdapter().getItemCount() >= 2);
        // Measuring and laying the list out by hand binds its first rows, so that
        // findViewHolderForAdapterPosition(0) finds a holder instead of null.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Newest first: "New" was created last, so it sits at position 0 ahead of "Old".
        assertEquals("New", ((TextView) first.itemView.findViewById(R.id.sticker_pack_title)).getText().toString());
        first.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the chosen pack's identifier was recorded, so onCreateNewPack did not fire on a row
        // click.
        assertEquals(List.of(newest.identifier), chosen);
        assertFalse(dialog.isShowing());

        // A fresh selector is needed because the first dialog was dismissed by the row click.
        new PackSelector(activity).show(listener, false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();
        second.findViewById(R.id.b_create_pack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The earlier pick is now followed by "new", so the create button fired onCreateNewPack
        // and not onPackSelected.
        assertEquals(List.of(newest.identifier, "new"), chosen);
        assertTrue(!second.isShowing());
    }
}
