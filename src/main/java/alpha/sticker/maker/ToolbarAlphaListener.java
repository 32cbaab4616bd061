package alpha.sticker.maker;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import androidx.core.graphics.Insets;

/**
 * The toolbar is opaque at rest and transparent once the offset reaches insets.top or the full
 * scroll range, fading linearly in between. With insets.top at 80 and an offset of -20, alpha is
 * 0.75.
 */
class ToolbarAlphaListener implements AppBarLayout.OnOffsetChangedListener {
 final Toolbar toolbar;
 final Insets insets;
 ToolbarAlphaListener(WhatsNewActivity activity, Toolbar toolbar, Insets insets) {
  this.toolbar = toolbar;
  this.insets = insets;
 }
 @Override
 public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
  if (verticalOffset == 0) {
   toolbar.setAlpha(1);
  } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
   toolbar.setAlpha(0);
  } else if (Math.abs(verticalOffset) >= insets.top) {
   toolbar.setAlpha(0);
  } else {
   toolbar.setAlpha(1 - (float)Math.abs(verticalOffset) / insets.top);
  }
 }
}
