/*
 * Robolectric tests of MainActivity. They cover its start from the launcher intent with the tab
 * pager, menu items that open other screens or URLs, and the What's new badge count. Intent
 * handling is tested too: a pack shortcut opens that pack's screen and a search switches tabs. The
 * new-pack dialog and the What's new screen's marker for the newest entry complete the set.
 * start() and openedBy are shared helpers: one builds a visible, idled activity and the other
 * clicks a menu item and returns the intent it started. Native graphics mode makes views render
 * for real.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.fragments.MainPagerFragment;
import alpha.sticker.model.StickerPack;
import app.packlist.StickerPackListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * Checks first that the manifest's launcher intent resolves to MainActivity. Then it makes the
     * activity visible and idles, so pending fragment transactions and posted work finish.
     */
    private MainActivity start() {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void startShowsTheTabsWithMyPacksFirst() {
        MainActivity activity = start();
        // The pager fragment lives in R.id.container and hosts the tabs as child fragments.
        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // Four tabs, of which the first two are checked by title: My packs, then Community.
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.my_packs), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.community), tabs.getTabAt(1).getText().toString());
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
        // The first child fragment is the pack list, and it is resumed, not merely created.
        Fragment first = pager.getChildFragmentManager().getFragments().get(0);
        assertTrue(first instanceof StickerPackListFragment);
        assertTrue(first.isResumed());
    }

    @Test
    public void menuOpensBackupWhatsNewSettingsHelpPrivacyAndShare() {
        MainActivity activity = start();
        assertEquals("alpha.sticker.maker.BackupActivity", openedBy(activity, R.id.action_backup).getComponent().getClassName());
        Intent whatsNew = openedBy(activity, R.id.action_notifications);
        assertEquals("alpha.sticker.maker.WhatsNewActivity", whatsNew.getComponent().getClassName());
        // What's new receives the extra extraLastVersionInt.
        assertTrue(whatsNew.hasExtra("extraLastVersionInt"));
        assertEquals("alpha.sticker.maker.SettingsActivity", openedBy(activity, R.id.action_settings).getComponent().getClassName());
        // Help and privacy open views whose data is exactly the URL string resources.
        assertEquals(activity.getString(R.string.app_tuto), openedBy(activity, R.id.action_help).getDataString());
        assertEquals(activity.getString(R.string.tos_and_privacy_url), openedBy(activity, R.id.action_privacy).getDataString());
        Intent share = openedBy(activity, R.id.action_share);
        // Share wraps its intent in a chooser, and the wrapped text includes the app's package
        // name.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void theWhatsNewBadgeCountsTheUnseenVersionsAndDropsToZeroOnceViewed() {
        Context ctx = RuntimeEnvironment.getApplication();
        int newest = alpha.sticker.pixel.WhatsNewConfig.getInstance(ctx).getMaxVersion();
        // Recording the last seen version as newest - 1 leaves one unseen version, so the badge
        // must read 1.
        ctx.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putInt("last_version_int", newest - 1).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        android.view.View notifications = toolbar.getMenu().findItem(R.id.action_notifications).getActionView();
        android.widget.TextView count = notifications.findViewById(R.id.txtCount);
        assertEquals("1", count.getText().toString());
        assertEquals(android.view.View.VISIBLE, count.getVisibility());

        notifications.performClick();
        assertEquals(WhatsNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the visit, pausing and resuming refreshes the same badge view to 0 and hides it.
        controller.pause().resume();
        assertEquals("0", count.getText().toString());
        assertEquals(android.view.View.INVISIBLE, count.getVisibility());
    }

    @Test
    public void aPackShortcutOpensThatPack() {
        Context ctx = RuntimeEnvironment.getApplication();
        StickerPack pack = AppExecutors.getInstance().createPack(ctx, "Cats", "Ann");
        // the intent ShortcutHelper gives each pack's shortcut
        Intent shortcut = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName())
                .putExtra(Intent.EXTRA_TEXT, pack.identifier).setType("text/identifier");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        // The pack screen is started during setup, with no idling, opened for editing.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("alpha.sticker.maker.DrareVioActivity", opened.getComponent().getClassName());
        assertEquals(pack.identifier, opened.getStringExtra("sticker_pack_identifier"));
        assertTrue(opened.getBooleanExtra("is_editable", false));
    }

    @Test
    public void aSearchIntentGoesToTheCommunityTab() {
        // A search query, here #cats, switches the pager to item 1, the Community tab.
        Intent search = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "#cats");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void theNewPackDialogWantsANameAndAnAuthorThenOpensThePackScreen() {
        MainActivity activity = start();
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's fields are found through the first EditText in its window: child 0 of their
        // parent is the name and child 1 the author.
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.LinearLayout fields = (android.widget.LinearLayout) firstEditText(dialog.getWindow().getDecorView()).getParent();
        ((android.widget.EditText) fields.getChildAt(0)).setText("Owls");
        // With only a name, the positive button keeps the dialog open and makes child 2 visible.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(android.view.View.VISIBLE, fields.getChildAt(2).getVisibility());
        ((android.widget.EditText) fields.getChildAt(1)).setText("Bob");
        // With both filled in, the pack screen is started with the name and publisher extras.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrareVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Owls", opened.getStringExtra("sticker_pack_name"));
        assertEquals("Bob", opened.getStringExtra("sticker_pack_publisher"));
    }

    /**
     * Depth-first, in child order, returning the first EditText found or null if there is none.
     */
    private static android.view.View firstEditText(android.view.View v) {
        if (v instanceof android.widget.EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void whatsNewMarksTheNewestShippedEntryAsTheInstalledVersion() {
        MainActivity activity = start();
        WhatsNewActivity screen = Robolectric.buildActivity(WhatsNewActivity.class, openedBy(activity, R.id.action_notifications)).setup().get();
        android.widget.LinearLayout content = screen.findViewById(R.id.whatsNewContent);
        // the newest entry of the shipped res/raw/whatsnew_settings
        String newest = "V1.2:";
        int title = 0;
        while (!(content.getChildAt(title) instanceof android.widget.TextView)
                || !((android.widget.TextView) content.getChildAt(title)).getText().toString().startsWith(newest)) title++;
        // The view right after that title must carry the current-version id.
        assertEquals(R.id.WhatsNewCurrentVersion, content.getChildAt(title + 1).getId());
    }

    /**
     * clickMenuItem must report the item as handled, and the next started intent is then taken
     * from the activity and returned.
     */
    private static Intent openedBy(MainActivity activity, int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }
}
