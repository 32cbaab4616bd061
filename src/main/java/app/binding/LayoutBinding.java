package app.binding;

import alpha.combine.widget.DrawView;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import e7.a_2;
import search.IdRes;
import search.LayoutIds;

/**
 * Typed holder for the views of one inflated layout. The constructor is private, so instances come
 * only from bind, inflate or inflateWithParent. Each child view has been checked non-null by bind
 * before it is stored.
 */
public final class LayoutBinding {

    public final TextView titleView, subtitleView;
    public final ProgressBar progressBar;
    public final Toolbar toolbar;
    public final ImageButton closeButton, backButton;
    public final FloatingActionButton fabButton;
    public final AppBarLayout appBar;
    public final FrameLayout overlayFrame;
    public final ConstraintLayout contentLayout;
    /**
     * This holds the view handed to bind; it is private and is exposed only through getRootLayout.
     */
    private final ConstraintLayout rootLayout;
    /**
     * This is set to the same object as rootLayout, because bind has no separate lookup for it.
     */
    public final ConstraintLayout mainLayout;
    public final TextView textOne, textTwo, textThree, textFour, textFive,
                     labelOne, labelTwo;
    public final LinearLayout rowOne, rowTwo, rowThree, rowFour, rowFive;

    public final DrawView drawView;
    public final AppCompatImageView iconOne, iconTwo, iconThree;

    
    public final FloatingActionButton add_button;

    public final ConstraintLayout headerLayout;
    
    public final ConstraintLayout footerLayout;

    public final FrameLayout frameLayout;

    /**
     * The constructor only stores references; all null and type checks happen in bind. Many
     * parameters share a type, so a swapped argument in the call from bind would still compile.
     * Keep this order and that call in step.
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
                          ProgressBar progressBar, FloatingActionButton add_button, DrawView drawView, AppCompatImageView iconOne, AppCompatImageView iconTwo, AppCompatImageView iconThree, ConstraintLayout headerLayout, ConstraintLayout footerlayout, ConstraintLayout contentLayout, FrameLayout frameLayout, FrameLayout overlayFrame, ConstraintLayout mainLayout) {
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

        this.add_button = add_button;
        this.drawView = drawView;
        this.iconOne = iconOne;
        this.iconTwo = iconTwo;
        this.iconThree = iconThree;

        this.headerLayout = headerLayout;

        this.footerLayout = footerlayout;

        this.contentLayout = contentLayout;

        this.frameLayout = frameLayout;

        this.overlayFrame = overlayFrame;

        this.mainLayout = mainLayout;
    }

    /**
     * Looks up each required child of view in a fixed order and stops at the first one that is
     * missing. A view that is found but has the wrong type fails with ClassCastException rather
     * than the missing-view error. view itself must be a ConstraintLayout.
     */
    public static LayoutBinding bind(View view) {
        // id always holds the ID of the lookup in progress. When a check fails, the code after the
        // nest therefore reports exactly that view. When several views are missing, the lookup
        // order here decides which ID is reported, not the field or constructor order.
        int id = IdRes.titleView;
        // A null result is the only case treated as a missing view.
        TextView title = (TextView) a_2.a(view, id);
        if (title != null) {
            id = IdRes.subtitleView;
            TextView subtitle = (TextView) a_2.a(view, id);
            if (subtitle != null) {
                id = IdRes.appBar;
                AppBarLayout appBar = (AppBarLayout) a_2.a(view, id);
                if (appBar != null) {
                    id = IdRes.headerLayout;
                    ConstraintLayout headerLayout = (ConstraintLayout) a_2.a(view, id);
                    if (headerLayout != null) {
                        id = IdRes.footerLayout;
                        ConstraintLayout footerlayout = (ConstraintLayout) a_2.a(view, id);
                        if (footerlayout != null) {
                            id = IdRes.frameLayout;
                            FrameLayout frameLayout = (FrameLayout) a_2.a(view, id);
                            if (frameLayout != null) {
                                id = IdRes.drawView;
                                DrawView drawView = (DrawView) a_2.a(view, id);
                                if (drawView != null) {
                                    id = IdRes.fabButton;
                                    FloatingActionButton fabButton = (FloatingActionButton) a_2.a(view, id);
                                    if (fabButton != null) {
                                        id = IdRes.add_button;
                                        FloatingActionButton add_button = (FloatingActionButton) a_2.a(view, id);
                                        if (add_button != null) {
                                            id = IdRes.closeButton;
                                            ImageButton closeButton = (ImageButton) a_2.a(view, id);
                                            if (closeButton != null) {
                                                id = IdRes.backButton;
                                                ImageButton backButton = (ImageButton) a_2.a(view, id);
                                                if (backButton != null) {
                                                    id = IdRes.iconOne;
                                                    AppCompatImageView iconOne = (AppCompatImageView) a_2.a(view, id);
                                                    if (iconOne != null) {
                                                        id = IdRes.iconTwo;
                                                        AppCompatImageView iconTwo = (AppCompatImageView) a_2.a(view, id);
                                                        if (iconTwo != null) {
                                                            id = IdRes.iconThree;
                                                            AppCompatImageView iconThree = (AppCompatImageView) a_2.a(view, id);
                                                            if (iconThree != null) {
                                                                id = IdRes.overlayFrame;
                                                                FrameLayout overlayFrame = (FrameLayout) a_2.a(view, id);
                                                                if (overlayFrame != null) {
                                                                    id = IdRes.rowOne;
                                                                    LinearLayout row1 = (LinearLayout) a_2.a(view, id);
                                                                    if (row1 != null) {
                                                                        id = IdRes.rowTwo;
                                                                        LinearLayout row2 = (LinearLayout) a_2.a(view, id);
                                                                        if (row2 != null) {
                                                                            id = IdRes.rowThree;
                                                                            LinearLayout row3 = (LinearLayout) a_2.a(view, id);
                                                                            if (row3 != null) {
                                                                                id = IdRes.rowFour;
                                                                                LinearLayout row4 = (LinearLayout) a_2.a(view, id);
                                                                                if (row4 != null) {
                                                                                    id = IdRes.rowFive;
                                                                                    LinearLayout row5 = (LinearLayout) a_2.a(view, id);
                                                                                    if (row5 != null) {
                                                                                        // This cast sits between lookups. A view that is not
                                                                                        // a ConstraintLayout fails here with
                                                                                        // ClassCastException, but only after every earlier
                                                                                        // lookup has succeeded. So a missing earlier child
                                                                                        // is still reported first.
                                                                                        ConstraintLayout root = (ConstraintLayout) view;
                                                                                        id = IdRes.progressBar;
                                                                                        ProgressBar progressBar = (ProgressBar) a_2.a(view, id);
                                                                                        if (progressBar != null) {
                                                                                            id = IdRes.contentLayout;
                                                                                            ConstraintLayout contentLayout = (ConstraintLayout) a_2.a(view, id);
                                                                                            if (contentLayout != null) {
                                                                                                id = IdRes.textOne;
                                                                                                TextView textOne = (TextView) a_2.a(view, id);
                                                                                                if (textOne != null) {
                                                                                                    id = IdRes.textTwo;
                                                                                                    TextView textTwo = (TextView) a_2.a(view, id);
                                                                                                    if (textTwo != null) {
                                                                                                        id = IdRes.toolbar;
                                                                                                        Toolbar toolbar = (Toolbar) a_2.a(view, id);
                                                                                                        if (toolbar != null) {
                                                                                                            id = IdRes.textThree;
                                                                                                            TextView textThree = (TextView) a_2.a(view, id);
                                                                                                            if (textThree != null) {
                                                                                                                id = IdRes.textFour;
                                                                                                                TextView textFour = (TextView) a_2.a(view, id);
                                                                                                                if (textFour != null) {
                                                                                                                    id = IdRes.textFive;
                                                                                                                    TextView textFive = (TextView) a_2.a(view, id);
                                                                                                                    if (textFive != null) {
                                                                                                                        id = IdRes.labelOne;
                                                                                                                        TextView labelOne = (TextView) a_2.a(view, id);
                                                                                                                        if (labelOne != null) {
                                                                                                                            id = IdRes.labelTwo;
                                                                                                                            TextView labelTwo = (TextView) a_2.a(view, id);
                                                                                                                            if (labelTwo != null) {
                                                                                                                                // root is passed for both rootLayout and mainLayout,
                                                                                                                                // so the two fields refer to the same view.
                                                                                                                                return new LayoutBinding(root, title, subtitle, toolbar,
                                                                                                                                        closeButton, backButton, fabButton, appBar,
                                                                                                                                        row1, row2, row3, row4, row5,
                                                                                                                                        textOne, textTwo, textThree, textFour, textFive,
                                                                                                                                        labelOne, labelTwo, progressBar, add_button, drawView, iconOne, iconTwo, iconThree, headerLayout, footerlayout, contentLayout, frameLayout, overlayFrame, root);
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
        // This is reached only when a lookup returned null, and id is that lookup's ID.
        // getResourceName throws Resources.NotFoundException if the ID has no name, and then this
        // message is never built.
        String missingId = view.getResources().getResourceName(id);
        // The message carries the full resource name in package:type/entry form.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * With no parent, the root's layout_ attributes from the XML are dropped and nothing is
     * attached.
     */
    public static LayoutBinding inflate(LayoutInflater inflater) {
        return inflateWithParent(inflater, null, false);
    }

    /**
     * Inflates LayoutIds.layout, using parent only for layout parameters, and attaches the result
     * only when refill is true. parent must be non-null whenever refill is true, because addView
     * is then called on it.
     */
    public static LayoutBinding inflateWithParent(LayoutInflater inflater,
                                         ViewGroup parent,
                                         boolean refill) {
        // attachToRoot is false, so inflate returns the new view itself rather than parent, and
        // bind needs that view as its root.
        View view = inflater.inflate(LayoutIds.layout, parent, false);
        // Attaching here rather than through inflate keeps the bound view and the added view the
        // same object.
        if (refill) parent.addView(view);
        return bind(view);
    }

    /**
     * Returns the view given to bind, which is the same object as mainLayout.
     */
    public ConstraintLayout getRootLayout() {
        return rootLayout;
    }
}
