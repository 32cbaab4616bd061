/*
 * Checks how the subscription plan decides limits and sharing. First, a plan id stored under
 * "last-subscription" in the app's private preferences is read back through
 * Subscription.setCurrentFromPlanId, and the resulting tier fixes the item limit and whether
 * sharing is allowed. Second, the plans screen lists three plans, and a buy that does not complete
 * leaves the user on Basic with "basic" stored. The current tier is static state shared by both
 * tests, so it is put back to BASIC after each one.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.ads.Subscription;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {

    /**
     * Resets the shared current tier so the next test starts from Basic, whichever plan the last
     * test left current.
     */
    @After
    public void backToBasic() {
        Subscription.setCurrent(Subscription.Tier.BASIC);
    }

    /**
     * Stores the id, reads it back from the same preferences file, makes it current and returns
     * the resulting Subscription; commit() finishes the write before the read-back.
     */
    private Subscription planFromPrefs(String planId) {
        SharedPreferences prefs = MyApplication.getInstance().getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE);
        prefs.edit().putString("last-subscription", planId).commit();
        Subscription.setCurrentFromPlanId(prefs.getString("last-subscription", null));
        return Subscription.getCurrent();
    }

    @Test
    public void thePlanReadBackFromPreferencesDecidesLimitsAndSharing() {
        // Basic is the only limited plan here, capped at 5 items; Standard raises the cap to 50.
        Subscription basic = planFromPrefs("basic");
        assertTrue(basic.isLimited());
        assertEquals(5, basic.getMaxItems());
        assertTrue(basic.isSharingAllowed());

        Subscription standard = planFromPrefs("monthly_standard");
        assertFalse(standard.isLimited());
        assertEquals(50, standard.getMaxItems());
        assertTrue(standard.isSharingAllowed());

        // Premium ("monthly_premium_2") has no item cap, reported as Integer.MAX_VALUE, and does
        // not allow sharing; the older id "monthly_premium" maps to a separate PREMIUM_OLD tier.
        Subscription premium = planFromPrefs("monthly_premium_2");
        assertFalse(premium.isLimited());
        assertEquals(Integer.MAX_VALUE, premium.getMaxItems());
        assertFalse(premium.isSharingAllowed());
        assertEquals(Subscription.Tier.PREMIUM_OLD, planFromPrefs("monthly_premium").getTier());

        // an unknown plan id counts as basic
        assertEquals(Subscription.Tier.BASIC, planFromPrefs("free-trial-premium").getTier());
        assertTrue(Subscription.getCurrent().isLimited());
    }

    @Test
    public void theScreenListsThePlansAndBuyingEndsUnpaidOnTheBasicPlan() {
        // setup() runs the activity through create, start and resume; idling the main looper runs
        // posted work so the plan rows exist before they are read.
        SubscriptionsActivity activity = Robolectric.buildActivity(SubscriptionsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout plans = activity.findViewById(R.id.plan_list);
        assertEquals(3, plans.getChildCount());
        assertEquals("Basic", ((TextView) plans.getChildAt(0).findViewById(R.id.tv_plan_name)).getText().toString());
        assertEquals("Standard", ((TextView) plans.getChildAt(1).findViewById(R.id.tv_plan_name)).getText().toString());
        assertEquals("Premium", ((TextView) plans.getChildAt(2).findViewById(R.id.tv_plan_name)).getText().toString());
        assertEquals("Your plan: Basic", ((TextView) activity.findViewById(R.id.tv_current_plan)).getText().toString());
        // With Basic current, its own buy button is disabled while Premium's is enabled.
        assertFalse(plans.getChildAt(0).findViewById(R.id.b_buy).isEnabled());

        Button buyPremium = plans.getChildAt(2).findViewById(R.id.b_buy);
        assertTrue(buyPremium.isEnabled());
        // No purchase completes here, so the click ends with the purchase_not_completed toast, and
        // the tier, the stored id and the plan label all stay Basic.
        buyPremium.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.purchase_not_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(Subscription.Tier.BASIC, Subscription.getCurrent().getTier());
        assertEquals("basic", activity.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE)
                .getString("last-subscription", null));
        assertEquals("Your plan: Basic", ((TextView) activity.findViewById(R.id.tv_current_plan)).getText().toString());
    }
}
