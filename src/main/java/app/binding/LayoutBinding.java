/*
 * Holds typed references to the views of the activity_combine_stickers layout, so callers can
 * reach them without repeated lookups. inflate and inflateWithParent build the view tree from that
 * layout and pass its root to bind. bind finds each required child by id, casts it to its expected
 * widget type and passes them all to the private constructor. Because bind is the only creator, a
 * returned binding has every field set, and a missing view ends in a NullPointerException that
 * names the id. The root view is stored twice: as mainLayout and behind getRootLayout.
 */
package app.binding;

import alpha.combine.widget.DrawView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import alpha.sticker.maker.R;

/**
 * Each field is final and set once at construction, so a binding always points at the one view
 * tree it was built from; binding a new tree needs a new bind call.
 */
public final class LayoutBinding {

    /**
     * Filled from R.id.titleView and R.id.subtitleView, the first two lookups in bind, so a layout
     * lacking either fails before anything else is searched.
     */
    public final TextView titleView, subtitleView;
    public final ProgressBar progressBar;
    public final Toolbar toolbar;
    public final ImageButton closeButton, backButton;
    public final FloatingActionButton fabButton;
    public final AppBarLayout appBar;
    public final FrameLayout overlayFrame;
    public final ConstraintLayout contentLayout;
    /**
     * Holds the view handed to bind, cast to ConstraintLayout rather than found by id; it is
     * private and read through getRootLayout.
     */
    private final ConstraintLayout rootLayout;
    /**
     * Gets the same root instance as rootLayout, because bind passes root for both constructor
     * arguments, so both references reach one view.
     */
    public final ConstraintLayout mainLayout;
    public final TextView textOne, textTwo, textThree, textFour, textFive,
                     labelOne, labelTwo;
    public final LinearLayout rowOne, rowTwo, rowThree, rowFour, rowFive;

    /**
     * Looked up as R.id.drawView; the cast in bind throws ClassCastException if that id names a
     * view of another class.
     */
    public final DrawView drawView;
    /**
     * Each of these ids must name an AppCompatImageView or a subclass in the layout, otherwise the
     * cast in bind throws.
     */
    public final AppCompatImageView iconOne, iconTwo, iconThree;

    
    /**
     * Bound from R.id.add_button, the only snake-case id used here, so a layout rename must keep
     * that exact spelling.
     */
    public final FloatingActionButton addButton;

    public final ConstraintLayout headerLayout;
    
    public final ConstraintLayout footerLayout;

    /**
     * A FrameLayout separate from overlayFrame, found through its own id, R.id.frameLayout.
     */
    public final FrameLayout frameLayout;

    /**
     * Looked up after labelTwo is found; layerPreview is searched only when this is non-null.
     */
    public final ConstraintLayout bottomLayout;

    /**
     * Searched from the whole inflated tree, not inside bottomLayout, so the image may sit
     * anywhere in the layout.
     */
    public final ImageView layerPreview;

    /**
     * Only stores its arguments and checks nothing, so the non-null guarantee comes wholly from
     * bind, its only caller. The parameter order differs from the field order, so a new view must
     * go into the parameter list and into the call in bind at matching positions.
     */
    private LayoutBinding(ConstraintLayout root, TextView title, TextView subtitle, Toolbar toolbar,
                          ImageButton closeButton, ImageButton backButton,
                          FloatingActionButton fabButton,
                          AppBarLayout appBar,
                          LinearLayout row1, LinearLayout row2,
                          LinearLayout row3,
                          LinearLayout row4,
                          LinearLayout row5, TextView textOne, TextView textTwo, TextView textThree,
                          TextView textFour, TextView textFive, TextView labelOne, TextView labelTwo,
                          ProgressBar progressBar, FloatingActionButton addButton, DrawView drawView, AppCompatImageView iconOne, AppCompatImageView iconTwo, AppCompatImageView iconThree, ConstraintLayout headerLayout, ConstraintLayout footerLayout, ConstraintLayout contentLayout, FrameLayout frameLayout, FrameLayout overlayFrame, ConstraintLayout mainLayout, ConstraintLayout bottomLayout, ImageView layerPreview) {
        this.rootLayout = root;
        this.titleView = title;
        this.subtitleView = subtitle;
        this.toolbar = toolbar;
        this.closeButton = closeButton;
        this.backButton = backButton;
        this.fabButton = fabButton;
        this.appBar = appBar;
        this.rowOne = row1;
        this.rowTwo = row2;
        this.rowThree = row3;
        this.rowFour = row4;
        this.rowFive = row5;
        this.textOne = textOne;
        this.textTwo = textTwo;
        this.textThree = textThree;
        this.textFour = textFour;
        this.textFive = textFive;
        this.labelOne = labelOne;
        this.labelTwo = labelTwo;
        this.progressBar = progressBar;

        this.addButton = addButton;
        this.drawView = drawView;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;

        this.headerLayout = headerLayout;

        this.footerLayout = footerLayout;

        this.contentLayout = contentLayout;

        this.frameLayout = frameLayout;

        this.overlayFrame = overlayFrame;

        this.mainLayout = mainLayout;

        this.bottomLayout = bottomLayout;

        this.layerPreview = layerPreview;
    }

    /**
     * Walks the required ids one at a time and stops at the first lookup that returns null. id
     * always holds the id most recently tried, so after an early exit it names the missing view.
     * For example, if rowThree is absent, the nesting unwinds with id equal to R.id.rowThree and
     * the exception below reports that name. When several views are absent, the lookup order
     * decides which one is reported.
     */
    public static LayoutBinding bind(View view) {
        int id = R.id.titleView;
        // findViewById searches the view itself and its descendants; each cast throws
        // ClassCastException if the found view has a different class.
        TextView title = (TextView) view.findViewById(id);
        if (title != null) {
            id = R.id.subtitleView;
            TextView subtitle = (TextView) view.findViewById(id);
            if (subtitle != null) {
                id = R.id.appBar;
                AppBarLayout appBar = (AppBarLayout) view.findViewById(id);
                if (appBar != null) {
                    id = R.id.headerLayout;
                    ConstraintLayout headerLayout = (ConstraintLayout) view.findViewById(id);
                    if (headerLayout != null) {
                        id = R.id.footerLayout;
                        ConstraintLayout footerLayout = (ConstraintLayout) view.findViewById(id);
                        if (footerLayout != null) {
                            id = R.id.frameLayout;
                            FrameLayout frameLayout = (FrameLayout) view.findViewById(id);
                            if (frameLayout != null) {
                                id = R.id.drawView;
                                DrawView drawView = (DrawView) view.findViewById(id);
                                if (drawView != null) {
                                    id = R.id.fabButton;
                                    FloatingActionButton fabButton = (FloatingActionButton) view.findViewById(id);
                                    if (fabButton != null) {
                                        id = R.id.add_button;
                                        FloatingActionButton addButton = (FloatingActionButton) view.findViewById(id);
                                        if (addButton != null) {
                                            id = R.id.closeButton;
                                            ImageButton closeButton = (ImageButton) view.findViewById(id);
                                            if (closeButton != null) {
                                                id = R.id.backButton;
                                                ImageButton backButton = (ImageButton) view.findViewById(id);
                                                if (backButton != null) {
                                                    id = R.id.iconOne;
                                                    AppCompatImageView iconOne = (AppCompatImageView) view.findViewById(id);
                                                    if (iconOne != null) {
                                                        id = R.id.iconTwo;
                                                        AppCompatImageView iconTwo = (AppCompatImageView) view.findViewById(id);
                                                        if (iconTwo != null) {
                                                            id = R.id.iconThree;
                                                            AppCompatImageView iconThree = (AppCompatImageView) view.findViewById(id);
                                                            if (iconThree != null) {
                                                                id = R.id.overlayFrame;
                                                                FrameLayout overlayFrame = (FrameLayout) view.findViewById(id);
                                                                if (overlayFrame != null) {
                                                                    id = R.id.rowOne;
                                                                    LinearLayout row1 = (LinearLayout) view.findViewById(id);
                                                                    if (row1 != null) {
                                                                        id = R.id.rowTwo;
                                                                        LinearLayout row2 = (LinearLayout) view.findViewById(id);
                                                                        if (row2 != null) {
                                                                            id = R.id.rowThree;
                                                                            LinearLayout row3 = (LinearLayout) view.findViewById(id);
                                                                            if (row3 != null) {
                                                                                id = R.id.rowFour;
                                                                                LinearLayout row4 = (LinearLayout) view.findViewById(id);
                                                                                if (row4 != null) {
                                                                                    id = R.id.rowFive;
                                                                                    LinearLayout row5 = (LinearLayout) view.findViewById(id);
                                                                                    if (row5 != null) {
                                                                                        // The root is cast, not looked up, and only after
                                                                                        // all five rows are found; if view is not a
                                                                                        // ConstraintLayout this throws ClassCastException
                                                                                        // instead of the missing-view message.
                                                                                        ConstraintLayout root = (ConstraintLayout) view;
                                                                                        id = R.id.progressBar;
                                                                                        ProgressBar progressBar = (ProgressBar) view.findViewById(id);
                                                                                        if (progressBar != null) {
                                                                                            id = R.id.contentLayout;
                                                                                            ConstraintLayout contentLayout = (ConstraintLayout) view.findViewById(id);
                                                                                            if (contentLayout != null) {
                                                                                                id = R.id.textOne;
                                                                                                TextView textOne = (TextView) view.findViewById(id);
                                                                                                if (textOne != null) {
                                                                                                    id = R.id.textTwo;
                                                                                                    TextView textTwo = (TextView) view.findViewById(id);
                                                                                                    if (textTwo != null) {
                                                                                                        id = R.id.toolbar;
                                                                                                        Toolbar toolbar = (Toolbar) view.findViewById(id);
                                                                                                        if (toolbar != null) {
                                                                                                            id = R.id.textThree;
                                                                                                            TextView textThree = (TextView) view.findViewById(id);
                                                                                                            if (textThree != null) {
                                                                                                                id = R.id.textFour;
                                                                                                                TextView textFour = (TextView) view.findViewById(id);
                                                                                                                if (textFour != null) {
                                                                                                                    id = R.id.textFive;
                                                                                                                    TextView textFive = (TextView) view.findViewById(id);
                                                                                                                    if (textFive != null) {
                                                                                                                        id = R.id.labelOne;
                                                                                                                        TextView labelOne = (TextView) view.findViewById(id);
                                                                                                                        if (labelOne != null) {
                                                                                                                            id = R.id.labelTwo;
                                                                                                                            TextView labelTwo = (TextView) view.findViewById(id);
                                                                                                                            if (labelTwo != null) {
                                                                                                                            id = R.id.bottomLayout;
                                                                                                                            ConstraintLayout bottomLayout = (ConstraintLayout) view.findViewById(id);
                                                                                                                            // The assignment inside the conditional moves id to
                                                                                                                            // R.id.layerPreview only when bottomLayout exists. A
                                                                                                                            // missing bottomLayout is therefore reported by its
                                                                                                                            // own id, and a missing preview by the preview's id.
                                                                                                                            ImageView layerPreview = bottomLayout == null ? null : (ImageView) view.findViewById(id = R.id.layerPreview);
                                                                                                                            if (bottomLayout != null && layerPreview != null) {

                                                                                                                                return new LayoutBinding(root, title, subtitle, toolbar,
                                                                                                                                        closeButton, backButton, fabButton, appBar,
                                                                                                                                        row1, row2, row3, row4, row5,
                                                                                                                                        textOne, textTwo, textThree, textFour, textFive,
                                                                                                                                        labelOne, labelTwo, progressBar, addButton, drawView, iconOne, iconTwo, iconThree, headerLayout, footerLayout, contentLayout, frameLayout, overlayFrame, root, bottomLayout, layerPreview);
                                                                                                                            }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null; getResourceName turns the int id into a
        // name of the form package:type/entry for the message.
        String missingId = view.getResources().getResourceName(id);
        // Throwing instead of returning null means callers never receive a partly filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * Inflates with no parent, so root layout attributes that need a parent are not resolved and
     * the view is left unattached.
     */
    public static LayoutBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    /**
     * Inflates R.layout.activity_combine_stickers, using parent only for layout parameters, and attaches the result
     * only when attachToParent is true. parent must be non-null whenever attachToParent is true,
     * because addView is then called on it.
     */
    public static LayoutBinding inflateWithParent(LayoutInflater inflater,
                                         ViewGroup parent,
                                         boolean attachToParent) {
        // attachToRoot is always false here because inflating with true returns parent, not the
        // new view; bind would then search parent and cast it as the root.
        View view = inflater.inflate(R.layout.activity_combine_stickers, parent, false);
        // The view is attached before bind runs, so if bind throws, the view stays in parent.
        if (attachToParent) parent.addView(view);
        return bind(view);
    }

    /**
     * Returns the same object as the public mainLayout field.
     */
    public ConstraintLayout getRootLayout() {
        return rootLayout;
    }
}
