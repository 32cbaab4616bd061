/*
 * Robolectric tests that seed packs into the shared AppExecutors store, start MainActivity and
 * poll until its pack RecyclerView reflects the store. They then check row contents, word search,
 * the intent a row click starts, list reloads after the pack and backup screens return results,
 * and the downloaded/own filter chips. The store keeps packs between tests, so counts are taken
 * relative to what is already stored and the newest pack is looked for at the top.
 */
package app.packlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.StickerDatabase;
import alpha.draw.store.StickerEntities;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.R;
import alpha.sticker.model.StickerPack;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPackListFragmentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Singleton store that every test writes into; nothing clears it, so each test sees the packs
     * of the tests before it.
     */
    private final AppExecutors store = AppExecutors.getInstance();

    /**
     * setup() runs the activity through create, start and resume, and visible() attaches its
     * window so the RecyclerView lays out and binds child rows.
     */
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /**
     * Loading finishes off the main thread and posts back, so this idles the main looper and
     * sleeps 10 ms per round, for at most 500 rounds (about 5 seconds), then fails with "timed
     * out" if the condition still does not hold.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static TextView text(View row, int id) {
        return row.findViewById(id);
    }

    @Test
    public void listsTheStoredPacksWithNameAuthorCountAndPreviews() throws Exception {
        // the store keeps the packs of earlier tests: count from what is there
        int before = store.getPackCount(context);
        store.createPack(context, "Cats", "Ann");
        store.createPack(context, "Owls", "Kim");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // Requires both the adapter count and at least two laid-out children, since a matching
        // count alone does not mean the rows are bound yet.
        await(() -> list.getAdapter().getItemCount() == before + 2 && list.getChildCount() > 1);

        // newest first: the default order is by date, descending
        View row = list.getChildAt(0);
        assertEquals("Owls", text(row, R.id.sticker_pack_title).getText().toString());
        assertEquals("Kim", text(row, R.id.sticker_pack_publisher).getText().toString());
        // A freshly created pack holds three stickers, so the label reads the three-sticker
        // string, preview slot 2 (the third) is shown and slot 3 is hidden.
        assertEquals(activity.getString(R.string.stickers_qty, 3), text(row, R.id.tv_stickers_qty_label).getText().toString());
        android.view.ViewGroup previews = row.findViewById(R.id.sticker_packs_list_item_image_list);
        assertEquals(View.VISIBLE, previews.getChildAt(2).getVisibility());
        assertEquals(View.INVISIBLE, previews.getChildAt(3).getVisibility());
    }

    @Test
    public void searchKeepsThePacksWhoseWordsMatch() throws Exception {
        int before = store.getPackCount(context);
        store.createPack(context, "Happy Tigers", "Ann");
        store.createPack(context, "Owls", "Kim");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        await(() -> list.getAdapter().getItemCount() == before + 2);

        // The pack list fragment is the first child fragment of the fragment held in
        // R.id.container.
        StickerPackListFragment fragment = (StickerPackListFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container).getChildFragmentManager().getFragments().get(0);
        // Lowercase "tigers" must match the word "Tigers" in "Happy Tigers", and "Owls" must drop
        // out, leaving a single row.
        fragment.setSearchText("tigers");
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Happy Tigers", text(list.getChildAt(0), R.id.sticker_pack_title).getText().toString());
        assertTrue(fragment.hasSearch());

        // Clearing the search brings back every stored pack, checked against the count taken
        // before seeding.
        fragment.resetSearch();
        await(() -> list.getAdapter().getItemCount() == before + 2);
        assertFalse(fragment.hasSearch());
    }

    @Test
    public void tappingAPackOpensThePackScreen() throws Exception {
        StickerPack pack = store.createPack(context, "Cats", "Ann");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        await(() -> list.getChildCount() > 0);

        // newest first
        list.getChildAt(0).performClick();
        // Robolectric records the started intent instead of launching the screen, so its target
        // class and extras can be checked.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("alpha.sticker.maker.DrareVioActivity", opened.getComponent().getClassName());
        assertEquals(pack.identifier, opened.getStringExtra("sticker_pack_identifier"));
        assertTrue(opened.getBooleanExtra("is_editable", false));
    }

    @Test
    public void aPackLeftWithTooFewStickersIsRepairedWhenTheListReloadsIt() throws Exception {
        StickerPack pack = store.createPack(context, "Cats", "Ann");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        await(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();

        // the pack screen leaves two stickers and reports the change
        StickerDatabase db = new StickerDatabase(context);
        // Deleting one sticker file directly leaves the pack with two stickers, which the next
        // assertion confirms before the result is delivered.
        db.openWritableDatabase();
        db.deleteStickerFile(pack.identifier, "def_sticker3.webp");
        assertEquals(2, store.getStickersForPack(context, pack.identifier).size());
        // Delivers the pack screen's result with the dirty-changes flag and the edited pack's
        // identifier, which drives the reload of that pack.
        shadowOf(activity).receiveResult(opened, Activity.RESULT_OK, new Intent()
                .putExtra("edit-pack-dirty-changes", true)
                .putExtra("edited-pack-identifier", pack.identifier));

        // The reload must bring the pack back to three stickers, hide the progress message and
        // show the three-sticker label on the top row.
        await(() -> store.getStickersForPack(context, pack.identifier).size() == 3
                && activity.findViewById(R.id.progress_message).getVisibility() == View.GONE
                && text(list.getChildAt(0), R.id.tv_stickers_qty_label).getText().toString()
                        .equals(activity.getString(R.string.stickers_qty, 3)));
    }

    @Test
    public void packsRestoredFromABackupShowWhenTheBackupScreenReturns() throws Exception {
        store.createPack(context, "Cats", "Ann");
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        await(() -> list.getChildCount() > 0);
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        Intent backup = shadowOf(activity).getNextStartedActivity();

        // the restore brings a pack in, and the backup screen reports the change with no pack named
        store.createPack(context, "Owls", "Kim");
        // This result carries the dirty-changes flag but no edited pack identifier, so the whole
        // list is reloaded rather than one pack.
        shadowOf(activity).receiveResult(backup, Activity.RESULT_OK, new Intent().putExtra("edit-pack-dirty-changes", true));

        // newest first: the whole list reloads with the restored pack on top
        await(() -> list.getChildCount() > 0
                && text(list.getChildAt(0), R.id.sticker_pack_title).getText().toString().equals("Owls"));
    }

    @Test
    public void filtersKeepTheDownloadedOrTheOwnPacksInTheStoredOrder() throws Exception {
        for (int i = 0; i < 10; i++) {
            store.createPack(context, "Pack " + i, "Lee");
        }
        StickerPack downloaded = store.createPack(context, "Aardvarks", "Lee");
        StickerEntities.StickerPackData metadata = new StickerEntities.StickerPackData(downloaded.identifier);
        metadata.editable = false;
        // Saving metadata with editable set to false is what makes this pack count as downloaded
        // for the filter chips.
        store.saveMetadata(context, metadata);
        // filters already shown, sorted by name, ascending
        context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putBoolean("pref-show-filters", true)
                .putInt("pref-pack-list-def-order-by", 1).putInt("pref-pack-list-def-order", 1).commit();
        // The preferences were committed before the activity starts, so it opens with filters
        // shown and the name-ascending order already applied.
        MainActivity activity = start();
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        // Counted after seeding, so it includes packs left by earlier tests.
        int total = store.getPackCount(context);
        await(() -> activity.findViewById(R.id.filtersContainer).getVisibility() == View.VISIBLE
                && list.getAdapter().getItemCount() == Math.min(total, 20) && list.getChildCount() > 0);
        // Under name-ascending order "Aardvarks" sorts ahead of every other stored title, so it is
        // the first row.
        assertEquals("Aardvarks", text(list.getChildAt(0), R.id.sticker_pack_title).getText().toString());

        activity.findViewById(R.id.chip_downloaded).performClick();
        // The downloaded chip keeps only the one non-editable pack.
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("Aardvarks", text(list.getChildAt(0), R.id.sticker_pack_title).getText().toString());

        activity.findViewById(R.id.chip_mine).performClick();
        // The own-packs chip drops the one downloaded pack, so the expected count is the total
        // minus one, again capped at 20.
        await(() -> list.getAdapter().getItemCount() == Math.min(total - 1, 20) && list.getChildCount() > 0);
        // Each laid-out row is compared with the one before it: titles must not decrease, and no
        // earlier row may be the downloaded pack.
        for (int i = 1; i < list.getChildCount(); i++) {
            String previous = text(list.getChildAt(i - 1), R.id.sticker_pack_title).getText().toString();
            assertTrue(previous.compareTo(text(list.getChildAt(i), R.id.sticker_pack_title).getText().toString()) <= 0);
            assertFalse(previous.equals("Aardvarks"));
        }
    }
}
