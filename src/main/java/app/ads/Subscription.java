/*
 * Maps store plan ids to four fixed subscription tiers and tracks which tier is current for the
 * whole process. Each tier has one shared instance built at class load with its item limit, its
 * sharing and premium flags and its plan ids. forTier and fromPlanId only hand out those
 * instances. initialize must run before getCurrent, which throws NotInitializedException
 * otherwise. Only the first initialize call takes effect, while setCurrent and
 * setCurrentFromPlanId can replace the current tier later. Tiers are ranked by their declaration
 * order in isAtLeast.
 */
package app.ads;

import android.content.Context;

import java.util.List;

public class Subscription {

    /**
     * Declaration order is the rank used by isAtLeast, so reordering or inserting constants
     * changes which tiers count as higher.
     */
    public enum Tier {
        BASIC, STANDARD, PREMIUM_OLD, PREMIUM,
    }

    public static class NotInitializedException extends RuntimeException {
        public NotInitializedException() {
            super("Subscription not initialized!!");
        }
    }

    private static String BASIC_ID = "basic";
    private static String STANDARD_ID = "monthly_standard";
    private static String PREMIUM_ID = "monthly_premium_2";
    private static String PREMIUM_OLD_ID = "monthly_premium";
    private static String TRIAL_PREMIUM_ID = "free-trial-premium";
    private static String TRIAL_PREMIUM_OLD_ID = "free-trial-premium";
    private static String BASE_PLAN_PREMIUM_ID = "base-plan-premium";
    private static String PREMIUM_OLD_TAG = "1";
    private static String STANDARD_TAG = "1";

    /**
     * Guards the initialized check and the read of current in initialize and getCurrent.
     */
    private static final Object lock = new Object();
    private static Subscription BASIC_INSTANCE = new Subscription(Tier.BASIC);
    private static Subscription STANDARD_INSTANCE = new Subscription(Tier.STANDARD);
    private static Subscription PREMIUM_INSTANCE = new Subscription(Tier.PREMIUM);
    private static Subscription PREMIUM_OLD_INSTANCE = new Subscription(Tier.PREMIUM_OLD);
    /**
     * Set by the first initialize call and never cleared afterwards.
     */
    private static boolean initialized;
    private static Subscription current;

    private boolean limited;
    private int maxItems;
    private boolean sharingAllowed;
    private boolean premium;
    private Tier tier;
    private String planId;
    private String trialPlanId;
    private String basePlanId;

    /**
     * True if any non-null entry equals one of the four plan ids. A null list, an empty list or
     * one holding only unknown ids gives false.
     */
    public static boolean containsPlanId(List<String> planIds) {
        if (planIds != null) {
            for (String planId : planIds) {
                if (planId != null) {
                    if (planId.equals(Subscription.BASIC_ID) || planId.equals(Subscription.STANDARD_ID) ||
                            planId.equals(Subscription.PREMIUM_ID) || planId.equals(Subscription.PREMIUM_OLD_ID)) {

                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Throws until initialize has run, even if setCurrent was called before it.
     */
    public static Subscription getCurrent() {
        synchronized (lock) {
            if (!initialized)
                throw new NotInitializedException();
            return current;
        }
    }

    public static Subscription forTier(Tier tier) {
        switch (tier) {
            case BASIC: return BASIC_INSTANCE;
            case STANDARD: return STANDARD_INSTANCE;
            case PREMIUM_OLD: return PREMIUM_OLD_INSTANCE;
            case PREMIUM: return PREMIUM_INSTANCE;
        }
        return null;
    }

    /**
     * Null ids, unknown ids and the basic id all fall through to BASIC. For example,
     * "monthly_premium" gives PREMIUM_OLD and "monthly_premium_2" gives PREMIUM.
     */
    public static Subscription fromPlanId(String planId) {
        Tier tier = Tier.BASIC;
        if (planId != null) {
            if (planId.equals(STANDARD_ID)) {
                tier = Tier.STANDARD;
            } else if (planId.equals(PREMIUM_ID)) {
                tier = Tier.PREMIUM;
            } else if (planId.equals(PREMIUM_OLD_ID)) {
                tier = Tier.PREMIUM_OLD;
            }
        }
        return forTier(tier);
    }

    /**
     * Later calls are ignored, so a plan id passed after the first call does not change the
     * current tier; setCurrentFromPlanId does that.
     */
    public static void initialize(String planId) {
        synchronized (lock) {
            if (!initialized) {
                setCurrentFromPlanId(planId);
                initialized = true;
            }
        }
    }

    public static void setCurrent(Tier tier) {
        switch (tier) {
            case BASIC: current = BASIC_INSTANCE; return;
            case STANDARD: current = STANDARD_INSTANCE; return;
            case PREMIUM_OLD: current = PREMIUM_OLD_INSTANCE; return;
            case PREMIUM: current = PREMIUM_INSTANCE; return;
        }
    }

    /**
     * Uses the same id-to-tier mapping as fromPlanId, with BASIC for null or unrecognized ids.
     */
    public static void setCurrentFromPlanId(String planId) {
        Tier tier = Tier.BASIC;
        if (planId != null) {
            if (planId.equals(STANDARD_ID)) {
                tier = Tier.STANDARD;
            } else if (planId.equals(PREMIUM_ID)) {
                tier = Tier.PREMIUM;
            } else if (planId.equals(PREMIUM_OLD_ID)) {
                tier = Tier.PREMIUM_OLD;
            }
        }
        setCurrent(tier);
    }

    private Subscription(Tier tier) {
        this.tier = tier;

        // BASIC is the only limited tier and caps items at 5, while STANDARD allows 50. Both
        // premium tiers are unbounded but disallow sharing.
        switch (tier) {
            case BASIC:
                limited = true;
                maxItems = 5;
                sharingAllowed = true;
                premium = false;
                planId = BASIC_ID;
                // Basic gets one and the same value for both its base plan id and its trial plan
                // id.
                basePlanId = "+++";
                trialPlanId = "+++";
                break;
            case STANDARD:
                limited = false;
                maxItems = 50;
                sharingAllowed = true;
                premium = false;
                planId = STANDARD_ID;
                basePlanId = STANDARD_TAG;
                trialPlanId = "+++";
                break;
            case PREMIUM_OLD:
                limited = false;
                maxItems = Integer.MAX_VALUE;
                sharingAllowed = false;
                premium = true;
                planId = PREMIUM_OLD_ID;
                basePlanId = PREMIUM_OLD_TAG;
                trialPlanId = TRIAL_PREMIUM_OLD_ID;
                break;
            case PREMIUM:
                limited = false;
                maxItems = Integer.MAX_VALUE;
                sharingAllowed = false;
                premium = true;
                planId = PREMIUM_ID;
                basePlanId = BASE_PLAN_PREMIUM_ID;
                trialPlanId = TRIAL_PREMIUM_ID;
                break;
        }
    }

    public String getBasePlanId() { return basePlanId; }
    public String getPlanId() { return planId; }
    public int getMaxItems() { return maxItems; }

    /**
     * PREMIUM_OLD and PREMIUM resolve to the same premium string resource.
     */
    public String getDisplayName(Context context) {
        switch (tier) {
            case BASIC:
                return context.getString(PlanStrings.basicName);
            case STANDARD:
                return context.getString(PlanStrings.standardName);
            case PREMIUM_OLD:
            case PREMIUM:
                return context.getString(PlanStrings.premiumName);
        }
        return "";
    }

    public Tier getTier() {
        return tier;
    }

    public String getTrialPlanId() { return trialPlanId; }

    /**
     * Compares declaration positions. STANDARD (1) against PREMIUM_OLD (2) gives false, while
     * PREMIUM (3) is at least every tier.
     */
    public boolean isAtLeast(Tier t) { return this.tier.ordinal() >= t.ordinal(); }
    /**
     * An unknown or null id maps to BASIC, the lowest tier, so every subscription counts as at
     * least it and this returns true.
     */
    public boolean isAtLeastPlanId(String p) {
        return this.isAtLeast(fromPlanId(p).getTier());
    }
    public boolean isPremium() { return premium; }
    public boolean isLimited() { return limited; }
    public boolean isSharingAllowed() { return sharingAllowed; }
}
