package alpha.combine.activity;

import static app.packlist.CommunityPackListTest.await;
import static app.packlist.CommunityPackListTest.waitFor;
import static app.packlist.CommunityPackListTest.webpUrl;
import static org.junit.Assert.assertEquals;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import search.SearchPopup;

/** The Community tab lists shared stickers by the search's tags; a pick loads it and counts the download. */
@RunWith(RobolectricTestRunner.class)
public class CombineCommunityTabTest {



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
        await(db.collection("shared-links").document("link1").set(link));
        await(db.collection("shared-stickers").document("cat").set(sharedSticker("cats", "link1", webp)));
        await(db.collection("shared-stickers").document("dog").set(sharedSticker("dogs", "link1", webp)));
        await(db.collection("shared-stickers").document("blocked").set(sharedSticker("cats", "link2", webp)));
        CommunityDao dao = new CommunityDao(context);
        dao.openWritableDatabase();
        BlockedLink blocked = new BlockedLink();
        blocked.sharedLinkId = "link2";
        blocked.blockedDate = new Date();
        dao.blockLink(blocked);

        CombineStickersActivity activity = Robolectric.buildActivity(CombineStickersActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SearchPopup popup = new androidx.lifecycle.ViewModelProvider(activity)
                .get(CombineStickersActivity.CombineViewModel.class).getPopup().getValue();
        popup.forwardQueryToSearch("cats");
        ViewPager2 pager = window.getContentView().findViewById(R.id.view_pager);
        pager.setCurrentItem(1, false);
        waitFor(() -> communityTab(activity) != null && communityTab(activity).getView() != null);
        RecyclerView list = communityTab(activity).getView().findViewById(R.id.communityRecyclerView);
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        View row = list.getChildAt(0);
        // neither the sticker tagged "dogs" nor the one of the blocked link is listed: the row holds one sticker
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cl_second).getVisibility());

        StickerFragment layers = (StickerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        row.findViewById(R.id.cl_first).performClick();
        waitFor(() -> layers.getStickerCount() == 1);
        waitFor(() -> !window.isShowing());
        waitFor(() -> {
            DocumentSnapshot doc = await(db.collection("shared-links").document("link1").get());
            return doc.getLong("downloads") == 5L;
        });
    }
}
