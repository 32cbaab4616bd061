/*
 * Binds the searchFilter layout: a ConstraintLayout root holding a chip group with four chips,
 * nested layouts, progress, empty and error states, a search field and a divider. The inflate
 * overloads build the layout from ResLayouts.searchFilter and hand the root to bind. bind checks
 * every child in a fixed order and returns the immutable holder only when all fourteen are
 * present. Otherwise it throws a NullPointerException naming the first missing id.
 */
package ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import e7.a_2;
import app.media.ResIds;
import app.media.ResLayouts;

/**
 * Immutable holder; after bind returns, every field is non-null.
 */
public final class SearchFilterBinding {
  /**
   * The inflated root, returned by getRoot; not looked up by id.
   */
  private final ConstraintLayout rootView;

  public final ChipGroup chipGroup;

  public final Chip chipFirst;

  public final Chip chipSecond;

  public final Chip chipThird;

  public final Chip chipFourth;

  public final ConstraintLayout containerLayout;

  public final LinearLayout linearTop;

  public final LinearLayout linearBottom;

  public final ConstraintLayout contentLayout;

  public final ProgressBar progressBar;

  public final ConstraintLayout emptyLayout;

  public final ConstraintLayout errorLayout;

  public final EditText searchInput;

  /**
   * Held as a plain View, so bind applies no cast to it.
   */
  public final View divider;

  private SearchFilterBinding(ConstraintLayout rootView, ChipGroup chipGroup, Chip chipFirst,
      Chip chipSecond, Chip chipThird, Chip chipFourth, ConstraintLayout containerLayout,
      LinearLayout linearTop, LinearLayout linearBottom, ConstraintLayout contentLayout,
      ProgressBar progressBar, ConstraintLayout emptyLayout, ConstraintLayout errorLayout,
      EditText searchInput, View divider) {
    this.rootView = rootView;
    this.chipGroup = chipGroup;
    this.chipFirst = chipFirst;
    this.chipSecond = chipSecond;
    this.chipThird = chipThird;
    this.chipFourth = chipFourth;
    this.containerLayout = containerLayout;
    this.linearTop = linearTop;
    this.linearBottom = linearBottom;
    this.contentLayout = contentLayout;
    this.progressBar = progressBar;
    this.emptyLayout = emptyLayout;
    this.errorLayout = errorLayout;
    this.searchInput = searchInput;
    this.divider = divider;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller adds getRoot() to a container itself.
   */
  public static SearchFilterBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches on its own; the root is added to parent only when attachToParent is
   * true, so parent must be non-null then.
   */
  public static SearchFilterBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ResLayouts.searchFilter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * id is updated before each lookup, so when a lookup returns null the labeled break leaves id on
   * that view. With several missing, only the first in this order is reported.
   */
  public static SearchFilterBinding bind(View rootView) {
    int id;
    missingId: {
      id = ResIds.chipGroup;
      ChipGroup chipGroup = (ChipGroup) a_2.a(rootView, id);
      if (chipGroup == null) {
        break missingId;
      }
      id = ResIds.chipFirst;
      Chip chipFirst = (Chip) a_2.a(rootView, id);
      if (chipFirst == null) {
        break missingId;
      }
      id = ResIds.chipSecond;
      Chip chipSecond = (Chip) a_2.a(rootView, id);
      if (chipSecond == null) {
        break missingId;
      }
      id = ResIds.chipThird;
      Chip chipThird = (Chip) a_2.a(rootView, id);
      if (chipThird == null) {
        break missingId;
      }
      id = ResIds.chipFourth;
      Chip chipFourth = (Chip) a_2.a(rootView, id);
      if (chipFourth == null) {
        break missingId;
      }
      id = ResIds.containerLayout;
      ConstraintLayout containerLayout = (ConstraintLayout) a_2.a(rootView, id);
      if (containerLayout == null) {
        break missingId;
      }
      id = ResIds.linearTop;
      LinearLayout linearTop = (LinearLayout) a_2.a(rootView, id);
      if (linearTop == null) {
        break missingId;
      }
      id = ResIds.linearBottom;
      LinearLayout linearBottom = (LinearLayout) a_2.a(rootView, id);
      if (linearBottom == null) {
        break missingId;
      }
      id = ResIds.contentLayout;
      ConstraintLayout contentLayout = (ConstraintLayout) a_2.a(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }
      id = ResIds.progressBar;
      ProgressBar progressBar = (ProgressBar) a_2.a(rootView, id);
      if (progressBar == null) {
        break missingId;
      }
      id = ResIds.emptyLayout;
      ConstraintLayout emptyLayout = (ConstraintLayout) a_2.a(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }
      id = ResIds.errorLayout;
      ConstraintLayout errorLayout = (ConstraintLayout) a_2.a(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }
      id = ResIds.searchInput;
      EditText searchInput = (EditText) a_2.a(rootView, id);
      if (searchInput == null) {
        break missingId;
      }
      id = ResIds.divider;
      View divider = a_2.a(rootView, id);
      if (divider == null) {
        break missingId;
      }
      // The root is cast only here, after all lookups, so a root that is not a ConstraintLayout
      // fails with ClassCastException at this point.
      return new SearchFilterBinding((ConstraintLayout) rootView, chipGroup, chipFirst, chipSecond,
          chipThird, chipFourth, containerLayout, linearTop, linearBottom, contentLayout,
          progressBar, emptyLayout, errorLayout, searchInput, divider);
    }
    // Reached only through a break; getResourceName converts the failing id to its resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
