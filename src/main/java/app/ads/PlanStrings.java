/*
 * Holds string resource ids for the display names of the basic, premium and standard plans.
 */
package app.ads;

import alpha.sticker.maker.R;

/**
 *
 * Resource ids for plan names.
 *
 */
public abstract class PlanStrings {
    public static final int basicName = R.string.basicTitle;
    public static final int premiumName = R.string.premiumTitle;
    public static final int standardName = R.string.standardTitle;
}
