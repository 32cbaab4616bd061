/*
 * Robolectric tests of BlockedSharedLinksActivity. Each test marks links blocked through
 * SettingsTest.block and starts the activity, and the first test also seeds Firestore with one
 * shared link. Both poll with SettingsTest.waitFor until the list adapter reaches an expected
 * count. The first test checks row titles for a listed and an unlisted blocked link, the pack
 * opened by tapping a listed row, unblocking one link with the dirty result flag, and unblock-all
 * through its dialog. The second checks paging: ten of twelve links load first, and scrolling
 * appends the last two as one insertion. Rows must go through laidOut before title can read them.
 */
package alpha.sticker.maker;

import static alpha.sticker.maker.SettingsTest.block;
import static alpha.sticker.maker.SettingsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import alpha.draw.store.CommunityDao;

@RunWith(RobolectricTestRunner.class)
public class BlockedSharedLinksTest {

    /**
     * Uses the default 1920-pixel height so that both rows of the first test are laid out and
     * readable by title.
     */
    private static RecyclerView laidOut(BlockedSharedLinksActivity activity) {
        return laidOut(activity, 1920);
    }

    /**
     * Forces an exact 1080-wide measure and layout pass so that positions in view get bound view
     * holders. A smaller height keeps later rows out of view, so scrolling has to reach them.
     */
    private static RecyclerView laidOut(BlockedSharedLinksActivity activity, int height) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
        return list;
    }

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so
     * callers lay the list out before reading a title.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.sticker_pack_title)).getText().toString();
    }

    @Test
    public void listsTheBlockedPacksAndUnblocksOneThenAll() throws Exception {
        MyApplication app = MyApplication.getInstance();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map<String, Object> link = new HashMap<>();
        // link-a is listed and approved, so its row shows the approved name Cats rather than the
        // not-listed text.
        link.put("listed", true);
        link.put("has-approved", true);
        link.put("approved-name", "Cats");
        link.put("approved-publisher", "Ann");
        link.put("downloads", 1500L);
        link.put("stickers-qty", 3);
        link.put("custom-tags", Arrays.asList("cat"));
        link.put("approved-shared-sticker-pack", firestore.document("shared-sticker-packs/pack-a"));
        Task<Void> written = firestore.collection("shared-links").document("link-a").set(link);
        // The write has to complete before the activity starts, or its query may not find link-a.
        waitFor(written::isComplete);
        // link-b is blocked but no longer listed
        block(app, "link-a", "link-b");

        BlockedSharedLinksActivity activity = Robolectric.buildActivity(BlockedSharedLinksActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Rows arrive asynchronously, so the count is polled before any row is read. link-b has no
        // document written here, so its row takes the not-listed string.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        laidOut(activity);
        assertEquals("Cats", title(list, 0));
        assertEquals(app.getString(R.string.pack_not_listed_anymore), title(list, 1));

        // a listed row opens the pack's stickers
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping the listed row starts ViewPurchasePackActivity with the path of the pack
        // referenced by approved-shared-sticker-pack.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPurchasePackActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("shared-sticker-packs/pack-a", open.getStringExtra("purchase-pack-path"));

        // Removing link-b's row unblocks only that link in the local database, and link-a must
        // stay blocked.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ib_remove_share_link).performClick();
        // A separate DAO on the app's database checks what the activity stored.
        CommunityDao dao = new CommunityDao(app);
        dao.openReadableDatabase();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertFalse(dao.isLinkBlocked("link-b"));
        assertTrue(dao.isLinkBlocked("link-a"));
        // the result is set after the row is gone, still on the worker thread
        waitFor(() -> shadowOf(activity).getResultIntent() != null);
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("is-blocked-packs-dirty", false));

        // Unblock-all asks for confirmation first. Pressing the neutral button clears every
        // blocked link and finishes the activity.
        activity.findViewById(R.id.unblockAllButton).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(activity::isFinishing);
        assertEquals(0, dao.countBlockedLinks());
    }

    @Test
    public void aFurtherPageIsAppendedAfterTheFirstTen() throws Exception {
        // Twelve ids with no Firestore documents, so every row gets the not-listed title. That is
        // two more than the ten of the first page.
        String[] ids = new String[12];
        for (int i = 0; i < ids.length; i++) ids[i] = "gone-" + i;
        block(MyApplication.getInstance(), ids);
        BlockedSharedLinksActivity activity = Robolectric.buildActivity(BlockedSharedLinksActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        List<String> inserted = new ArrayList<>();
        // The observer is registered only after the first ten rows arrive, so it records just
        // later insertions as start+count strings.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        // At a 400-pixel height most rows are out of view, so scrolling 1000 pixels reaches the
        // end of the list and asks for the next page.
        laidOut(activity, 400);
        // scrolling asks for the next pages
        list.scrollBy(0, 1000);
        waitFor(() -> list.getAdapter().getItemCount() == 12);
        // Position 11 is brought into view and laid out again so that title can read its holder.
        list.scrollToPosition(11);
        laidOut(activity, 400);
        assertEquals(activity.getString(R.string.pack_not_listed_anymore), title(list, 11));
        // the rows of the second page are announced as inserted after the first ten
        assertEquals(Arrays.asList("10+2"), inserted);
    }
}
