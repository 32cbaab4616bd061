/*
 * Checks the settings screen under both values of the "child-friendly-change-allowed" preference.
 * While the flag is false, the child-friendly switch is disabled and clicking it stores nothing.
 * While it is true, a click stores the choice and sets the activity's result. block first writes
 * blocked links to the community database, so the blocked-packs entry can be checked for its count
 * and for the screen it opens.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Date;
import java.util.function.BooleanSupplier;

import alpha.draw.store.CommunityDao;
import community.BlockedLink;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Polls up to 500 times with a 10 ms sleep (about 5 s), idling the main looper in each round
     * so posted work runs. If the condition never holds, the final assertTrue fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Leaves exactly these links blocked, the first the newest. */
    static void block(Context ctx, String... ids) {
        CommunityDao dao = new CommunityDao(ctx);
        dao.openWritableDatabase();
        // community.db's helper is one for the process, so rows of an earlier test are still there
        dao.clearBlockedPacks();
        // now-- hands out the current value and then decrements it. With ids "link-a", "link-b",
        // the first is dated now and the second now - 1, which makes the first the newest.
        long now = System.currentTimeMillis();
        for (String id : ids) {
            BlockedLink link = new BlockedLink();
            link.sharedLinkId = id;
            link.blockedDate = new Date(now--);
            dao.blockLink(link);
        }
    }

    private static PreferenceFragmentCompat fragment(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void childFriendlySwitchIsLockedUnlessAllowedAndTheBlockedPacksEntryCountsTheBlockedLinks() throws Exception {
        MyApplication app = MyApplication.getInstance();
        SharedPreferences prefs = app.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE);
        // commit writes the flag synchronously, so it is in place before the activity built below
        // reads it.
        prefs.edit().putBoolean("child-friendly-change-allowed", false).commit();
        block(app, "link-a", "link-b");

        SettingsActivity locked = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference blocked = fragment(locked).findPreference("blocked-packs");
        // The summary is read only once the entry turns enabled, which happens asynchronously.
        // With the two links from block, it reads "2 blocked packs".
        waitFor(() -> blocked.isEnabled());
        assertEquals("2 blocked packs", blocked.getSummary().toString());
        SwitchPreferenceCompat childFriendly = fragment(locked).findPreference("child-friendly");
        assertFalse(childFriendly.isEnabled());
        // While locked, the on-summary ends with the supervisor-approval text. In the allowed case
        // below, it equals child_friendly_summary_on exactly.
        assertTrue(childFriendly.getSummaryOn().toString().endsWith(app.getString(R.string.needs_supervisor_approval)));
        childFriendly.performClick();
        // A click on the disabled switch writes no "child-friendly" key at all.
        assertFalse(prefs.contains("child-friendly"));
        // the entry opens the blocked packs screen
        blocked.performClick();
        Intent next = shadowOf(locked).getNextStartedActivity();
        assertEquals(BlockedSharedLinksActivity.class.getName(), next.getComponent().getClassName());

        prefs.edit().putBoolean("child-friendly-change-allowed", true).commit();
        // A new activity is built so the flag, now true, is read afresh.
        SettingsActivity allowed = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        childFriendly = fragment(allowed).findPreference("child-friendly");
        assertTrue(childFriendly.isEnabled());
        assertEquals(app.getString(R.string.child_friendly_summary_on), childFriendly.getSummaryOn().toString());
        childFriendly.performClick();
        assertTrue(prefs.getBoolean("child-friendly", false));
        ShadowActivity shadow = shadowOf(allowed);
        // Toggling the switch sets RESULT_OK with a result intent. Because the default in each
        // lookup is the opposite of the expected value, both extras must be present:
        // child-friendly true and is-blocked-packs-dirty false.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(shadow.getResultIntent().getBooleanExtra("child-friendly", false));
        assertFalse(shadow.getResultIntent().getBooleanExtra("is-blocked-packs-dirty", true));
    }
}
