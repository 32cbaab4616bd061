/*
 * Runs CombineStickersActivity under Robolectric against Firestore documents each test writes.
 * Each test opens the search popup's Community tab and checks what the list shows and what a click
 * does. The await, waitFor, networkUp and webpUrl helpers come from CommunityPackListTest. The
 * tests cover tag search with a blocked link, random browsing until every sticker was seen, and a
 * sticker whose file cannot be fetched.
 */
package alpha.combine.activity;

import static app.packlist.CommunityPackListTest.await;
import static app.packlist.CommunityPackListTest.networkUp;
import static app.packlist.CommunityPackListTest.waitFor;
import static app.packlist.CommunityPackListTest.webpUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.combine.adapter.CommunityFragment;
import alpha.combine.adapter.StickerFragment;
import alpha.draw.store.CommunityDao;
import alpha.sticker.maker.R;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import community.BlockedLink;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Community tab lists shared stickers by the search's tags; a pick loads it and counts the download. */
@RunWith(RobolectricTestRunner.class)
public class CombineCommunityTabTest {



    /**
     * Fields other than tag, link id and file URL are fixed: content level 0, rank-downloads 3.5
     * and random 5. A test needing another random value overwrites it on the returned map.
     */
    private static Map<String, Object> sharedSticker(String tag, String linkId, String fileUrl) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("listed", true);
        doc.put("child-friendly", true);
        doc.put("min-content-level", 0);
        doc.put("rank-downloads", 3.5);
        doc.put("random", 5);
        doc.put("shared-link-id", linkId);
        doc.put("approved-tags", Arrays.asList(tag));
        doc.put("file-url", fileUrl);
        doc.put("image-file-name", tag + ".webp");
        return doc;
    }

    /**
     * Returns null until the popup's pager has created the tab; communityList waits on this.
     */
    private static CommunityFragment communityTab(CombineStickersActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommunityFragment) return (CommunityFragment) f;
        }
        return null;
    }

    @Test
    public void aSharedStickerFoundByItsTagBecomesALayerAndCountsItsDownload() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String webp = webpUrl();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        Map<String, Object> link = new HashMap<>();
        link.put("downloads", 4);
        // link1 starts at 4 downloads, so the pick below can be seen raising it to 5.
        await(db.collection("shared-links").document("link1").set(link));
        await(db.collection("shared-stickers").document("cat").set(sharedSticker("cats", "link1", webp)));
        await(db.collection("shared-stickers").document("dog").set(sharedSticker("dogs", "link1", webp)));
        // Shares cat's tag but points at link2, which is blocked below.
        await(db.collection("shared-stickers").document("blocked").set(sharedSticker("cats", "link2", webp)));
        CommunityDao dao = new CommunityDao(context);
        // The DAO's database is opened before blockLink writes the row.
        dao.openWritableDatabase();
        BlockedLink blocked = new BlockedLink();
        blocked.sharedLinkId = "link2";
        blocked.blockedDate = new Date();
        dao.blockLink(blocked);

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        // Runs pending main-looper tasks before the popup window is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = communityList(activity, "cats");
        // Both the adapter's count and the laid-out children must reach one before the row is
        // inspected.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // neither the sticker tagged "dogs" nor the one of the blocked link is listed: the row holds one sticker
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cl_second).getVisibility());

        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        // The click should add one layer to the StickerFragment in frameLayout, close the popup
        // and raise link1's downloads.
        row.findViewById(R.id.cl_first).performClick();
        waitFor(() -> layers.getStickerCount() == 1);
        waitFor(() -> !window.isShowing());
        waitFor(() -> {
            // Reads the link document again on each poll until downloads reaches 5.
            DocumentSnapshot doc = await(db.collection("shared-links").document("link1").get());
            return doc.getLong("downloads") == 5L;
        });
    }

    /** Opens the search popup's Community tab, searching for query (none: random browsing), and returns its list. */
    private static RecyclerView communityList(CombineStickersActivity activity, String query) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (query != null) {
            // The query is forwarded through the activity's view model popup before the tab is
            // shown.
            new androidx.lifecycle.ViewModelProvider(activity).get(CombineStickersActivity.CombineViewModel.class)
                    .getPopup().getValue().forwardQueryToSearch(query);
        }
        ViewPager2 pager = window.getContentView().findViewById(R.id.view_pager);
        // Page 1 of the popup's pager is the Community tab; false switches without a smooth
        // scroll.
        pager.setCurrentItem(1, false);
        waitFor(() -> communityTab(activity) != null && communityTab(activity).getView() != null);
        return communityTab(activity).getView().findViewById(R.id.communityRecyclerView);
    }

    @Test
    public void randomBrowsingWithTheNetworkUpStopsOnceEveryStickerWasSeen() throws Exception {
        String webp = webpUrl();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // one sticker at each end of the random range, so every random slice holds one of them
        Map<String, Object> low = sharedSticker("cats", "link1", webp);
        low.put("random", 0);
        Map<String, Object> high = sharedSticker("dogs", "link1", webp);
        high.put("random", Integer.MAX_VALUE - 1);
        await(db.collection("shared-stickers").document("low").set(low));
        await(db.collection("shared-stickers").document("high").set(high));

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = communityList(activity, null);
        // The network is reported up only after the tab is open.
        networkUp(activity);
        View progress = communityTab(activity).getView().findViewById(R.id.progressBar);
        // the list asks for further pages as its end shows; a page of seen stickers ends the loading
        waitFor(() -> progress.getVisibility() == View.GONE && list.getChildCount() >= 1
                && list.getChildCount() == list.getAdapter().getItemCount());
    }

    @Test
    public void aStickerWhoseFileCannotBeFetchedLeavesThePopupWithoutTheAd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A file URI under the cache directory that is never written, so fetching it fails.
        String missing = new File(context.getCacheDir(), "gone.webp").toURI().toString();
        await(FirebaseFirestore.getInstance().collection("shared-stickers").document("cat")
                .set(sharedSticker("cats", "link1", missing)));

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView list = communityList(activity, "cats");
        waitFor(() -> list.getChildCount() == 1);
        View ad = window.getContentView().findViewById(R.id.ad_container);
        list.getChildAt(0).findViewById(R.id.cl_first).performClick();
        // Checked straight after the click: the ad container shows first, then must hide once the
        // fetch fails, leaving the popup open and no layer added.
        assertEquals(View.VISIBLE, ad.getVisibility());
        waitFor(() -> ad.getVisibility() == View.GONE);
        assertTrue(window.isShowing());
        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        assertEquals(0, layers.getStickerCount());
    }
}
