/*
 * Robolectric tests of the community pack popup opened from MainActivity's Community tab, run
 * against data written into Firestore and Firebase Storage before the app starts. sharePack writes
 * a pack document, then one Storage file and one sticker document per sticker, then a shared-links
 * entry pointing at the pack. openFromTab starts the app, selects the All chip, taps the pack's
 * row and waits for the popup. Other helpers poll the tab's child fragments for the resumed page
 * of a type or pack name. click idles the main looper after each tap so that posted work runs
 * before assertions.
 */
package alpha.sticker.maker;

import static app.packlist.CommunityPackListTest.await;
import static app.packlist.CommunityPackListTest.link;
import static app.packlist.CommunityPackListTest.waitFor;
import static app.packlist.CommunityPackListTest.withPack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ChildFriendlyPrefs;
import alpha.draw.store.CommunityDao;
import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.firestore.FirestoreSharedSticker;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.sticker.pixel.SharedLinkImportDialog;
import alpha.sticker.pixel.SharedStickerImportDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.ads.PixelStore2.PixelStoreType;
import app.ads.PixelStore2.SharedPrefsPixelStore;
import app.drarevio.SharedListAdapter;
import app.packlist.CommunityPackListFragment;
import community.BlockedLink;
import com.google.firebase.StandInFolder;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import app.packlist.CommunityPackListTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The community pack popup, on data put into the Firestore and Storage stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommunityPackPopupTest {
    /**
     * Blocks until Firestore's set task completes, so the app reads the document once it starts.
     */
    private static void put(String path, Map<String, Object> doc) {
        await(FirebaseFirestore.getInstance().document(path).set(doc));
    }

    /**
     * A pack of {@code count} stickers shared as link {@code linkId}: each sticker a Storage file of the
     * app's default sticker, its file-url that file's download URL.
     */
    private static void sharePack(String linkId, String name, int rank, int count) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A new local pack's default sticker supplies real webp bytes for every shared sticker
        // file.
        StickerPack source = AppExecutors.getInstance().createPack(context, "Source", "Me");
        byte[] webp = AppExecutors.getInstance().getStickerBytes(context, source.identifier, "def_sticker1.webp");
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The pack lives at linkId plus -pack. withPack below points the link at this same path,
        // and the pack's shared-link field points back at the link.
        String packPath = "shared-sticker-packs/" + linkId + "-pack";
        Map<String, Object> pack = new HashMap<>();
        pack.put("shared-link", db.document("shared-links/" + linkId));
        pack.put("identifier", linkId + "pack");
        pack.put("name", name);
        pack.put("publisher", "Ann");
        put(packPath, pack);
        String sticker0Url = null;
        for (int i = 0; i < count; i++) {
            // Names follow sticker_<i>_ab.webp, the prefix sharedStickers relies on to tell shared
            // stickers from a new pack's defaults.
            String file = "stickers/" + linkId + "/sticker_" + i + "_ab.webp";
            // The file is written under StandInFolder's storage folder at the same relative path
            // the sticker document's file field holds, so getDownloadUrl can resolve it.
            File f = new File(StandInFolder.get("storage"), file);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), webp);
            Map<String, Object> sticker = new HashMap<>();
            sticker.put("file", file);
            sticker.put("image-file-name", "sticker_" + i + "_ab.webp");
            sticker.put("file-url", await(FirebaseStorage.getInstance().getReference(file).getDownloadUrl()).toString());
            put(packPath + "/stickers/s" + i, sticker);
            // Only the first sticker's URL goes into the link's preview list.
            if (i == 0) sticker0Url = (String) sticker.get("file-url");
        }
        // rank decides the order under the All chip. stickers-qty is then set to the real count,
        // which a test can lower again afterwards.
        Map<String, Object> link = withPack(link(name, rank, Arrays.asList("cats"), Arrays.asList(sticker0Url)), linkId + "-pack");
        link.put("stickers-qty", count);
        put("shared-links/" + linkId, link);
    }

    /**
     * Replaced on each openTab. It is static because the static helpers read it to check started
     * activities and to build DAOs.
     */
    private static MainActivity activity;

    /** The content level's store outlives each test's application: every test starts with no reports. */
    @Before
    public void clearReports() {
        // Removing the stored count makes the single report in the blocking test read as exactly
        // 1, and keeps report_fab enabled where the content level allows reports.
        SharedPrefsPixelStore.Companion.provide(RuntimeEnvironment.getApplication(), PixelStoreType.CHILD_FRIENDLY)
                .removePixel(ChildFriendlyPrefs.COMMUNITY_CONTENT_LEVEL);
    }

    /** Starts the app and turns to the Community tab. */
    private static CommunityPackListFragment openTab() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        return CommunityPackListTest.openTab(activity);
    }

    /** Starts the app and taps the Community tab's row of the pack named {@code name}. */
    private static CommunityPackListFragment openFromTab(String name) {
        CommunityPackListFragment tab = openTab();
        // the "All" chip lists the packs by rank
        click(tab.getView().findViewById(R.id.chip_word));
        RecyclerView list = tab.getView().findViewById(R.id.sticker_pack_list2);
        View[] row = new View[1];
        // Rows bind asynchronously, so every bound child is scanned on each poll, and the last
        // child whose title matches wins.
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = list.getChildAt(i).findViewById(R.id.sticker_pack_title);
                if (title != null && name.contentEquals(title.getText())) row[0] = list.getChildAt(i);
            }
            return row[0] != null;
        });
        click(row[0]);
        // The popup is the latest PopupWindow that Robolectric recorded for the application.
        waitFor(() -> popup() != null && popup().isShowing());
        return tab;
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Waits for a resumed fragment of that type that has a view. If several match, the last in the
     * manager's list is returned.
     */
    private static <T extends Fragment> T page(CommunityPackListFragment tab, Class<T> type) {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.isResumed() && f.getView() != null) found[0] = f;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    @Test
    public void aSharedPackOpensInPagesOfThreeColumnsAndPrefetchesTheNextPage() throws Exception {
        // Cats has rank 20 and Dogs rank 10, so Dogs is the popup page after Cats.
        sharePack("l1", "Cats", 20, 20);
        sharePack("l2", "Dogs", 10, 3);
        // the link counts fewer stickers than its pack holds: the pages grow once the pack is read
        await(FirebaseFirestore.getInstance().document("shared-links/l1").update("stickers-qty", 1));
        CommunityPackListFragment tab = openFromTab("Cats");

        SharedLinkFragment cats = page(tab, SharedLinkFragment.class);
        assertEquals("Cats", ((TextView) cats.getView().findViewById(R.id.tv_name)).getText().toString());
        ViewPager2 pages = cats.getView().findViewById(R.id.viewPager);
        // Each page holds columns times rows stickers, and the page count rounds up. For example,
        // a 12-sticker page gives (20+11)/12 = 2 pages.
        int perPage = cats.getColumnCount() * cats.getRowCount();
        int pageCount = (20 + perPage - 1) / perPage;
        // Waiting for 20 stickers' worth of pages, rather than the one sticker stickers-qty now
        // claims, checks that the pager grows once the pack is read.
        waitFor(() -> pages.getAdapter().getItemCount() == pageCount);
        // Jumps to the second page without animation.
        pages.setCurrentItem(1, false);
        RecyclerView[] grid = new RecyclerView[1];
        waitFor(() -> {
            for (Fragment f : cats.getChildFragmentManager().getFragments()) {
                // Waits until the grid of page number 1 has exactly perPage bound cells.
                if (f instanceof SharedLinkStickerPageFragment && ((SharedLinkStickerPageFragment) f).getPageNr() == 1
                        && f.getView() != null) grid[0] = f.getView().findViewById(R.id.stickersViewList);
            }
            return grid[0] != null && grid[0].getChildCount() == perPage;
        });
        assertEquals(3, ((GridLayoutManager) grid[0].getLayoutManager()).getSpanCount());
        // the label tells the page, and the page after it is read ahead into the cache
        TextView label = cats.getView().findViewById(R.id.pageProgress);
        // The label is one-based, so page index 1 reads as 2 of pageCount.
        waitFor(() -> ("2/" + pageCount).contentEquals(label.getText()));
        // The read-ahead shows up in the fragment's companion cache, keyed by the link id.
        waitFor(() -> SharedLinkFragment.Companion.getSharedLinkCache().containsKey("l1"));

        // swiping up moves on to the next pack
        ViewPager2 packs = popup().getContentView().findViewById(R.id.view_pager);
        // The popup's outer pager has one page per entry, and the page after Cats is Dogs.
        packs.setCurrentItem(packs.getCurrentItem() + 1, false);
        packPage(tab, "Dogs");
    }

    /**
     * Used by tests that share only one pack, where any resumed pack page is the right one.
     */
    private static SharedLinkFragment packPage(CommunityPackListFragment tab) {
        return page(tab, SharedLinkFragment.class);
    }

    /** The resumed page of the pack named {@code name}. */
    private static SharedLinkFragment packPage(CommunityPackListFragment tab, String name) {
        SharedLinkFragment[] found = new SharedLinkFragment[1];
        waitFor(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof SharedLinkFragment && f.isResumed()
                        && name.contentEquals(((TextView) f.getView().findViewById(R.id.tv_name)).getText())) found[0] = (SharedLinkFragment) f;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The grid of the pack page's current sticker page, once all its cells are bound. */
    private static RecyclerView grid(SharedLinkFragment pack, int cells) {
        RecyclerView[] grid = new RecyclerView[1];
        waitFor(() -> {
            // The grid is looked up inside the sticker pager, so it is the first stickersViewList
            // found there.
            grid[0] = pack.getView().findViewById(R.id.viewPager).findViewById(R.id.stickersViewList);
            return grid[0] != null && grid[0].getChildCount() == cells;
        });
        return grid[0];
    }

    /**
     * A cell counts as loaded once both its loader and its error icon are invisible.
     */
    private static boolean loaded(View cell) {
        return cell.findViewById(R.id.pg_loader).getVisibility() == View.INVISIBLE
                && cell.findViewById(R.id.iv_error).getVisibility() == View.INVISIBLE;
    }

    /**
     * Idling the main looper runs posted work, such as dialogs and fragment transactions, before
     * the caller asserts.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button of the latest dialog, which is the report or block confirmation
     * in these tests.
     */
    private static void confirm() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void stickersAreSelectedByLongPressAndTapsPreviewedAndAnInaccessibleOneIsRecovered() throws Exception {
        sharePack("sel", "Cats", 20, 3);
        // a new token makes the stored URL of the third sticker answer 403
        File token = new File(StandInFolder.get("storage-tokens"), "stickers/sel/sticker_2_ab.webp");
        // The token file sits at the sticker's relative path under the storage-tokens folder.
        Files.write(token.toPath(), "new-token".getBytes());
        // the second sticker has no URL stored: its cell shows once Storage answers one
        Map<String, Object> late = new HashMap<>();
        late.put("file", "stickers/sel/sticker_1_ab.webp");
        late.put("image-file-name", "sticker_1_ab.webp");
        // Overwriting s1 drops its file-url and leaves only the file path to ask Storage for.
        put("shared-sticker-packs/sel-pack/stickers/s1", late);
        SharedLinkFragment pack = packPage(openFromTab("Cats"));
        RecyclerView grid = grid(pack, 3);
        waitFor(() -> loaded(grid.getChildAt(0)) && loaded(grid.getChildAt(1)) && loaded(grid.getChildAt(2)));
        // The s2 thumbnail now carries the new token, which shows the cell fetched a fresh
        // download URL instead of keeping the stored one.
        assertTrue(pack.getThumbnailUris().get("s2").toString().contains("token=new-token"));

        View first = grid.getChildAt(0);
        // A long press starts selection mode. After that, a plain tap toggles a cell's selection
        // instead of opening a preview.
        first.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(grid.getChildAt(1));
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.INVISIBLE, grid.getChildAt(2).findViewById(R.id.iv_selected).getVisibility());
        TextView download = pack.getView().findViewById(R.id.b_download);
        // While anything is selected, the download button shows the download-selected wording.
        assertEquals(pack.getString(R.string.download_selected), download.getText().toString());
        // tapping both again leaves selection mode
        click(grid.getChildAt(0));
        click(grid.getChildAt(1));
        assertEquals(pack.getString(R.string.download_all), download.getText().toString());

        // Once selection mode is left, a tap opens a preview dialog of the sticker.
        click(grid.getChildAt(2));
        android.app.AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(preview.isShowing());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.sticker_image).getVisibility());
    }

    @Test
    public void blockingAPackStoresItAndReportingCountsTowardsTheContentLevel() throws Exception {
        sharePack("blk", "Cats", 20, 3);
        CommunityPackListFragment tab = openFromTab("Cats");
        SharedLinkFragment pack = packPage(tab);
        View view = pack.getView();
        // packTools reveals the action buttons. report_fab is enabled here because clearReports
        // left no reports counted.
        click(view.findViewById(R.id.packTools));
        assertTrue(view.findViewById(R.id.report_fab).isEnabled());
        click(view.findViewById(R.id.report_fab));
        // Confirming the report also blocks the link, so the DAO shows blk blocked and both the
        // block and report buttons turn off.
        confirm();
        CommunityDao dao = new CommunityDao(activity);
        dao.openReadableDatabase();
        waitFor(() -> dao.isLinkBlocked("blk") && !view.findViewById(R.id.block_fab).isEnabled());
        assertEquals(activity.getString(R.string.block_successfully), ShadowToast.getTextOfLatestToast());
        assertFalse(view.findViewById(R.id.report_fab).isEnabled());
        // One report adds exactly one to the COMMUNITY_CONTENT_LEVEL count, which clearReports
        // reset before the test.
        assertEquals(1, SharedPrefsPixelStore.Companion.provide(activity, PixelStoreType.CHILD_FRIENDLY)
                .getPixelCount(ChildFriendlyPrefs.COMMUNITY_CONTENT_LEVEL));
        // the tab's list shows the pack's row no more, and Blocked packs lists the pack
        SharedListAdapter list = (SharedListAdapter) ((RecyclerView) tab.getView().findViewById(R.id.sticker_pack_list2)).getAdapter();
        // blk was the only pack shared in this test, and once it is blocked no item of view type 0
        // remains in the tab's list.
        for (int i = 0; i < list.getItemCount(); i++) assertNotEquals(0, list.getItemViewType(i));
        // queryBlockedLinks(0L, 10) reads a first page of at most ten blocked links, and blk is
        // the only one stored.
        assertEquals("blk", ((BlockedLink) dao.queryBlockedLinks(0L, 10).get(0)).sharedLinkId);

        // Sharing starts a chooser, and the intent it wraps has text ending in the pack's profile
        // URL.
        click(view.findViewById(R.id.share_fab));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(StickerTools2.buildProfileUrl(activity, "blk")));
    }

    @Test
    public void noMoreReportsOnceTheContentLevelAllowsNothing() throws Exception {
        sharePack("rep", "Cats", 20, 3);
        // Eight repeated setChildFriendly(true) calls move the content level to where no reports
        // are allowed, so report_fab is disabled once the tools open.
        for (int i = 0; i < 8; i++) ChildFriendlyPrefs.setChildFriendly(RuntimeEnvironment.getApplication(), true);
        SharedLinkFragment pack = packPage(openFromTab("Cats"));
        click(pack.getView().findViewById(R.id.packTools));
        assertFalse(pack.getView().findViewById(R.id.report_fab).isEnabled());
    }

    @Test
    public void theAdPageWithNoFillShowsTheHousePromptWhoseUpgradeOpensSubscriptions() throws Exception {
        sharePack("ad", "Cats", 20, 3);
        CommunityPackListFragment tab = openFromTab("Cats");
        // the page before the pack is the list's ad slot
        ViewPager2 packs = popup().getContentView().findViewById(R.id.view_pager);
        // One page back from the pack is the list's ad slot, which here shows the house layout.
        packs.setCurrentItem(packs.getCurrentItem() - 1, false);
        StickerAdFragment ad = page(tab, StickerAdFragment.class);
        View house = ad.getView().findViewById(R.id.houseAdLayout);
        assertNotNull(house);
        Typewriter bubble = house.findViewById(R.id.tv_bubble_1);
        // The bubble's text is filled in asynchronously, so the test polls until it is visible and
        // non-empty.
        waitFor(() -> bubble.getVisibility() == View.VISIBLE && bubble.getText().length() > 0);
        click(house.findViewById(R.id.b_upgrade));
        assertEquals(SubscriptionsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The pack screen the import opened, and the pack it shows. */
    private static StickerPack openedPack() {
        Intent[] opened = new Intent[1];
        // The intent is assigned inside the condition so it is kept. getNextStartedActivity hands
        // out each started intent only once.
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(DrareVioActivity.class.getName(), opened[0].getComponent().getClassName());
        // The sticker_pack_identifier extra names the newly created local pack to load.
        return AppExecutors.getInstance().loadPack(activity, opened[0].getStringExtra("sticker_pack_identifier"));
    }

    /** The pack's stickers that came from a shared pack (the others are the new pack's defaults). */
    private static List<String> sharedStickers(StickerPack pack) {
        List<String> names = new ArrayList<>();
        for (Sticker sticker : pack.getStickers()) {
            String name = sticker.imageFileName;
            // Keeps only names with the sticker_ prefix that sharePack writes.
            if (name.startsWith("sticker_")) names.add(name);
        }
        return names;
    }

    @Test
    public void downloadingThePackOrTheSelectionImportsItAndOpensThePackScreen() throws Exception {
        sharePack("dl", "Whole", 20, 3);
        sharePack("dls", "Part", 10, 3);
        CommunityPackListFragment tab = openFromTab("Whole");
        // With nothing selected, download imports all three stickers in order.
        click(packPage(tab, "Whole").getView().findViewById(R.id.b_download));
        StickerPack whole = openedPack();
        assertEquals("Whole", whole.name);
        assertEquals(Arrays.asList("sticker_0_ab.webp", "sticker_1_ab.webp", "sticker_2_ab.webp"), sharedStickers(whole));

        ViewPager2 packs = popup().getContentView().findViewById(R.id.view_pager);
        packs.setCurrentItem(packs.getCurrentItem() + 1, false);
        SharedLinkFragment part = packPage(tab, "Part");
        RecyclerView grid = grid(part, 3);
        // Selecting only the middle sticker makes download import sticker_1 alone.
        grid.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(part.getView().findViewById(R.id.b_download));
        assertEquals(Arrays.asList("sticker_1_ab.webp"), sharedStickers(openedPack()));
    }

    @Test
    public void aSharedStickerPageGoesToItsPackDownloadsItAloneSharesAndBlocks() throws Exception {
        sharePack("stk", "Cats", 20, 3);
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Reads s1 so that the shared-sticker document can copy its stored URL and file name.
        DocumentSnapshot stored = await(db.document("shared-sticker-packs/stk-pack/stickers/s1").get());
        Map<String, Object> doc = new HashMap<>();
        doc.put("listed", true);
        doc.put("child-friendly", true);
        doc.put("shared-link-id", "stk");
        doc.put("shared-sticker-pack", db.document("shared-sticker-packs/stk-pack"));
        doc.put("sticker", stored.getReference());
        doc.put("name", "Cat");
        doc.put("publisher", "Ann");
        doc.put("downloads", 3);
        doc.put("file-url", stored.getString("file-url"));
        doc.put("image-file-name", stored.getString("image-file-name"));
        put("shared-stickers/c1", doc);
        DocumentSnapshot sticker = await(db.document("shared-stickers/c1").get());
        CommunityPackListFragment tab = openTab();
        // The dialog gets an empty set of hidden ids, so the sticker page opens rather than the
        // blocked page.
        new SharedStickerImportDialog(activity, tab, (FirestoreSharedSticker) sticker.toObject(FirestoreSharedSticker.class)
                .withId("c1").withDocumentReference(sticker.getReference()), new HashSet<>()).show();
        SharedStickerFragment page = page(tab, SharedStickerFragment.class);
        View view = page.getView();
        // The loader turning invisible marks the sticker image as loaded.
        waitFor(() -> view.findViewById(R.id.pg_loader).getVisibility() == View.INVISIBLE);

        click(view.findViewById(R.id.share_fab));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected sticker URL is built from the link id and the sticker's file name.
        String url = StickerTools2.buildStickerUrl(activity, "stk", "sticker_1_ab.webp");
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(url));

        click(view.findViewById(R.id.b_download));
        assertEquals(Arrays.asList("sticker_1_ab.webp"), sharedStickers(openedPack()));

        // Kept so the popup that go-to-pack opens can be told apart from the sticker's own popup.
        PopupWindow stickerPopup = popup();
        click(view.findViewById(R.id.b_go_to_pack));
        waitFor(() -> popup() != stickerPopup && popup().isShowing());
        waitFor(() -> {
            for (Fragment f : tab.getChildFragmentManager().getFragments()) {
                if (f instanceof SharedLinkFragment && f.getView() != null
                        && "Cats".contentEquals(((TextView) f.getView().findViewById(R.id.tv_name)).getText())) return true;
            }
            return false;
        });

        // view is still the sticker page's root, so blocking acts on the sticker's link stk.
        click(view.findViewById(R.id.packTools));
        click(view.findViewById(R.id.block_fab));
        confirm();
        CommunityDao dao = new CommunityDao(activity);
        dao.openReadableDatabase();
        waitFor(() -> dao.isLinkBlocked("stk") && !view.findViewById(R.id.block_fab).isEnabled());
    }

    @Test
    public void aHiddenPackOpensAsTheBlockedPage() throws Exception {
        sharePack("hid", "Cats", 20, 3);
        CommunityPackListFragment tab = openTab();
        DocumentSnapshot doc = await(FirebaseFirestore.getInstance().document("shared-links/hid").get());
        FirestoreSharedLink link = (FirestoreSharedLink) doc.toObject(FirestoreSharedLink.class).withId("hid")
                .withDocumentReference(doc.getReference());
        // Passing hid in the hidden-id set makes the link open as BlockedItemFragment, which still
        // shows the pack's name.
        new SharedLinkImportDialog(activity, tab, link, new HashSet<>(Arrays.asList("hid"))).show();
        BlockedItemFragment blocked = page(tab, BlockedItemFragment.class);
        assertEquals("Cats", ((TextView) blocked.getView().findViewById(R.id.tv_name)).getText().toString());
    }
}
