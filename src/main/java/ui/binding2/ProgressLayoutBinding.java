/*
 * Binds the progressLayout layout. Its root ConstraintLayout doubles as contentLayout, and two
 * children, progressBar and emptyLayout, are fetched by id. inflate builds the layout and
 * optionally attaches it before calling bind. bind throws a NullPointerException naming the first
 * child not found.
 */
package ui.binding2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.constraintlayout.widget.ConstraintLayout;

import e7.a_2;
import app.media.ResIds;
import app.media.ResLayouts;

public final class ProgressLayoutBinding {
  private final ConstraintLayout rootView;

  public final ConstraintLayout contentLayout;

  public final ProgressBar progressBar;

  public final ConstraintLayout emptyLayout;

  private ProgressLayoutBinding(ConstraintLayout rootView, ConstraintLayout contentLayout,
      ProgressBar progressBar, ConstraintLayout emptyLayout) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.progressBar = progressBar;
    this.emptyLayout = emptyLayout;
  }

  public ConstraintLayout getRoot() {
    return rootView;
  }

  public static ProgressLayoutBinding inflate(LayoutInflater inflater) {
    // No parent and no attachment; the caller places getRoot() itself.
    return inflate(inflater, null, false);
  }

  public static ProgressLayoutBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(ResLayouts.progressLayout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ProgressLayoutBinding bind(View rootView) {
    // contentLayout is the root itself, cast before any lookup, so a root of another type fails
    // with ClassCastException rather than the missing-view error.
    ConstraintLayout contentLayout = (ConstraintLayout) rootView;
    int id;
    // id is set before each lookup so that a break carries the failing id to the message below.
    missingId: {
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
      return new ProgressLayoutBinding((ConstraintLayout) rootView, contentLayout, progressBar, emptyLayout);
    }
    // getResourceName turns the failing numeric id into its full resource name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
