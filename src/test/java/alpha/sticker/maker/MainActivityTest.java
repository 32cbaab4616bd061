package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import alpha.sticker.maker.fragments.MainPagerFragment;
import app.packlist.StickerPackListFragment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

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
        MainPagerFragment pager = (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(activity.getString(R.string.my_packs), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.community), tabs.getTabAt(1).getText().toString());
        assertEquals(0, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());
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
        assertTrue(whatsNew.hasExtra("extraLastVersionInt"));
        assertEquals("alpha.sticker.maker.SettingsActivity", openedBy(activity, R.id.action_settings).getComponent().getClassName());
        assertEquals(activity.getString(R.string.app_tuto), openedBy(activity, R.id.action_help).getDataString());
        assertEquals(activity.getString(R.string.tos_and_privacy_url), openedBy(activity, R.id.action_privacy).getDataString());
        Intent share = openedBy(activity, R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    private static Intent openedBy(MainActivity activity, int itemId) {
        assertTrue(shadowOf(activity).clickMenuItem(itemId));
        return shadowOf(activity).getNextStartedActivity();
    }
}
