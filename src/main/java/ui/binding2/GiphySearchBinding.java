/*
 * Gives typed access to the views of the giphy_search layout: the root CoordinatorLayout plus
 * nineteen fields, eighteen of them children found by id. The inflate overloads build the layout
 * and hand the root to bind. bind looks up every required child and builds the immutable holder.
 * The first child not found ends the lookups with a NullPointerException naming its resource.
 * Callers keep the binding and use getRoot to place the hierarchy on screen.
 */
package ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.giphy.sdk.ui.views.GiphyGridView;
import com.google.android.material.appbar.AppBarLayout;

import alpha.sticker.maker.R;

/**
 * Immutable holder; once bind returns, every field refers to a view that was found, none is null.
 */
public final class GiphySearchBinding {
  /**
   * Same object as the coordinatorLayout field; exposed only through getRoot.
   */
  private final CoordinatorLayout rootView;

  public final AppBarLayout appBar;

  public final GiphyGridView giphyGrid;

  public final LinearLayout filterRow;

  public final LinearLayout tabRow;

  public final LinearLayout headerRow;

  /**
   * Not found by id: bind sets it to the root view itself.
   */
  public final CoordinatorLayout coordinatorLayout;

  public final ConstraintLayout contentLayout;

  public final LinearLayout footerRow;

  public final ProgressBar progressBar;

  public final ConstraintLayout emptyLayout;

  public final RadioButton ratingAll;

  public final RadioButton ratingG;

  public final RadioButton ratingPg;

  public final RadioButton ratingR;

  public final RadioGroup ratingGroup;

  public final Button retryButton;

  public final EditText searchInput;

  public final Toolbar toolbar;

  public final ConstraintLayout bottomLayout;

  private GiphySearchBinding(CoordinatorLayout rootView, AppBarLayout appBar,
      GiphyGridView giphyGrid, LinearLayout filterRow, LinearLayout tabRow, LinearLayout headerRow,
      CoordinatorLayout coordinatorLayout, ConstraintLayout contentLayout, LinearLayout footerRow,
      ProgressBar progressBar, ConstraintLayout emptyLayout, RadioButton ratingAll,
      RadioButton ratingG, RadioButton ratingPg, RadioButton ratingR, RadioGroup ratingGroup,
      Button retryButton, EditText searchInput, Toolbar toolbar, ConstraintLayout bottomLayout) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.giphyGrid = giphyGrid;
    this.filterRow = filterRow;
    this.tabRow = tabRow;
    this.headerRow = headerRow;
    this.coordinatorLayout = coordinatorLayout;
    this.contentLayout = contentLayout;
    this.footerRow = footerRow;
    this.progressBar = progressBar;
    this.emptyLayout = emptyLayout;
    this.ratingAll = ratingAll;
    this.ratingG = ratingG;
    this.ratingPg = ratingPg;
    this.ratingR = ratingR;
    this.ratingGroup = ratingGroup;
    this.retryButton = retryButton;
    this.searchInput = searchInput;
    this.toolbar = toolbar;
    this.bottomLayout = bottomLayout;
  }

  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller must add getRoot() to a container
   * itself.
   */
  public static GiphySearchBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater so it never attaches on its own, then adds the root only when
   * attachToParent is true; parent must be non-null in that case, since addView is called on it.
   */
  public static GiphySearchBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.giphy_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view in a fixed order. id is updated before every lookup, so on the
   * first miss the labeled break leaves id holding that view's id for the error message. With
   * several views missing, only the first in this order is reported.
   */
  public static GiphySearchBinding bind(View rootView) {
    int id;
    missingId: {
      id = R.id.appBar;
      AppBarLayout appBar = (AppBarLayout) rootView.findViewById(id);
      if (appBar == null) {
        break missingId;
      }
      id = R.id.giphyGrid;
      GiphyGridView giphyGrid = (GiphyGridView) rootView.findViewById(id);
      if (giphyGrid == null) {
        break missingId;
      }
      id = R.id.filterRow;
      LinearLayout filterRow = (LinearLayout) rootView.findViewById(id);
      if (filterRow == null) {
        break missingId;
      }
      id = R.id.tabRow;
      LinearLayout tabRow = (LinearLayout) rootView.findViewById(id);
      if (tabRow == null) {
        break missingId;
      }
      id = R.id.headerRow;
      LinearLayout headerRow = (LinearLayout) rootView.findViewById(id);
      if (headerRow == null) {
        break missingId;
      }
      // The root is cast directly, with no null check; a root that is not a CoordinatorLayout
      // throws ClassCastException here instead of the missing-view error.
      CoordinatorLayout coordinatorLayout = (CoordinatorLayout) rootView;
      id = R.id.contentLayout;
      ConstraintLayout contentLayout = (ConstraintLayout) rootView.findViewById(id);
      if (contentLayout == null) {
        break missingId;
      }
      id = R.id.footerRow;
      LinearLayout footerRow = (LinearLayout) rootView.findViewById(id);
      if (footerRow == null) {
        break missingId;
      }
      id = R.id.progressBar;
      ProgressBar progressBar = (ProgressBar) rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }
      id = R.id.emptyLayout;
      ConstraintLayout emptyLayout = (ConstraintLayout) rootView.findViewById(id);
      if (emptyLayout == null) {
        break missingId;
      }
      id = R.id.ratingAll;
      RadioButton ratingAll = (RadioButton) rootView.findViewById(id);
      if (ratingAll == null) {
        break missingId;
      }
      id = R.id.ratingG;
      RadioButton ratingG = (RadioButton) rootView.findViewById(id);
      if (ratingG == null) {
        break missingId;
      }
      id = R.id.ratingPg;
      RadioButton ratingPg = (RadioButton) rootView.findViewById(id);
      if (ratingPg == null) {
        break missingId;
      }
      id = R.id.ratingR;
      RadioButton ratingR = (RadioButton) rootView.findViewById(id);
      if (ratingR == null) {
        break missingId;
      }
      id = R.id.ratingGroup;
      RadioGroup ratingGroup = (RadioGroup) rootView.findViewById(id);
      if (ratingGroup == null) {
        break missingId;
      }
      id = R.id.retryButton;
      Button retryButton = (Button) rootView.findViewById(id);
      if (retryButton == null) {
        break missingId;
      }
      id = R.id.searchInput;
      EditText searchInput = (EditText) rootView.findViewById(id);
      if (searchInput == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }
      id = R.id.bottomLayout;
      ConstraintLayout bottomLayout = (ConstraintLayout) rootView.findViewById(id);
      if (bottomLayout == null) {
        break missingId;
      }
      // rootView is passed twice, once as the root and once as coordinatorLayout.
      return new GiphySearchBinding((CoordinatorLayout) rootView, appBar, giphyGrid, filterRow,
          tabRow, headerRow, coordinatorLayout, contentLayout, footerRow, progressBar, emptyLayout,
          ratingAll, ratingG, ratingPg, ratingR, ratingGroup, retryButton, searchInput, toolbar,
          bottomLayout);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full resource
    // name, in package:type/entry form, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
