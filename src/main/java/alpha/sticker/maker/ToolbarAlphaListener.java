package alpha.sticker.maker;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;

import r1.e_2;

/**
 * The toolbar is opaque at rest and transparent once the offset reaches insets.b or the full
 * scroll range, fading linearly in between. With insets.b at 80 and an offset of -20, alpha is
 * 0.75.
 */
class ToolbarAlphaListener implements AppBarLayout.OnOffsetChangedListener {
 final Toolbar toolbar;
 final e_2 insets;
 ToolbarAlphaListener(WhatsNewActivity sm, Toolbar toolbar, e_2 insets) {
  this.toolbar = toolbar;
  this.insets = insets;
 }
 @Override
 public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
  if (verticalOffset == 0) {
   toolbar.setAlpha(1);
  } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
   toolbar.setAlpha(0);
  } else if (Math.abs(verticalOffset) >= insets.b) {
   toolbar.setAlpha(0);
  } else {
   toolbar.setAlpha(1 - (float)Math.abs(verticalOffset) / insets.b);
  }
 }
}
