/*
 * Gives typed access to the views of the draw panel layout, so callers use fields instead of
 * repeated id lookups. inflate and inflateWithParent build the view tree from LayoutIds.drawPanel
 * and pass its root to bind, which can also be called on a tree built elsewhere. bind looks up
 * each id in a fixed order, casts the result to its widget type, and stops at the first absent
 * view by throwing through missing. The included controls subtree gets its own ControlsBinding,
 * and the root is exposed both as toolLayout and through getRootLayout.
 */
package app.ui.binding;

import alpha.draw.widget.CircleView;
import alpha.draw.widget.CustomSeekBar;
import alpha.draw.widget.DrawView;
import alpha.draw.widget.OffsetView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import views.ViewFinder;
import res.ViewIds;
import res.LayoutIds;

public final class DrawPanelBinding {

    /**
     * Holds the same object as toolLayout, because bind passes the cast root for both constructor
     * arguments; callers reach it through getRootLayout.
     */
    private final ConstraintLayout rootLayout;

    /**
     * All fields are final and set once in the constructor. Every field filled from a ViewFinder
     * lookup in bind was null-checked before construction, so those references are non-null for
     * the life of the binding.
     */
    public final AppBarLayout appBar;
    public final CircleView firstCircle;
    public final CircleView secondCircle;
    public final ConstraintLayout innerLayout;
    /**
     * A nested binding built over the included layout's root view. The views inside that subtree
     * are bound by ControlsBinding.bind, not by this class.
     */
    public final ControlsBinding includedPanel;
    public final ConstraintLayout panelLayout;
    public final DrawView drawView;
    public final View dividerTop;
    public final View dividerBottom;
    public final FloatingActionButton fabButton;
    public final ImageButton buttonLeft;
    public final ImageButton buttonRight;
    public final ImageButton buttonCenter;
    public final AppCompatImageView iconPrimary;
    public final AppCompatImageView iconSecondary;
    public final AppCompatImageView iconTertiary;
    public final AppCompatImageView iconQuaternary;
    public final AppCompatImageView iconQuinary;
    public final AppCompatImageView iconSenary;
    public final AppCompatImageView iconSeptenary;
    public final AppCompatImageView iconOctonary;
    public final AppCompatImageView iconNonary;
    public final AppCompatImageView iconDenary;
    public final ImageView previewImage;
    public final ImageView markerImage;
    public final ImageView overlayImage;
    public final LinearLayout optionsLayout;
    /**
     * The inflated root itself, not a child found by id. It is the same instance as rootLayout.
     */
    public final ConstraintLayout toolLayout;
    public final OffsetView offsetView;
    public final ProgressBar progressBar;
    public final ConstraintLayout sliderLayout;
    public final SeekBar sizeSeekBar;
    public final SeekBar opacitySeekBar;
    public final SeekBar hueSeekBar;
    public final CustomSeekBar customSeekBar;
    public final SeekBar strokeSeekBar;
    public final SeekBar spacingSeekBar;
    public final TextView titleText;
    public final TextView subtitleText;
    public final TextView valueText;
    public final TextView captionText;
    public final Toolbar toolbar;
    public final TextView labelText;
    public final TextView hintText;
    public final TextView statusText;

    /**
     * Private, so instances come only from bind. Arguments are positional and many share a type,
     * so swapping two SeekBar or TextView arguments here or in the call in bind would compile and
     * silently mix up the fields.
     */
    private DrawPanelBinding(
            ConstraintLayout rootLayout,
            AppBarLayout appBar,
            CircleView firstCircle,
            CircleView secondCircle,
            ConstraintLayout innerLayout,
            ControlsBinding includedPanel,
            ConstraintLayout panelLayout,
            DrawView drawView,
            View dividerTop,
            View dividerBottom,
            FloatingActionButton fabButton,
            ImageButton buttonLeft,
            ImageButton buttonRight,
            ImageButton buttonCenter,
            AppCompatImageView iconPrimary,
            AppCompatImageView iconSecondary,
            AppCompatImageView iconTertiary,
            AppCompatImageView iconQuaternary,
            AppCompatImageView iconQuinary,
            AppCompatImageView iconSenary,
            AppCompatImageView iconSeptenary,
            AppCompatImageView iconOctonary,
            AppCompatImageView iconNonary,
            AppCompatImageView iconDenary,
            ImageView previewImage,
            ImageView markerImage,
            ImageView overlayImage,
            LinearLayout optionsLayout,
            ConstraintLayout toolLayout,
            OffsetView offsetView,
            ProgressBar progressBar,
            ConstraintLayout sliderLayout,
            SeekBar sizeSeekBar,
            SeekBar opacitySeekBar,
            SeekBar hueSeekBar,
            CustomSeekBar customSeekBar,
            SeekBar strokeSeekBar,
            SeekBar spacingSeekBar,
            TextView titleText,
            TextView subtitleText,
            TextView valueText,
            TextView captionText,
            Toolbar toolbar,
            TextView labelText,
            TextView hintText,
            TextView statusText
    ) {
        this.rootLayout = rootLayout;
        this.appBar = appBar;
        this.firstCircle = firstCircle;
        this.secondCircle = secondCircle;
        this.innerLayout = innerLayout;
        this.includedPanel = includedPanel;
        this.panelLayout = panelLayout;
        this.drawView = drawView;
        this.dividerTop = dividerTop;
        this.dividerBottom = dividerBottom;
        this.fabButton = fabButton;
        this.buttonLeft = buttonLeft;
        this.buttonRight = buttonRight;
        this.buttonCenter = buttonCenter;
        this.iconPrimary = iconPrimary;
        this.iconSecondary = iconSecondary;
        this.iconTertiary = iconTertiary;
        this.iconQuaternary = iconQuaternary;
        this.iconQuinary = iconQuinary;
        this.iconSenary = iconSenary;
        this.iconSeptenary = iconSeptenary;
        this.iconOctonary = iconOctonary;
        this.iconNonary = iconNonary;
        this.iconDenary = iconDenary;
        this.previewImage = previewImage;
        this.markerImage = markerImage;
        this.overlayImage = overlayImage;
        this.optionsLayout = optionsLayout;
        this.toolLayout = toolLayout;
        this.offsetView = offsetView;
        this.progressBar = progressBar;
        this.sliderLayout = sliderLayout;
        this.sizeSeekBar = sizeSeekBar;
        this.opacitySeekBar = opacitySeekBar;
        this.hueSeekBar = hueSeekBar;
        this.customSeekBar = customSeekBar;
        this.strokeSeekBar = strokeSeekBar;
        this.spacingSeekBar = spacingSeekBar;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.valueText = valueText;
        this.captionText = captionText;
        this.toolbar = toolbar;
        this.labelText = labelText;
        this.hintText = hintText;
        this.statusText = statusText;
    }

    /**
     * Inflates with no parent and no attaching. Without a parent the inflater has nothing to build
     * layout params from, so the root's layout_ attributes take effect only once the caller adds
     * the view to a container.
     */
    public static DrawPanelBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the inflated root is handed to
     * parent.addView.
     */
    public static DrawPanelBinding inflateWithParent(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflates with attach false, even when attaching is wanted. Passing parent still
        // lets the inflater build layout params that match that parent. The root returned here is
        // the inflated layout itself rather than the parent, which is what bind needs as its
        // search root.
        View root = inflater.inflate(LayoutIds.drawPanel, parent, false);
        // Attaches after inflation using the layout params created above; with a null parent this
        // line throws a NullPointerException.
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Resolves each required id under root and builds the binding. A view that is present but of
     * another class fails its cast with a ClassCastException rather than the missing-view message.
     * The root must be a ConstraintLayout, or the toolLayout cast fails.
     */
    public static DrawPanelBinding bind(View root) {
        // Reused for every lookup and set just before each find, so a failing check passes missing
        // the exact id that was not found.
        int id;
        id = ViewIds.appBar;
        AppBarLayout appBar = (AppBarLayout) ViewFinder.find(root, id);
        // missing never returns normally. Writing it as a return ends the method on that path, so
        // the compiler accepts appBar as assigned on every path below. Each later check repeats
        // this pattern.
        if (appBar == null) return missing(root, id);

        id = ViewIds.firstCircle;
        CircleView firstCircle = (CircleView) ViewFinder.find(root, id);
        if (firstCircle == null) return missing(root, id);

        id = ViewIds.secondCircle;
        CircleView secondCircle = (CircleView) ViewFinder.find(root, id);
        if (secondCircle == null) return missing(root, id);

        id = ViewIds.innerLayout;
        ConstraintLayout innerLayout = (ConstraintLayout) ViewFinder.find(root, id);
        if (innerLayout == null) return missing(root, id);

        // Only the include's root is looked up and null-checked here; it stays a plain View until
        // ControlsBinding wraps it.
        id = ViewIds.includedPanel;
        View includedPanelRoot = ViewFinder.find(root, id);
        if (includedPanelRoot == null) return missing(root, id);
        ControlsBinding includedPanel = ControlsBinding.bind(includedPanelRoot);

        id = ViewIds.panelLayout;
        ConstraintLayout panelLayout = (ConstraintLayout) ViewFinder.find(root, id);
        if (panelLayout == null) return missing(root, id);

        id = ViewIds.drawView;
        DrawView drawView = (DrawView) ViewFinder.find(root, id);
        if (drawView == null) return missing(root, id);

        // The dividers are kept as plain View, so any view class with these ids passes without a
        // cast.
        id = ViewIds.dividerTop;
        View dividerTop = ViewFinder.find(root, id);
        if (dividerTop == null) return missing(root, id);

        id = ViewIds.dividerBottom;
        View dividerBottom = ViewFinder.find(root, id);
        if (dividerBottom == null) return missing(root, id);

        id = ViewIds.fabButton;
        FloatingActionButton fabButton = (FloatingActionButton) ViewFinder.find(root, id);
        if (fabButton == null) return missing(root, id);

        id = ViewIds.buttonLeft;
        ImageButton buttonLeft = (ImageButton) ViewFinder.find(root, id);
        if (buttonLeft == null) return missing(root, id);

        id = ViewIds.buttonRight;
        ImageButton buttonRight = (ImageButton) ViewFinder.find(root, id);
        if (buttonRight == null) return missing(root, id);

        id = ViewIds.buttonCenter;
        ImageButton buttonCenter = (ImageButton) ViewFinder.find(root, id);
        if (buttonCenter == null) return missing(root, id);

        // Ten icon lookups follow with the same cast and null check. They run in order, so when
        // several ids are absent, only the first one in this sequence is reported.
        id = ViewIds.iconPrimary;
        AppCompatImageView iconPrimary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconPrimary == null) return missing(root, id);

        id = ViewIds.iconSecondary;
        AppCompatImageView iconSecondary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconSecondary == null) return missing(root, id);

        id = ViewIds.iconTertiary;
        AppCompatImageView iconTertiary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconTertiary == null) return missing(root, id);

        id = ViewIds.iconQuaternary;
        AppCompatImageView iconQuaternary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconQuaternary == null) return missing(root, id);

        id = ViewIds.iconQuinary;
        AppCompatImageView iconQuinary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconQuinary == null) return missing(root, id);

        id = ViewIds.iconSenary;
        AppCompatImageView iconSenary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconSenary == null) return missing(root, id);

        id = ViewIds.iconSeptenary;
        AppCompatImageView iconSeptenary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconSeptenary == null) return missing(root, id);

        id = ViewIds.iconOctonary;
        AppCompatImageView iconOctonary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconOctonary == null) return missing(root, id);

        id = ViewIds.iconNonary;
        AppCompatImageView iconNonary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconNonary == null) return missing(root, id);

        id = ViewIds.iconDenary;
        AppCompatImageView iconDenary = (AppCompatImageView) ViewFinder.find(root, id);
        if (iconDenary == null) return missing(root, id);

        id = ViewIds.previewImage;
        ImageView previewImage = (ImageView) ViewFinder.find(root, id);
        if (previewImage == null) return missing(root, id);

        id = ViewIds.markerImage;
        ImageView markerImage = (ImageView) ViewFinder.find(root, id);
        if (markerImage == null) return missing(root, id);

        id = ViewIds.overlayImage;
        ImageView overlayImage = (ImageView) ViewFinder.find(root, id);
        if (overlayImage == null) return missing(root, id);

        // This is the last lookup checked before the root cast. If both a view above is absent and
        // the root is not a ConstraintLayout, the missing-view exception wins.
        id = ViewIds.optionsLayout;
        LinearLayout optionsLayout = (LinearLayout) ViewFinder.find(root, id);
        if (optionsLayout == null) return missing(root, id);

        // The inflated root itself is the tool layout
        ConstraintLayout toolLayout = (ConstraintLayout) root;

        // Lookups continue after the root cast with the same pattern. A failure from here on
        // happens after the root has already been accepted as a ConstraintLayout.
        id = ViewIds.offsetView;
        OffsetView offsetView = (OffsetView) ViewFinder.find(root, id);
        if (offsetView == null) return missing(root, id);

        id = ViewIds.progressBar;
        ProgressBar progressBar = (ProgressBar) ViewFinder.find(root, id);
        if (progressBar == null) return missing(root, id);

        id = ViewIds.sliderLayout;
        ConstraintLayout sliderLayout = (ConstraintLayout) ViewFinder.find(root, id);
        if (sliderLayout == null) return missing(root, id);

        // The six slider lookups run in the same order as the seek bar fields. Only customSeekBar
        // is cast to the custom widget class; the other five only need to be SeekBar instances.
        id = ViewIds.sizeSeekBar;
        SeekBar sizeSeekBar = (SeekBar) ViewFinder.find(root, id);
        if (sizeSeekBar == null) return missing(root, id);

        id = ViewIds.opacitySeekBar;
        SeekBar opacitySeekBar = (SeekBar) ViewFinder.find(root, id);
        if (opacitySeekBar == null) return missing(root, id);

        id = ViewIds.hueSeekBar;
        SeekBar hueSeekBar = (SeekBar) ViewFinder.find(root, id);
        if (hueSeekBar == null) return missing(root, id);

        id = ViewIds.customSeekBar;
        CustomSeekBar customSeekBar = (CustomSeekBar) ViewFinder.find(root, id);
        if (customSeekBar == null) return missing(root, id);

        id = ViewIds.strokeSeekBar;
        SeekBar strokeSeekBar = (SeekBar) ViewFinder.find(root, id);
        if (strokeSeekBar == null) return missing(root, id);

        id = ViewIds.spacingSeekBar;
        SeekBar spacingSeekBar = (SeekBar) ViewFinder.find(root, id);
        if (spacingSeekBar == null) return missing(root, id);

        id = ViewIds.titleText;
        TextView titleText = (TextView) ViewFinder.find(root, id);
        if (titleText == null) return missing(root, id);

        id = ViewIds.subtitleText;
        TextView subtitleText = (TextView) ViewFinder.find(root, id);
        if (subtitleText == null) return missing(root, id);

        id = ViewIds.valueText;
        TextView valueText = (TextView) ViewFinder.find(root, id);
        if (valueText == null) return missing(root, id);

        id = ViewIds.captionText;
        TextView captionText = (TextView) ViewFinder.find(root, id);
        if (captionText == null) return missing(root, id);

        // The toolbar is cast to the AndroidX Toolbar class, so a platform Toolbar in the layout
        // under this id fails the cast.
        id = ViewIds.toolbar;
        Toolbar toolbar = (Toolbar) ViewFinder.find(root, id);
        if (toolbar == null) return missing(root, id);

        id = ViewIds.labelText;
        TextView labelText = (TextView) ViewFinder.find(root, id);
        if (labelText == null) return missing(root, id);

        id = ViewIds.hintText;
        TextView hintText = (TextView) ViewFinder.find(root, id);
        if (hintText == null) return missing(root, id);

        id = ViewIds.statusText;
        TextView statusText = (TextView) ViewFinder.find(root, id);
        if (statusText == null) return missing(root, id);

        // Reached only when every lookup above succeeded. toolLayout appears twice, first as
        // rootLayout and again in the toolLayout slot, so both fields hold the root.
        return new DrawPanelBinding(
                toolLayout, appBar, firstCircle, secondCircle, innerLayout, includedPanel, panelLayout, drawView, dividerTop, dividerBottom, fabButton, buttonLeft, buttonRight, buttonCenter, iconPrimary, iconSecondary, iconTertiary, iconQuaternary, iconQuinary, iconSenary, iconSeptenary, iconOctonary, iconNonary, iconDenary, previewImage, markerImage, overlayImage, optionsLayout, toolLayout, offsetView, progressBar, sliderLayout, sizeSeekBar, opacitySeekBar, hueSeekBar, customSeekBar, strokeSeekBar, spacingSeekBar, titleText, subtitleText, valueText, captionText, toolbar, labelText, hintText, statusText
        );
    }

    /**
     * Always throws, so its declared return type exists only to allow the return missing(...) form
     * in bind. The message gives the resource name of id, read from root's resources, which is
     * more readable in a crash log than the raw integer.
     */
    private static DrawPanelBinding missing(View root, int id) {
        throw new NullPointerException("Missing required view with ID: " + root.getResources().getResourceName(id));
    }

    /**
     * Returns the inflated root, for example to hand to setContentView or to add to a container
     * after calling inflate.
     */
    public ConstraintLayout getRootLayout() {
        return rootLayout;
    }

}
