/*
 * Wraps a LinearLayout and the twenty-three image views under it, looked up once by bind so
 * callers can use typed fields instead of repeated lookups. bind passes each ID from
 * ViewIds.stripImage1 through stripImage23 to a_2.a in order. It stops at the first required
 * result that is null, and otherwise hands every result to the private constructor, which only
 * stores them. The references are fixed at bind time. icon4, icon11 and icon12 may be null, and
 * every other icon field is non-null after a successful bind.
 */
package ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import res.ViewIds;
import e7.a_2;

/**
 * Typed view binding for a LinearLayout holding a strip of image views.
 */
public final class ExtendedImageStripBinding {

    /**
     * The view passed to bind, cast to LinearLayout and returned unchanged by getRootLayout.
     */
    private final LinearLayout rootLayout;

    public final AppCompatImageView icon1;

    public final AppCompatImageView icon2;

    public final AppCompatImageView icon3;

    /**
     * Filled from ViewIds.stripImage4, which bind treats as optional, so this is null when the
     * layout lacks that view; check it before use.
     */
    public final AppCompatImageView icon4;

    public final AppCompatImageView icon5;

    public final AppCompatImageView icon6;

    public final AppCompatImageView icon7;

    public final AppCompatImageView icon8;

    public final AppCompatImageView icon9;

    public final AppCompatImageView icon10;

    /**
     * Optional like icon4: filled from stripImage11 and null when that view is absent.
     */
    public final AppCompatImageView icon11;

    /**
     * Optional: filled from stripImage12 and may be null.
     */
    public final AppCompatImageView icon12;

    public final AppCompatImageView icon13;

    public final AppCompatImageView icon14;

    public final AppCompatImageView icon15;

    public final AppCompatImageView icon16;

    public final AppCompatImageView icon17;

    public final AppCompatImageView icon18;

    public final AppCompatImageView icon19;

    public final AppCompatImageView icon20;

    public final AppCompatImageView icon21;

    public final AppCompatImageView icon22;

    public final AppCompatImageView icon23;

    /**
     * Private so instances come only from bind, which has already null-checked the required views;
     * the constructor validates nothing and stores each argument in the field of the same name.
     */
    private ExtendedImageStripBinding(@NonNull LinearLayout rootLayout,
            @NonNull AppCompatImageView icon1,
            @NonNull AppCompatImageView icon2,
            @NonNull AppCompatImageView icon3,
            @Nullable AppCompatImageView icon4,
            @NonNull AppCompatImageView icon5,
            @NonNull AppCompatImageView icon6,
            @NonNull AppCompatImageView icon7,
            @NonNull AppCompatImageView icon8,
            @NonNull AppCompatImageView icon9,
            @NonNull AppCompatImageView icon10,
            @Nullable AppCompatImageView icon11,
            @Nullable AppCompatImageView icon12,
            @NonNull AppCompatImageView icon13,
            @NonNull AppCompatImageView icon14,
            @NonNull AppCompatImageView icon15,
            @NonNull AppCompatImageView icon16,
            @NonNull AppCompatImageView icon17,
            @NonNull AppCompatImageView icon18,
            @NonNull AppCompatImageView icon19,
            @NonNull AppCompatImageView icon20,
            @NonNull AppCompatImageView icon21,
            @NonNull AppCompatImageView icon22,
            @NonNull AppCompatImageView icon23) {
        this.rootLayout = rootLayout;
        this.icon1 = icon1;
        this.icon2 = icon2;
        this.icon3 = icon3;
        this.icon4 = icon4;
        this.icon5 = icon5;
        this.icon6 = icon6;
        this.icon7 = icon7;
        this.icon8 = icon8;
        this.icon9 = icon9;
        this.icon10 = icon10;
        this.icon11 = icon11;
        this.icon12 = icon12;
        this.icon13 = icon13;
        this.icon14 = icon14;
        this.icon15 = icon15;
        this.icon16 = icon16;
        this.icon17 = icon17;
        this.icon18 = icon18;
        this.icon19 = icon19;
        this.icon20 = icon20;
        this.icon21 = icon21;
        this.icon22 = icon22;
        this.icon23 = icon23;
    }

    /**
     * Looks up each view in icon order and returns a populated binding, or throws
     * NullPointerException naming the first required view that came back null. Lookups after that
     * one are skipped. If rootView is not a LinearLayout, or a result is not an
     * AppCompatImageView, the cast throws ClassCastException.
     */
    @NonNull
    public static ExtendedImageStripBinding bind(@NonNull View rootView) {
        // Holds the ID of the latest required lookup, so when a null check breaks out of the block
        // it names the view that was missing.
        int id;
        // Labeled block: every break jumps past the return to the code below it, which gives all
        // twenty required views one shared failure path.
        missingId: {
            // Setting id before each required lookup keeps the error message accurate; a required
            // lookup that skipped this step would report the previous view's name.
            id = ViewIds.stripImage1;
            AppCompatImageView icon1 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon1 == null) {
                break missingId;
            }
            id = ViewIds.stripImage2;
            AppCompatImageView icon2 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon2 == null) {
                break missingId;
            }
            id = ViewIds.stripImage3;
            AppCompatImageView icon3 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon3 == null) {
                break missingId;
            }
            // Optional in the layout; may be null.
            AppCompatImageView icon4 = (AppCompatImageView) a_2.a(rootView, ViewIds.stripImage4);
            // The optional lookup above leaves id unchanged, which is harmless because it never
            // breaks; this assignment resets id before the next required check.
            id = ViewIds.stripImage5;
            AppCompatImageView icon5 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon5 == null) {
                break missingId;
            }
            id = ViewIds.stripImage6;
            AppCompatImageView icon6 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon6 == null) {
                break missingId;
            }
            id = ViewIds.stripImage7;
            AppCompatImageView icon7 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon7 == null) {
                break missingId;
            }
            id = ViewIds.stripImage8;
            AppCompatImageView icon8 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon8 == null) {
                break missingId;
            }
            id = ViewIds.stripImage9;
            AppCompatImageView icon9 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon9 == null) {
                break missingId;
            }
            id = ViewIds.stripImage10;
            AppCompatImageView icon10 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon10 == null) {
                break missingId;
            }
            // These views are optional in the layout and may be null.
            AppCompatImageView icon11 = (AppCompatImageView) a_2.a(rootView, ViewIds.stripImage11);
            // Neither optional lookup updates id, since neither can reach the failure path.
            AppCompatImageView icon12 = (AppCompatImageView) a_2.a(rootView, ViewIds.stripImage12);
            id = ViewIds.stripImage13;
            AppCompatImageView icon13 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon13 == null) {
                break missingId;
            }
            id = ViewIds.stripImage14;
            AppCompatImageView icon14 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon14 == null) {
                break missingId;
            }
            id = ViewIds.stripImage15;
            AppCompatImageView icon15 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon15 == null) {
                break missingId;
            }
            id = ViewIds.stripImage16;
            AppCompatImageView icon16 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon16 == null) {
                break missingId;
            }
            id = ViewIds.stripImage17;
            AppCompatImageView icon17 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon17 == null) {
                break missingId;
            }
            id = ViewIds.stripImage18;
            AppCompatImageView icon18 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon18 == null) {
                break missingId;
            }
            id = ViewIds.stripImage19;
            AppCompatImageView icon19 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon19 == null) {
                break missingId;
            }
            id = ViewIds.stripImage20;
            AppCompatImageView icon20 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon20 == null) {
                break missingId;
            }
            id = ViewIds.stripImage21;
            AppCompatImageView icon21 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon21 == null) {
                break missingId;
            }
            id = ViewIds.stripImage22;
            AppCompatImageView icon22 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon22 == null) {
                break missingId;
            }
            id = ViewIds.stripImage23;
            AppCompatImageView icon23 = (AppCompatImageView) a_2.a(rootView, id);
            if (icon23 == null) {
                break missingId;
            }

            // Reached only when all twenty required lookups returned non-null; icon4, icon11 and
            // icon12 are passed through as returned, possibly null.
            return new ExtendedImageStripBinding(
                    (LinearLayout) rootView,
                    icon1,
                    icon2,
                    icon3,
                    icon4,
                    icon5,
                    icon6,
                    icon7,
                    icon8,
                    icon9,
                    icon10,
                    icon11,
                    icon12,
                    icon13,
                    icon14,
                    icon15,
                    icon16,
                    icon17,
                    icon18,
                    icon19,
                    icon20,
                    icon21,
                    icon22,
                    icon23
            );
        }
        // Reached only through a break, with id naming the missing view. For example, if
        // stripImage5 is absent, id was set at that step and the later lookups never run, so the
        // message ends with that ID's resource name.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    /**
     * Returns the exact view given to bind, typed as LinearLayout.
     */
    @NonNull
    public LinearLayout getRootLayout() {
        return rootLayout;
    }
}
