/*
 * Robolectric tests of the ad gate in InterstitialActivity and of MyApplication's per-type prompt
 * intervals. A host screen is built, and its main looper is idled until the ad request comes back
 * empty. With no ad loaded, the gate's calls must run their action or start their screen at once
 * and record nothing. Other tests drive recordShown and shouldShow directly, back-dating a stored
 * timestamp to pass an interval, and click through both forms of RemoveAdsDialog.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import alpha.sticker.maker.MyApplication.PromptType;

/**
 * Tests share MyApplication's state, and the interval test writes its preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialGateTest {

    /** The smallest screen that has the gate. */
    public static class Host extends InterstitialActivity {
    }

    /**
     * Each gate test builds a fresh host.
     */
    private Host startHost() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // the ad networks start and the interstitial request comes back without an ad
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void withNoAdLoadedTheGateRunsTheActionAtOnceAndRecordsNoPrompt() {
        Host host = startHost();
        MyApplication app = MyApplication.getInstance();
        AtomicInteger runs = new AtomicInteger();

        // The action runs synchronously: the count is already 1 when the call returns.
        host.runCheckingInterstitial(runs::incrementAndGet, PromptType.COMMUNITY);
        assertEquals(1, runs.get());

        Intent target = new Intent(host, SubscriptionsActivity.class);
        // With no ad, the call starts the target itself and returns false. The 7 is the request
        // code passed along.
        assertFalse(host.startActivityCheckingInterstitial(target, 7, PromptType.DEFAULT));
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), started.getComponent().getClassName());

        // no ad was shown, so no prompt is counted as shown
        assertTrue(app.shouldShow(PromptType.COMMUNITY));
        assertTrue(app.shouldShow(PromptType.DEFAULT));
    }

    @Test
    public void aPromptShownWaitsForItsIntervalAndEachTypeCountsApart() {
        MyApplication app = MyApplication.getInstance();
        // Recording NO_MORE_ADS blocks only that type, while DEFAULT is still allowed.
        app.recordShown(PromptType.NO_MORE_ADS);
        assertFalse(app.shouldShow(PromptType.NO_MORE_ADS));
        assertTrue(app.shouldShow(PromptType.DEFAULT));

        app.recordShown(PromptType.DEFAULT);
        assertFalse(app.shouldShow(PromptType.DEFAULT));
        // the last showing, read back from the app's preferences, is older than the interval
        app.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit()
                .putLong("prompt-last-shown-DEFAULT", System.currentTimeMillis() - 4 * 60 * 1000L).commit();
        assertTrue(app.shouldShow(PromptType.DEFAULT));
        // the old screen's hooks count the same prompt
        assertTrue(app.isInterstitialReady());
        app.onAdShown();
        assertFalse(app.isInterstitialReady());
    }

    @Test
    public void removeAdsDialogLeadsToSubscriptionsAndIgnoringRunsTheAction() {
        Host host = startHost();
        Intent next = new Intent(host, SubscriptionsActivity.class);
        // The intent form: upgrade must start the given target. Both forms get a null final
        // argument.
        new InterstitialActivity.RemoveAdsDialog(next, 3, null)
                .show(host.getSupportFragmentManager(), "RemoveAdsDialog");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("RemoveAdsDialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.b_upgrade).performClick();
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SubscriptionsActivity.class.getName(), started.getComponent().getClassName());

        AtomicInteger runs = new AtomicInteger();
        // The action form: ignore must run the action once and dismiss the dialog.
        new InterstitialActivity.RemoveAdsDialog(runs::incrementAndGet, null)
                .show(host.getSupportFragmentManager(), "RemoveAdsDialog2");
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment second = (DialogFragment) host.getSupportFragmentManager().findFragmentByTag("RemoveAdsDialog2");
        second.requireView().findViewById(R.id.b_ignore).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        // Dismissal may still be in progress, so either removing or already detached passes.
        assertTrue(second.isRemoving() || !second.isAdded());
    }
}
