/*
 * Screen that lists release notes for every version from the newest known one down to 0, with
 * titles and summaries fetched from remote config under keys built from the version number. The
 * installed and previously seen versions arrive as intent extras; versions newer than the last one
 * seen are titled in red, and the update button or the current version label is placed under the
 * matching title. A banner ad is shown only for limited subscriptions, and its pause, resume and
 * destroy calls follow the activity lifecycle. An insets listener pads the content and app bar and
 * keeps one ToolbarAlphaListener bound to the latest insets.
 */
package alpha.sticker.maker;

import alpha.sticker.pixel.WhatsNewConfig;

import app.ads.AdMediatorManager;
import app.ads.DensityUtilsKt;
import app.ads.Subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class WhatsNewActivity extends BaseActivity {
 private WhatsNewConfig remoteConfig;
 private AdMediatorManager.AdBanner bannerAd;

 private FirebaseAnalytics analytics;
 private ToolbarAlphaListener toolbarAlphaListener;

 @Override
 protected void hideProgress() {
 }

 @Override
 protected void showProgress() {
 }

 /**
  * bannerAd stays null when no ad is shown, so each lifecycle hook checks it before forwarding.
  */
 @Override
 protected void onDestroy() {
  if (bannerAd != null) {
   bannerAd.destroy();
  }
  super.onDestroy();
 }


 @Override
 protected void onPause() {
  if (bannerAd != null) {
   bannerAd.pause();
  }
  super.onPause();
 }

 @Override
 protected void onResume() {
  super.onResume();
  // analytics is assigned in onCreate, which runs before onResume.
  analytics.setCurrentScreen(this, "WhatsNewActivity", null);
  if (bannerAd != null) {
   bannerAd.resume();
  }
 }


 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.whats_new);
  remoteConfig = WhatsNewConfig.getInstance(getApplicationContext());
  Toolbar toolbar = findViewById(R.id.toolbar);
  setSupportActionBar(toolbar);
  getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  MyApplication app = (MyApplication)getApplication();
  analytics = FirebaseAnalytics.getInstance(this);

  WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
  Display display = wm.getDefaultDisplay();
  DisplayMetrics metrics = new DisplayMetrics();
  display.getRealMetrics(metrics);

  LinearLayout adLayout = findViewById(R.id.whatsNewActivityBanner);
  AdMediatorManager.BannerSize bannerSize = AdMediatorManager.BannerSize.RECTANGLE;
  if (Subscription.getCurrent().isLimited()) {
   // Halves the screen height in dp; a 560 dp screen gives 280, below 300, so the smaller BANNER
   // size is used instead of RECTANGLE.
   if (DensityUtilsKt.pxToDp(metrics.heightPixels, this) / 2 < 300) {
    bannerSize = AdMediatorManager.BannerSize.BANNER;
   }
   AdMediatorManager ad = AdMediatorManager.Companion.getInstance(this);
   // AdMob gets one unit id for any size; other networks get an id chosen by the banner size.
   String adUnitId = ad.getNetwork().equals(AdMediatorManager.AdNetwork.ADMOB)?"YOUR_ADMOB_BANNER_UNIT_ID":(bannerSize.equals(AdMediatorManager.BannerSize.RECTANGLE)?"YOUR_RECTANGLE_AD_UNIT_ID":"YOUR_BANNER_AD_UNIT_ID");
   bannerAd = ad.createBanner(adUnitId, bannerSize, this);
   adLayout.addView(bannerAd.getView());
   ad.dispatch(() -> loadBannerAd(ad));
   // Reserving the banner height up front keeps the content below it from jumping once the ad
   // loads.
   bannerAd.getView().setMinimumHeight(ad.getHeight(bannerSize));
  } else {
   adLayout.setVisibility(View.GONE);
  }

  int latestVersion = 0;
  int previousVersion = 0;
  Intent intent = getIntent();
  Bundle extras = intent.getExtras();
  if (extras != null) {
   latestVersion = extras.getInt("extraCurrentVersionInt");
   previousVersion = extras.getInt("extraLastVersionInt");
  }
  // Example: installed 5, remote maximum 7, previously seen 3 gives version 7, oldestUnseenVersion
  // 5 and unseenVersions 2, so titles 7 and 6 turn red. Missing extras leave both at 0.
  int version = Math.max(latestVersion, remoteConfig.getMaxVersion());
  int oldestUnseenVersion = Math.max(previousVersion, latestVersion);
  int unseenVersions = version - oldestUnseenVersion;
  TextView versionTitle = findViewById(R.id.versionTitle);
  String fallbackTitle = getString(R.string.bug_fixes);
  TextView versionSummary = findViewById(R.id.versionSummary);
  TextView currentVersion = findViewById(R.id.WhatsNewCurrentVersion);
  Button updateButton = findViewById(R.id.whatsNewUpdateButton);
  LinearLayout parent = findViewById(R.id.whatsNewContent);
  // The button and label are taken out so they can be reinserted under the right title; new views
  // go in before the last remaining child, and index moves forward after each insert to keep the
  // order.
  parent.removeView(currentVersion);
  parent.removeView(updateButton);
  int index = parent.getChildCount() - 1;
  boolean printed = false;
  for (int i = version; i >= 0; i--) {
   // Add title header for item
   TextView titleView = new TextView(getApplicationContext());
   setTextStyle(titleView, android.R.style.TextAppearance_Medium);
   titleView.setTypeface(versionTitle.getTypeface());
   titleView.setLayoutParams(versionTitle.getLayoutParams());
   String title = remoteConfig.getString(String.format(Locale.ENGLISH, "1.%d_tit", i), fallbackTitle);
   titleView.setText(String.format(Locale.ENGLISH, "V1.%d: %s", i, title));
   // Equivalent to i > oldestUnseenVersion, so only versions newer than both the previous and the
   // installed one are highlighted.
   if (i > version - unseenVersions) {
    titleView.setTextColor(0xffff0000);
   } else {
    titleView.setTextColor(versionTitle.getTextColors());
   }
   titleView.setPadding(
    versionTitle.getPaddingLeft(),
    versionTitle.getPaddingTop(),
    versionTitle.getPaddingRight(),
    versionTitle.getPaddingBottom());
   parent.addView(titleView, index);
   index++;

   // The update button follows the newest title only when that version is not the installed one;
   // when they are equal, the second branch adds the current version label there instead.
   if (i == version && i != latestVersion) {
    // Add update button
    parent.addView(updateButton, index);
    index++;
   } else if (i == latestVersion) {
    // Add current version
    parent.addView(currentVersion, index);
    index++;
   }

   // Add summary for item
   TextView summaryView = new TextView(getApplicationContext());
   setTextStyle(summaryView, android.R.style.TextAppearance_Small);
   summaryView.setTypeface(versionSummary.getTypeface());
   summaryView.setLayoutParams(versionSummary.getLayoutParams());
   // Falls back to the template summary text when remote config has no entry for this version.
   summaryView.setText(remoteConfig.getString(String.format(Locale.ENGLISH, "1.%d_sum", i), versionSummary.getText().toString()));
   summaryView.setTextColor(versionSummary.getTextColors());
   summaryView.setPadding(
    versionSummary.getPaddingLeft(),
    versionSummary.getPaddingTop(),
    versionSummary.getPaddingRight(),
    versionSummary.getPaddingBottom());
   parent.addView(summaryView, index);
   index++;

   printed = true;
  }
  // The template title and summary views served only as style sources and are dropped once copies
  // have been added.
  if (printed) {
   parent.removeView(versionTitle);
   parent.removeView(versionSummary);
  }

  final AppBarLayout appBarLayout = findViewById(R.id.appbar);
  // System bars and the display cutout pad the content on all sides but the app bar on the top and
  // sides only; the alpha listener is replaced each time so just one listens, holding the latest
  // top inset.
  ViewCompat.setOnApplyWindowInsetsListener(parent, (v, windowInsetsCompat) -> {
   int types = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
   Insets insets = windowInsetsCompat.getInsets(types);
   v.setPaddingRelative(insets.left, insets.top, insets.right, insets.bottom);
   appBarLayout.setPaddingRelative(insets.left, insets.top, insets.right, 0);
   if (toolbarAlphaListener != null) {
    appBarLayout.removeOnOffsetChangedListener(toolbarAlphaListener);
   }
   toolbarAlphaListener = new ToolbarAlphaListener(this, toolbar, insets);
   appBarLayout.addOnOffsetChangedListener(toolbarAlphaListener);
   // Consuming the insets stops child views from applying the same padding again.
   return WindowInsetsCompat.CONSUMED;
  });
 }

 private void setTextStyle(TextView textView, int styleId) {
  textView.setTextAppearance(styleId);
 }


 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  int itemId = item.getItemId();
  if (itemId != android.R.id.home) {
   return super.onOptionsItemSelected(item);
  }
  finish();
  return true;
 }

 /**
  * Opens the configured share URL with ACTION_VIEW, then logs the click under the screen tag.
  */
 public void onUpdateClick(View view) {
  Uri uri = Uri.parse(getString(R.string.share_url));
  Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
  startActivity(marketIntent);

  Bundle params = new Bundle();
  params.putString("tag", "WhatsNewActivity");
  analytics.logEvent("onClickUpdate", params);
 }

 private void loadBannerAd(AdMediatorManager ad) {
  bannerAd.load(ad.getRequestProvider());
 }


}
