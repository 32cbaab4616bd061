/*
 * Holds typed references to the views of the player layout under a ConstraintLayout root, so
 * callers use fields rather than id lookups. inflate builds the view tree from LayoutRes.player,
 * optionally adds it to a parent and hands it to bind; bind can also be called directly on an
 * existing tree. bind searches the root for each id with ViewFinder.findChild and casts each
 * result to its widget type. It then passes everything to the private constructor, or throws a
 * NullPointerException naming the first missing id. Every field here is required, and llControls
 * is the root itself rather than a looked-up child.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import res.IdRes;
import res.LayoutRes;
import util.ViewFinder;

/**
 * Instances cannot change after bind returns. All fields are final, and bind checks each one
 * non-null before construction.
 */
public final class PlayerBinding {
  /**
   * This is the same object as llControls, since both come from the view handed to bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView barInfo;

  @NonNull
  public final TextView barInfoSubtitle;

  @NonNull
  public final TextView barInfoDetail;

  @NonNull
  public final AppBarLayout appPlayerTop;

  /**
   * The type is plain View, so bind applies no cast here and any view class carrying this id is
   * accepted.
   */
  @NonNull
  public final View playerTopDivider;

  @NonNull
  public final CircleView circleView;

  @NonNull
  public final ConstraintLayout consPlayerTop;

  @NonNull
  public final ConstraintLayout drawContainer;

  @NonNull
  public final DrawView drawView;

  /**
   * This is the Material FloatingActionButton, so bind's cast needs the layout view to be that
   * class or a subclass of it.
   */
  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final ImageButton imgAddOffsetAudio;

  @NonNull
  public final ImageButton imgAddOffsetVideo;

  @NonNull
  public final ImageButton imgAppearFullScreen;

  @NonNull
  public final ImageButton imgLyricOption;

  @NonNull
  public final ImageButton imgSpectrumAverage;

  /**
   * This is declared as AppCompatImageView while the controls just above are ImageButton. bind
   * casts each to its exact declared type, so the layout must use the matching classes.
   */
  @NonNull
  public final AppCompatImageView imgSpectrumFast;

  @NonNull
  public final AppCompatImageView imgSpectrumSlow;

  @NonNull
  public final AppCompatImageView imgSpectrumSmooth;

  @NonNull
  public final AppCompatImageView imgSpectrumViewMode;

  @NonNull
  public final AppCompatImageView imgSpectrumWaveLine;

  @NonNull
  public final AppCompatImageView imgSpectrumWaveStyle;

  @NonNull
  public final AppCompatImageView imgSpectrumWireframe;

  @NonNull
  public final AppCompatImageView imgSpectrumWireframeStyle;

  @NonNull
  public final LinearLayout lnRowTop;

  @NonNull
  public final LinearLayout lnRowBottom;

  @NonNull
  public final LinearLayout lnRowFastSlow;

  @NonNull
  public final LinearLayout lnRowAdjustDelay;

  @NonNull
  public final LinearLayout lnRowSpectrum;

  @NonNull
  public final LinearLayout lnRowPlaybackSpeed;

  /**
   * This is not found by id: bind casts the root view into this field, so it is the same object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout llControls;

  /**
   * This is typed as View like playerTopDivider, so only the presence of the id is checked.
   */
  @NonNull
  public final View lnSeparator;

  /**
   * This second separator is also a plain View with no cast, checked only for presence.
   */
  @NonNull
  public final View lnSeparator3;

  @NonNull
  public final AppCompatImageView lnTiming;

  @NonNull
  public final OffsetView offsetView;

  @NonNull
  public final ProgressBar progBuffering;

  @NonNull
  public final ConstraintLayout rlPlayer;

  @NonNull
  public final RecyclerView rvLyric;

  @NonNull
  public final RecyclerView rvVideoQuality;

  /**
   * This is CustomSeekBar, not the SeekBar type used for sbVolume, so the view with this id must
   * be that class or a subclass.
   */
  @NonNull
  public final CustomSeekBar seekSpeedPlayback;

  @NonNull
  public final SeekBar sbVolume;

  @NonNull
  public final TextView textAddAudio;

  @NonNull
  public final TextView textAddVideo;

  @NonNull
  public final TextView textAppearFullScreen;

  /**
   * This is the androidx appcompat Toolbar from the imports, not android.widget.Toolbar. bind's
   * cast needs the appcompat class or a subclass.
   */
  @NonNull
  public final Toolbar toolBarPlayer;

  @NonNull
  public final TextView txtArtist;

  @NonNull
  public final TextView txtLyricOption;

  @NonNull
  public final TextView txtOffsetAudio;

  @NonNull
  public final TextView txtOffsetAudioSpeed;

  @NonNull
  public final TextView txtOffsetVideo;

  @NonNull
  public final TextView txtOffsetVideoSpeed;

  @NonNull
  public final TextView txtPlaySpeed;

  @NonNull
  public final TextView txtTitle;

  /**
   * The constructor is private so that only bind creates instances. It stores each argument
   * without checks and relies on bind's null tests.
   */
  private PlayerBinding(@NonNull ConstraintLayout rootView, @NonNull TextView barInfo,
      @NonNull TextView barInfoSubtitle, @NonNull TextView barInfoDetail,
      @NonNull AppBarLayout appPlayerTop, @NonNull View playerTopDivider,
      @NonNull CircleView circleView, @NonNull ConstraintLayout consPlayerTop,
      @NonNull ConstraintLayout drawContainer, @NonNull DrawView drawView,
      @NonNull FloatingActionButton fab, @NonNull ImageButton imgAddOffsetAudio,
      @NonNull ImageButton imgAddOffsetVideo, @NonNull ImageButton imgAppearFullScreen,
      @NonNull ImageButton imgLyricOption, @NonNull ImageButton imgSpectrumAverage,
      @NonNull AppCompatImageView imgSpectrumFast, @NonNull AppCompatImageView imgSpectrumSlow,
      @NonNull AppCompatImageView imgSpectrumSmooth, @NonNull AppCompatImageView imgSpectrumViewMode,
      @NonNull AppCompatImageView imgSpectrumWaveLine,
      @NonNull AppCompatImageView imgSpectrumWaveStyle,
      @NonNull AppCompatImageView imgSpectrumWireframe,
      @NonNull AppCompatImageView imgSpectrumWireframeStyle, @NonNull LinearLayout lnRowTop,
      @NonNull LinearLayout lnRowBottom, @NonNull LinearLayout lnRowFastSlow,
      @NonNull LinearLayout lnRowAdjustDelay, @NonNull LinearLayout lnRowSpectrum,
      @NonNull LinearLayout lnRowPlaybackSpeed, @NonNull ConstraintLayout llControls,
      @NonNull View lnSeparator, @NonNull View lnSeparator3,
      @NonNull AppCompatImageView lnTiming, @NonNull OffsetView offsetView,
      @NonNull ProgressBar progBuffering, @NonNull ConstraintLayout rlPlayer,
      @NonNull RecyclerView rvLyric, @NonNull RecyclerView rvVideoQuality,
      @NonNull CustomSeekBar seekSpeedPlayback, @NonNull SeekBar sbVolume,
      @NonNull TextView textAddAudio, @NonNull TextView textAddVideo,
      @NonNull TextView textAppearFullScreen, @NonNull Toolbar toolBarPlayer,
      @NonNull TextView txtArtist, @NonNull TextView txtLyricOption,
      @NonNull TextView txtOffsetAudio, @NonNull TextView txtOffsetAudioSpeed,
      @NonNull TextView txtOffsetVideo, @NonNull TextView txtOffsetVideoSpeed,
      @NonNull TextView txtPlaySpeed, @NonNull TextView txtTitle) {
    this.rootView = rootView;
    this.barInfo = barInfo;
    this.barInfoSubtitle = barInfoSubtitle;
    this.barInfoDetail = barInfoDetail;
    this.appPlayerTop = appPlayerTop;
    this.playerTopDivider = playerTopDivider;
    this.circleView = circleView;
    this.consPlayerTop = consPlayerTop;
    this.drawContainer = drawContainer;
    this.drawView = drawView;
    this.fab = fab;
    this.imgAddOffsetAudio = imgAddOffsetAudio;
    this.imgAddOffsetVideo = imgAddOffsetVideo;
    this.imgAppearFullScreen = imgAppearFullScreen;
    this.imgLyricOption = imgLyricOption;
    this.imgSpectrumAverage = imgSpectrumAverage;
    this.imgSpectrumFast = imgSpectrumFast;
    this.imgSpectrumSlow = imgSpectrumSlow;
    this.imgSpectrumSmooth = imgSpectrumSmooth;
    this.imgSpectrumViewMode = imgSpectrumViewMode;
    this.imgSpectrumWaveLine = imgSpectrumWaveLine;
    this.imgSpectrumWaveStyle = imgSpectrumWaveStyle;
    this.imgSpectrumWireframe = imgSpectrumWireframe;
    this.imgSpectrumWireframeStyle = imgSpectrumWireframeStyle;
    this.lnRowTop = lnRowTop;
    this.lnRowBottom = lnRowBottom;
    this.lnRowFastSlow = lnRowFastSlow;
    this.lnRowAdjustDelay = lnRowAdjustDelay;
    this.lnRowSpectrum = lnRowSpectrum;
    this.lnRowPlaybackSpeed = lnRowPlaybackSpeed;
    this.llControls = llControls;
    this.lnSeparator = lnSeparator;
    this.lnSeparator3 = lnSeparator3;
    this.lnTiming = lnTiming;
    this.offsetView = offsetView;
    this.progBuffering = progBuffering;
    this.rlPlayer = rlPlayer;
    this.rvLyric = rvLyric;
    this.rvVideoQuality = rvVideoQuality;
    this.seekSpeedPlayback = seekSpeedPlayback;
    this.sbVolume = sbVolume;
    this.textAddAudio = textAddAudio;
    this.textAddVideo = textAddVideo;
    this.textAppearFullScreen = textAppearFullScreen;
    this.toolBarPlayer = toolBarPlayer;
    this.txtArtist = txtArtist;
    this.txtLyricOption = txtLyricOption;
    this.txtOffsetAudio = txtOffsetAudio;
    this.txtOffsetAudioSpeed = txtOffsetAudioSpeed;
    this.txtOffsetVideo = txtOffsetVideo;
    this.txtOffsetVideoSpeed = txtOffsetVideoSpeed;
    this.txtPlaySpeed = txtPlaySpeed;
    this.txtTitle = txtTitle;
  }

  /**
   * This returns the view given to bind, the one that inflate attaches to a parent or that callers
   * set as content.
   */
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * This delegates with a null parent and attachToParent false. The returned root is left
   * detached, and no parent supplies its layout parameters, so the caller must attach it.
   */
  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent, when given, supplies the LayoutParams for the inflated root. attachToParent true
   * needs a non-null parent, because this method calls addView on it.
   */
  @NonNull
  public static PlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the inflated root rather than the
    // parent. That root is what bind needs.
    View root = inflater.inflate(LayoutRes.player, parent, false);
    if (attachToParent) {
      // The root is added before bind runs. If bind then throws, the view stays in the parent even
      // though no binding is returned.
      parent.addView(root);
    }
    // Binding happens after any attach, so the lookups search the same tree whether or not it was
    // added to the parent.
    return bind(root);
  }

  /**
   * This works on a tree that is already inflated, whether from inflate or elsewhere. rootView
   * must be a ConstraintLayout, because it is cast for llControls and again for the constructor.
   * Each found child must match its declared type, or its cast throws ClassCastException. Lookups
   * run in field order, so if barInfo is present but barInfoSubtitle is absent, the message names
   * IdRes.barInfoSubtitle and no later ids are searched.
   */
  @NonNull
  public static PlayerBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing id is reported.
    int id;
    // Every path in this block either breaks or returns, so the code after it runs only when a
    // required view was missing.
    missingId: {
      // id is set before each lookup so that, after a break, it names the failing view. A new
      // lookup added without this assignment would report the previous id.
      id = IdRes.barInfo;
      TextView barInfo = (TextView) ViewFinder.findChild(rootView, id);
      if (barInfo == null) {
        break missingId;
      }

      id = IdRes.barInfoSubtitle;
      TextView barInfoSubtitle = (TextView) ViewFinder.findChild(rootView, id);
      if (barInfoSubtitle == null) {
        break missingId;
      }

      id = IdRes.barInfoDetail;
      TextView barInfoDetail = (TextView) ViewFinder.findChild(rootView, id);
      if (barInfoDetail == null) {
        break missingId;
      }

      id = IdRes.appPlayerTop;
      AppBarLayout appPlayerTop = (AppBarLayout) ViewFinder.findChild(rootView, id);
      if (appPlayerTop == null) {
        break missingId;
      }

      id = IdRes.playerTopDivider;
      // The result is assigned without a cast, so only presence is tested, not the view class.
      View playerTopDivider = ViewFinder.findChild(rootView, id);
      if (playerTopDivider == null) {
        break missingId;
      }

      id = IdRes.circleView;
      CircleView circleView = (CircleView) ViewFinder.findChild(rootView, id);
      if (circleView == null) {
        break missingId;
      }

      id = IdRes.consPlayerTop;
      ConstraintLayout consPlayerTop = (ConstraintLayout) ViewFinder.findChild(rootView, id);
      if (consPlayerTop == null) {
        break missingId;
      }

      id = IdRes.drawContainer;
      ConstraintLayout drawContainer = (ConstraintLayout) ViewFinder.findChild(rootView, id);
      if (drawContainer == null) {
        break missingId;
      }

      id = IdRes.drawView;
      DrawView drawView = (DrawView) ViewFinder.findChild(rootView, id);
      if (drawView == null) {
        break missingId;
      }

      id = IdRes.fab;
      FloatingActionButton fab = (FloatingActionButton) ViewFinder.findChild(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = IdRes.imgAddOffsetAudio;
      ImageButton imgAddOffsetAudio = (ImageButton) ViewFinder.findChild(rootView, id);
      if (imgAddOffsetAudio == null) {
        break missingId;
      }

      id = IdRes.imgAddOffsetVideo;
      ImageButton imgAddOffsetVideo = (ImageButton) ViewFinder.findChild(rootView, id);
      if (imgAddOffsetVideo == null) {
        break missingId;
      }

      id = IdRes.imgAppearFullScreen;
      ImageButton imgAppearFullScreen = (ImageButton) ViewFinder.findChild(rootView, id);
      if (imgAppearFullScreen == null) {
        break missingId;
      }

      id = IdRes.imgLyricOption;
      ImageButton imgLyricOption = (ImageButton) ViewFinder.findChild(rootView, id);
      if (imgLyricOption == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumAverage;
      ImageButton imgSpectrumAverage = (ImageButton) ViewFinder.findChild(rootView, id);
      if (imgSpectrumAverage == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumFast;
      AppCompatImageView imgSpectrumFast = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumFast == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumSlow;
      AppCompatImageView imgSpectrumSlow = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumSlow == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumSmooth;
      AppCompatImageView imgSpectrumSmooth = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumSmooth == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumViewMode;
      AppCompatImageView imgSpectrumViewMode = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumViewMode == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumWaveLine;
      AppCompatImageView imgSpectrumWaveLine = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumWaveLine == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumWaveStyle;
      AppCompatImageView imgSpectrumWaveStyle = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumWaveStyle == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumWireframe;
      AppCompatImageView imgSpectrumWireframe = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumWireframe == null) {
        break missingId;
      }

      id = IdRes.imgSpectrumWireframeStyle;
      AppCompatImageView imgSpectrumWireframeStyle = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgSpectrumWireframeStyle == null) {
        break missingId;
      }

      id = IdRes.lnRowTop;
      LinearLayout lnRowTop = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowTop == null) {
        break missingId;
      }

      id = IdRes.lnRowBottom;
      LinearLayout lnRowBottom = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowBottom == null) {
        break missingId;
      }

      id = IdRes.lnRowFastSlow;
      LinearLayout lnRowFastSlow = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowFastSlow == null) {
        break missingId;
      }

      id = IdRes.lnRowAdjustDelay;
      LinearLayout lnRowAdjustDelay = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowAdjustDelay == null) {
        break missingId;
      }

      id = IdRes.lnRowSpectrum;
      LinearLayout lnRowSpectrum = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowSpectrum == null) {
        break missingId;
      }

      id = IdRes.lnRowPlaybackSpeed;
      LinearLayout lnRowPlaybackSpeed = (LinearLayout) ViewFinder.findChild(rootView, id);
      if (lnRowPlaybackSpeed == null) {
        break missingId;
      }

      // The root is cast here, in the middle of the lookups. A root that is not a ConstraintLayout
      // therefore throws ClassCastException before the later ids are searched. id is left
      // unchanged because no lookup happens on this step.
      ConstraintLayout llControls = (ConstraintLayout) rootView;

      // id is reassigned after the llControls step, so a break from here on reports the separator
      // and not lnRowPlaybackSpeed.
      id = IdRes.lnSeparator;
      View lnSeparator = ViewFinder.findChild(rootView, id);
      if (lnSeparator == null) {
        break missingId;
      }

      id = IdRes.lnSeparator3;
      View lnSeparator3 = ViewFinder.findChild(rootView, id);
      if (lnSeparator3 == null) {
        break missingId;
      }

      id = IdRes.lnTiming;
      AppCompatImageView lnTiming = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (lnTiming == null) {
        break missingId;
      }

      id = IdRes.offsetView;
      OffsetView offsetView = (OffsetView) ViewFinder.findChild(rootView, id);
      if (offsetView == null) {
        break missingId;
      }

      id = IdRes.progBuffering;
      ProgressBar progBuffering = (ProgressBar) ViewFinder.findChild(rootView, id);
      if (progBuffering == null) {
        break missingId;
      }

      id = IdRes.rlPlayer;
      ConstraintLayout rlPlayer = (ConstraintLayout) ViewFinder.findChild(rootView, id);
      if (rlPlayer == null) {
        break missingId;
      }

      // bind only finds the two RecyclerViews. Adapters and layout managers are not set anywhere
      // in this class.
      id = IdRes.rvLyric;
      RecyclerView rvLyric = (RecyclerView) ViewFinder.findChild(rootView, id);
      if (rvLyric == null) {
        break missingId;
      }

      id = IdRes.rvVideoQuality;
      RecyclerView rvVideoQuality = (RecyclerView) ViewFinder.findChild(rootView, id);
      if (rvVideoQuality == null) {
        break missingId;
      }

      // This cast needs the custom widget class, while sbVolume below is cast only to SeekBar.
      id = IdRes.seekSpeedPlayback;
      CustomSeekBar seekSpeedPlayback = (CustomSeekBar) ViewFinder.findChild(rootView, id);
      if (seekSpeedPlayback == null) {
        break missingId;
      }

      id = IdRes.sbVolume;
      SeekBar sbVolume = (SeekBar) ViewFinder.findChild(rootView, id);
      if (sbVolume == null) {
        break missingId;
      }

      id = IdRes.textAddAudio;
      TextView textAddAudio = (TextView) ViewFinder.findChild(rootView, id);
      if (textAddAudio == null) {
        break missingId;
      }

      id = IdRes.textAddVideo;
      TextView textAddVideo = (TextView) ViewFinder.findChild(rootView, id);
      if (textAddVideo == null) {
        break missingId;
      }

      id = IdRes.textAppearFullScreen;
      TextView textAppearFullScreen = (TextView) ViewFinder.findChild(rootView, id);
      if (textAppearFullScreen == null) {
        break missingId;
      }

      id = IdRes.toolBarPlayer;
      Toolbar toolBarPlayer = (Toolbar) ViewFinder.findChild(rootView, id);
      if (toolBarPlayer == null) {
        break missingId;
      }

      id = IdRes.txtArtist;
      TextView txtArtist = (TextView) ViewFinder.findChild(rootView, id);
      if (txtArtist == null) {
        break missingId;
      }

      id = IdRes.txtLyricOption;
      TextView txtLyricOption = (TextView) ViewFinder.findChild(rootView, id);
      if (txtLyricOption == null) {
        break missingId;
      }

      id = IdRes.txtOffsetAudio;
      TextView txtOffsetAudio = (TextView) ViewFinder.findChild(rootView, id);
      if (txtOffsetAudio == null) {
        break missingId;
      }

      id = IdRes.txtOffsetAudioSpeed;
      TextView txtOffsetAudioSpeed = (TextView) ViewFinder.findChild(rootView, id);
      if (txtOffsetAudioSpeed == null) {
        break missingId;
      }

      id = IdRes.txtOffsetVideo;
      TextView txtOffsetVideo = (TextView) ViewFinder.findChild(rootView, id);
      if (txtOffsetVideo == null) {
        break missingId;
      }

      id = IdRes.txtOffsetVideoSpeed;
      TextView txtOffsetVideoSpeed = (TextView) ViewFinder.findChild(rootView, id);
      if (txtOffsetVideoSpeed == null) {
        break missingId;
      }

      id = IdRes.txtPlaySpeed;
      TextView txtPlaySpeed = (TextView) ViewFinder.findChild(rootView, id);
      if (txtPlaySpeed == null) {
        break missingId;
      }

      id = IdRes.txtTitle;
      TextView txtTitle = (TextView) ViewFinder.findChild(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      // This line is reached only when all required lookups succeeded. Argument order must match
      // the constructor's parameters, because many share a type, such as TextView or LinearLayout,
      // and a swap would compile but bind the wrong views.
      return new PlayerBinding((ConstraintLayout) rootView, barInfo, barInfoSubtitle,
          barInfoDetail, appPlayerTop, playerTopDivider, circleView, consPlayerTop, drawContainer,
          drawView, fab, imgAddOffsetAudio, imgAddOffsetVideo, imgAppearFullScreen,
          imgLyricOption, imgSpectrumAverage, imgSpectrumFast, imgSpectrumSlow, imgSpectrumSmooth,
          imgSpectrumViewMode, imgSpectrumWaveLine, imgSpectrumWaveStyle, imgSpectrumWireframe,
          imgSpectrumWireframeStyle, lnRowTop, lnRowBottom, lnRowFastSlow, lnRowAdjustDelay,
          lnRowSpectrum, lnRowPlaybackSpeed, llControls, lnSeparator, lnSeparator3, lnTiming,
          offsetView, progBuffering, rlPlayer, rvLyric, rvVideoQuality, seekSpeedPlayback,
          sbVolume, textAddAudio, textAddVideo, textAppearFullScreen, toolBarPlayer, txtArtist,
          txtLyricOption, txtOffsetAudio, txtOffsetAudioSpeed, txtOffsetVideo, txtOffsetVideoSpeed,
          txtPlaySpeed, txtTitle);
    }
    // This runs only after a break, when id still holds the failing lookup's id. getResourceName
    // turns that id into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null, so callers can use every field without null
    // checks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
