/*
 * Checks how ChildFriendlyPrefs turns reports into a content level. refreshSharedLinks follows
 * each stored pack's shared-link reference and counts the documents approved as not
 * child-friendly. Each setChildFriendly(true) call adds to the same count, and getContentLevel and
 * getMaxItemsForLevel read the resulting level.
 */
package alpha.draw.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alpha.sticker.model.StickerPack;
import android.content.Context;
import android.os.Looper;
import com.google.firebase.firestore.FirebaseFirestore;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Child-friendly: the content level comes from the user's imported links that the review
 * approved as not child-friendly, read from the store's shared links and the Firestore stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildFriendlyPrefsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates a pack and points its metadata at "shared-links/<linkId>", the path
     * refreshSharedLinks follows. It then writes that Firestore document with listed true and the
     * two approval flags.
     */
    private void importedLink(String linkId, boolean approved, boolean approvedChildFriendly) {
        AppExecutors store = AppExecutors.getInstance();
        StickerPack pack = store.createPack(context, "Pack " + linkId, "Pub");
        StickerEntities.StickerPackData metadata = new StickerEntities.StickerPackData(pack.identifier);
        metadata.firestoreSharedLinkReference = "shared-links/" + linkId;
        store.saveMetadata(context, metadata);
        Map<String, Object> link = new HashMap<>();
        link.put("listed", true);
        link.put("has-approved", approved);
        link.put("approved-child-friendly", approvedChildFriendly);
        FirebaseFirestore.getInstance().collection("shared-links").document(linkId).set(link);
    }

    @Test
    public void linksApprovedAsNotChildFriendlyRaiseTheContentLevel() {
        importedLink("a", true, false);
        importedLink("b", true, true);
        importedLink("c", false, false);
        ChildFriendlyPrefs.refreshSharedLinks(context);
        // The main looper is idled so the refresh's results are in before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
        // One report ("a"); the approved child-friendly link and the unapproved one count none.
        assertEquals(ChildFriendlyPrefs.LEVEL_UNRESTRICTED, ChildFriendlyPrefs.getContentLevel(context));

        importedLink("d", true, false);
        // Reports add up across refreshes rather than being replaced, so refreshing again counts
        // the earlier link a second time.
        ChildFriendlyPrefs.refreshSharedLinks(context);
        shadowOf(Looper.getMainLooper()).idle();
        // "a" again and "d": three reports in all.
        assertEquals(ChildFriendlyPrefs.LEVEL_FIRST_REPORT, ChildFriendlyPrefs.getContentLevel(context));
        // At LEVEL_FIRST_REPORT with true the limit is 15 items.
        assertEquals(15, ChildFriendlyPrefs.getMaxItemsForLevel(ChildFriendlyPrefs.getContentLevel(context), true));

        // Each call adds one report: three calls take the count from three to six.
        for (int i = 0; i < 3; i++) {
            ChildFriendlyPrefs.setChildFriendly(context, true);
        }
        // Six reports.
        assertEquals(ChildFriendlyPrefs.LEVEL_THIRD_REPORT, ChildFriendlyPrefs.getContentLevel(context));
        // Two more calls make eight, which reaches LEVEL_ALLOW_NOTHING, where the limit with false
        // is 0.
        ChildFriendlyPrefs.setChildFriendly(context, true);
        ChildFriendlyPrefs.setChildFriendly(context, true);
        assertEquals(ChildFriendlyPrefs.LEVEL_ALLOW_NOTHING, ChildFriendlyPrefs.getContentLevel(context));
        assertEquals(0, ChildFriendlyPrefs.getMaxItemsForLevel(ChildFriendlyPrefs.LEVEL_ALLOW_NOTHING, false));
    }
}
