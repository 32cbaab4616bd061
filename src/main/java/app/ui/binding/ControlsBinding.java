/*
 * Holds typed references to the image views under one LinearLayout, so callers reach them as
 * fields instead of repeating id lookups. The static bind method is the only way to build an
 * instance. It searches the given root for each id through ViewFinder.findChild, casts each result
 * to AppCompatImageView and passes them all to the private constructor. Required lookups stop with
 * a NullPointerException that names the missing resource. The three imgPlusOffsetAudio lookups may
 * yield null, and that null is stored as is. Nothing in the class changes after construction.
 */
package app.ui.binding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import res.IdRes;
import util.ViewFinder;

/**
 * There is no inflate method here, so callers get the LinearLayout some other way and pass it to
 * bind. Every field is final and set once, so a replaced view tree needs a fresh bind call.
 */
public final class ControlsBinding {
  /**
   * This is the view that was passed to bind, cast to LinearLayout. It is exposed only through
   * getRoot and never as a public field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView imgDeselectVideo;

  @NonNull
  public final AppCompatImageView imgDeselectVideoAuto;

  @NonNull
  public final AppCompatImageView imgMinusOffsetAudio;

  @NonNull
  public final AppCompatImageView imgMinusOffsetAudio005;

  @NonNull
  public final AppCompatImageView imgMinusOffsetAudio050;

  @NonNull
  public final AppCompatImageView imgMinusOffsetVideo;

  @NonNull
  public final AppCompatImageView imgMinusOffsetVideo005;

  @NonNull
  public final AppCompatImageView imgMinusOffsetVideo050;

  @Nullable
  public final AppCompatImageView imgPlusOffsetAudio;

  /**
   * This field is nullable for the same reason as imgPlusOffsetAudio: bind stores whatever
   * findChild returns for it.
   */
  @Nullable
  public final AppCompatImageView imgPlusOffsetAudio005;

  /**
   * This is the last of the three nullable fields. Every other field is checked non-null by bind
   * before construction.
   */
  @Nullable
  public final AppCompatImageView imgPlusOffsetAudio050;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumColorPalette;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumViewMode;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumWaveData;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumWaveStyle;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumWireframeData;

  @NonNull
  public final AppCompatImageView imgPopupSpectrumWireframeStyle;

  @NonNull
  public final AppCompatImageView imgPopupVideoQuality;

  @NonNull
  public final AppCompatImageView imgPopupViewMode;

  @NonNull
  public final AppCompatImageView imgPopupZoomMode;

  @NonNull
  public final AppCompatImageView imgPlusOffsetVideo;

  @NonNull
  public final AppCompatImageView imgPlusOffsetVideo005;

  /**
   * The constructor is private, so instances come only from bind, which has already rejected null
   * for each required view. The constructor itself checks nothing and stores each argument as
   * given.
   */
  private ControlsBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView imgDeselectVideo,
      @NonNull AppCompatImageView imgDeselectVideoAuto,
      @NonNull AppCompatImageView imgMinusOffsetAudio,
      @NonNull AppCompatImageView imgMinusOffsetAudio005,
      @NonNull AppCompatImageView imgMinusOffsetAudio050,
      @NonNull AppCompatImageView imgMinusOffsetVideo,
      @NonNull AppCompatImageView imgMinusOffsetVideo005,
      @NonNull AppCompatImageView imgMinusOffsetVideo050,
      @Nullable AppCompatImageView imgPlusOffsetAudio,
      @Nullable AppCompatImageView imgPlusOffsetAudio005,
      @Nullable AppCompatImageView imgPlusOffsetAudio050,
      @NonNull AppCompatImageView imgPopupSpectrumColorPalette,
      @NonNull AppCompatImageView imgPopupSpectrumViewMode,
      @NonNull AppCompatImageView imgPopupSpectrumWaveData,
      @NonNull AppCompatImageView imgPopupSpectrumWaveStyle,
      @NonNull AppCompatImageView imgPopupSpectrumWireframeData,
      @NonNull AppCompatImageView imgPopupSpectrumWireframeStyle,
      @NonNull AppCompatImageView imgPopupVideoQuality,
      @NonNull AppCompatImageView imgPopupViewMode, @NonNull AppCompatImageView imgPopupZoomMode,
      @NonNull AppCompatImageView imgPlusOffsetVideo,
      @NonNull AppCompatImageView imgPlusOffsetVideo005) {
    this.rootView = rootView;
    this.imgDeselectVideo = imgDeselectVideo;
    this.imgDeselectVideoAuto = imgDeselectVideoAuto;
    this.imgMinusOffsetAudio = imgMinusOffsetAudio;
    this.imgMinusOffsetAudio005 = imgMinusOffsetAudio005;
    this.imgMinusOffsetAudio050 = imgMinusOffsetAudio050;
    this.imgMinusOffsetVideo = imgMinusOffsetVideo;
    this.imgMinusOffsetVideo005 = imgMinusOffsetVideo005;
    this.imgMinusOffsetVideo050 = imgMinusOffsetVideo050;
    this.imgPlusOffsetAudio = imgPlusOffsetAudio;
    this.imgPlusOffsetAudio005 = imgPlusOffsetAudio005;
    this.imgPlusOffsetAudio050 = imgPlusOffsetAudio050;
    this.imgPopupSpectrumColorPalette = imgPopupSpectrumColorPalette;
    this.imgPopupSpectrumViewMode = imgPopupSpectrumViewMode;
    this.imgPopupSpectrumWaveData = imgPopupSpectrumWaveData;
    this.imgPopupSpectrumWaveStyle = imgPopupSpectrumWaveStyle;
    this.imgPopupSpectrumWireframeData = imgPopupSpectrumWireframeData;
    this.imgPopupSpectrumWireframeStyle = imgPopupSpectrumWireframeStyle;
    this.imgPopupVideoQuality = imgPopupVideoQuality;
    this.imgPopupViewMode = imgPopupViewMode;
    this.imgPopupZoomMode = imgPopupZoomMode;
    this.imgPlusOffsetVideo = imgPlusOffsetVideo;
    this.imgPlusOffsetVideo005 = imgPlusOffsetVideo005;
  }

  /**
   * This returns the same object that bind received, so callers can add, remove or show the whole
   * control group through it.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * This builds a binding from a view tree that already exists. The cast on the root runs last, so
   * rootView must be a LinearLayout. Each found child must be an AppCompatImageView, or its cast
   * throws ClassCastException. For example, if every id resolves except imgPopupViewMode, the
   * block breaks with id equal to IdRes.imgPopupViewMode, and the message ends with that
   * resource's name. No later ids are searched after a break.
   */
  @NonNull
  public static ControlsBinding bind(@NonNull View rootView) {
    // Looks up each required child view in turn; the first missing id is reported.
    int id;
    // The labeled block turns each failed lookup into a jump past the return statement. Every path
    // through the block either breaks or returns, so the code after it runs only on failure.
    missingId: {
      // id is assigned before each required lookup so that, after a break, it still holds the id
      // that failed. A new required lookup added without this assignment would report the previous
      // id instead.
      id = IdRes.imgDeselectVideo;
      AppCompatImageView imgDeselectVideo = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgDeselectVideo == null) {
        break missingId;
      }

      id = IdRes.imgDeselectVideoAuto;
      AppCompatImageView imgDeselectVideoAuto = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgDeselectVideoAuto == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetAudio;
      AppCompatImageView imgMinusOffsetAudio = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetAudio == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetAudio005;
      AppCompatImageView imgMinusOffsetAudio005 = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetAudio005 == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetAudio050;
      AppCompatImageView imgMinusOffsetAudio050 = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetAudio050 == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetVideo;
      AppCompatImageView imgMinusOffsetVideo = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetVideo == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetVideo005;
      AppCompatImageView imgMinusOffsetVideo005 = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetVideo005 == null) {
        break missingId;
      }

      id = IdRes.imgMinusOffsetVideo050;
      AppCompatImageView imgMinusOffsetVideo050 = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgMinusOffsetVideo050 == null) {
        break missingId;
      }

      // These three views are optional and may be absent from the layout.
      AppCompatImageView imgPlusOffsetAudio = (AppCompatImageView) ViewFinder.findChild(rootView, IdRes.imgPlusOffsetAudio);
      // These optional lookups pass the id straight in and leave id unchanged. That matters only
      // if a required check is later added right after them.
      AppCompatImageView imgPlusOffsetAudio005 = (AppCompatImageView) ViewFinder.findChild(rootView, IdRes.imgPlusOffsetAudio005);
      AppCompatImageView imgPlusOffsetAudio050 = (AppCompatImageView) ViewFinder.findChild(rootView, IdRes.imgPlusOffsetAudio050);

      // id is reassigned here, so a failure from this point on reports its own id and never the
      // last required id before the optional block.
      id = IdRes.imgPopupSpectrumColorPalette;
      AppCompatImageView imgPopupSpectrumColorPalette = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumColorPalette == null) {
        break missingId;
      }

      id = IdRes.imgPopupSpectrumViewMode;
      AppCompatImageView imgPopupSpectrumViewMode = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumViewMode == null) {
        break missingId;
      }

      id = IdRes.imgPopupSpectrumWaveData;
      AppCompatImageView imgPopupSpectrumWaveData = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumWaveData == null) {
        break missingId;
      }

      id = IdRes.imgPopupSpectrumWaveStyle;
      AppCompatImageView imgPopupSpectrumWaveStyle = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumWaveStyle == null) {
        break missingId;
      }

      id = IdRes.imgPopupSpectrumWireframeData;
      AppCompatImageView imgPopupSpectrumWireframeData = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumWireframeData == null) {
        break missingId;
      }

      id = IdRes.imgPopupSpectrumWireframeStyle;
      AppCompatImageView imgPopupSpectrumWireframeStyle = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupSpectrumWireframeStyle == null) {
        break missingId;
      }

      id = IdRes.imgPopupVideoQuality;
      AppCompatImageView imgPopupVideoQuality = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupVideoQuality == null) {
        break missingId;
      }

      id = IdRes.imgPopupViewMode;
      AppCompatImageView imgPopupViewMode = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupViewMode == null) {
        break missingId;
      }

      id = IdRes.imgPopupZoomMode;
      AppCompatImageView imgPopupZoomMode = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPopupZoomMode == null) {
        break missingId;
      }

      id = IdRes.imgPlusOffsetVideo;
      AppCompatImageView imgPlusOffsetVideo = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPlusOffsetVideo == null) {
        break missingId;
      }

      id = IdRes.imgPlusOffsetVideo005;
      AppCompatImageView imgPlusOffsetVideo005 = (AppCompatImageView) ViewFinder.findChild(rootView, id);
      if (imgPlusOffsetVideo005 == null) {
        break missingId;
      }

      // This line is reached only when all required lookups succeeded. Argument order must match
      // the constructor's parameters, because every view shares one type and a swap would compile
      // but bind the wrong view. The root is cast only here, so a root of the wrong type fails
      // with ClassCastException, not with the missing-view message.
      return new ControlsBinding((LinearLayout) rootView, imgDeselectVideo, imgDeselectVideoAuto,
          imgMinusOffsetAudio, imgMinusOffsetAudio005, imgMinusOffsetAudio050,
          imgMinusOffsetVideo, imgMinusOffsetVideo005, imgMinusOffsetVideo050,
          imgPlusOffsetAudio, imgPlusOffsetAudio005, imgPlusOffsetAudio050,
          imgPopupSpectrumColorPalette, imgPopupSpectrumViewMode, imgPopupSpectrumWaveData,
          imgPopupSpectrumWaveStyle, imgPopupSpectrumWireframeData, imgPopupSpectrumWireframeStyle,
          imgPopupVideoQuality, imgPopupViewMode, imgPopupZoomMode, imgPlusOffsetVideo,
          imgPlusOffsetVideo005);
    }
    // This runs only after a break. getResourceName turns the numeric id into its full resource
    // name for the message, and an id the resources do not know would throw from here instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind never returns null, which keeps its @NonNull contract on every
    // path.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
