/*
 * Lists the local sticker packs and offers three ways to add one from a floating menu: create a
 * pack, import from a typed link, or scan a QR code; links opened into the activity are imported
 * too. Packs load on background tasks that report through onResult: a full load replaces the list,
 * a load after editing merges one pack in, and a validation failure triggers a repair and full
 * reload. Imports start in downloadPackFromLink and continue in the Firestore listener chain. Ads
 * follow the subscription tier; the screen also shows a what's-new badge, an update dialog and a
 * shake hint on an empty list.
 */
package alpha.sticker.maker;

import alpha.qr_scanner.LiveBarcodeScanningActivity;
import alpha.sticker.firestore.FirestoreSharedLink;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.PinkiePie;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.installations.InstallationTokenResult;
import com.google.firebase.storage.FirebaseStorage;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.StickerPackLoader;
import alpha.draw.store.StickerPackValidator;
import alpha.sticker.pixel.DeviceIdProvider;
import alpha.sticker.pixel.WhatsNewConfig;
import alpha.sticker.pixel.WhitelistCheck;
import app.ads.Subscription;
import app.ads.SuspendTask;
import app.drarevio.StickerPackAdapter;
import app.drarevio.StickerPackViewHolder;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import services.BillingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.PatternSyntaxException;

/**
 * Displays the list of sticker packs and lets the user create a new pack
 * or import one from a shared link or a QR code.
 */
public class StickerPackListActivity extends BaseActivity implements Observer, BillingListener {
  /**
   * Registered in onCreate, as activity result launchers must be registered before the activity
   * starts; its callback imports the scanned text.
   */
  private ActivityResultLauncher<Intent> barcodeScannerLauncher;
  /**
   * Runs once after a successful scan and is then cleared. The link dialog's scan button sets it
   * to close that dialog; it is null when the scan starts from the floating menu.
   */
  private Runnable pendingScanAction;
  private MyApplication app;

  private FloatingActionButton createNewFab;
  private FloatingActionButton addFromLinkFab;
  private FloatingActionButton addFromQrFab;
  private CardView addFromQrLabel;
  private CardView addFromLinkLabel;
  private CardView createNewLabel;
  /**
   * Tracks whether the three secondary buttons and their labels are shown, so the main button
   * toggles between showFabMenu and hideFabMenu.
   */
  private boolean fabMenuOpen;
  private ExtendedFloatingActionButton addPackFab;

  /**
   * One of the gates for the empty-list shake hint; onCreate sets it because the intro path is
   * switched off.
   */
  private boolean introDone;

  private TextView progressMessage;
  /**
   * Second dot-separated part of the version name, for example 31 for 1.31.2, or 0 when the name
   * can't be split that way. It is compared against the what's-new config versions.
   */
  private int currentVersionCode;
  private View notificationsView;
  private InterstitialAd interstitialAd;
  private View progressView;
  /**
   * Set when an interstitial load reports failure. onResume retries the load for limited
   * subscriptions only while it is set, and updateBannerAd clears it.
   */
  private boolean adLoadFailed;

  /**
   * Runs on the worker that startDatabaseRepair submits to. The stored pack is read and its
   * sticker list inserted again.
   */
  private void repairDatabase(String packIdentifier) {
    // A pack that can't be loaded is skipped. The list is reloaded either way, posted to the UI
    // thread because this runs on a worker.
    StickerPack pack = AppExecutors.getInstance().loadPack(this, packIdentifier);
    if (pack != null) {
      AppExecutors.getInstance().normalizeStickerList(this, pack);
    }
    runOnUiThread(this::reloadPacks);
  }

  /**
   * Touches a view, so download listeners running on other threads post their calls with
   * runOnUiThread.
   */
  final void showProgressMessage(final String msg) {
    progressMessage.setText(msg);
    progressMessage.setVisibility(View.VISIBLE);
  }

  private void hideProgressMessage() {
    progressMessage.setVisibility(View.GONE);
  }

  /**
   * Set when the user opens the new-pack dialog and not cleared later in this class, so from then
   * on the shake hint neither starts nor repeats.
   */
  private boolean creatingNewPack;

  private String appVersionName = null;
  private int latestVersionInt;
  private AdView bannerAdView;
  /**
   * Becomes true when the update dialog is dismissed or isn't needed; the shake hint waits for it.
   */
  private boolean updateDialogDismissed;

  /**
   * Takes the interstitial path only for a limited subscription, when the application reports an
   * interstitial ready and one is loaded here; the return value is true exactly then. On that path
   * the target activity starts from the ad callbacks, after dismissal or a failure to show,
   * instead of directly. The requestCode still reaches onActivityResult.
   */
  public boolean startActivityWithAd(final Intent intent, final int requestCode, final Bundle options) {
    boolean isNoAdZone = false;
    if (Subscription.getCurrent().isLimited() && app.isInterstitialReady() && interstitialAd != null) {
      isNoAdZone = true;
    }

    if (isNoAdZone) {
      // After dismissal the used ad is dropped and a new load started before the target activity
      // starts.
      interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
          super.onAdDismissedFullScreenContent();
          interstitialAd = null;
          loadInterstitialAd();
          startActivityForResult(intent, requestCode, options);
          hideProgress();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
          super.onAdFailedToShowFullScreenContent(adError);
          startActivityForResult(intent, requestCode, options);
        }

        @Override
        public void onAdShowedFullScreenContent() {
          // The progress view shown here is hidden again by the dismissal callback; a failure to
          // show starts the activity without touching it.
          super.onAdShowedFullScreenContent();
          app.onAdShown();
          showProgress();
        }
      });
      PinkiePie.DianePie();
    } else {
      startActivityForResult(intent, requestCode, options);
    }
    return isNoAdZone;
  }

  /**
   * Also asks the application to load ads. The callback below records a loaded ad for
   * startActivityWithAd and sets the failure flag that onResume checks.
   */
  private void loadInterstitialAd() {
    app.loadAds();
    InterstitialAdLoadCallback interstitialAdLoadCallback = new InterstitialAdLoadCallback() {

      @Override
      public void onAdLoaded(InterstitialAd loadedInterstitialAd) {
        interstitialAd = loadedInterstitialAd;
        adLoadFailed = false;
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        adLoadFailed = true;
      }
    };
    PinkiePie.DianePie();
  }

  /**
   * Loads packs off the UI thread and applies them through onResult. The latest task is kept in a
   * static field so onDestroy can cancel it. The activity is held through a WeakReference: if it
   * has been collected, the background step reports an error and onResult does nothing.
   */
  static class PackFetchTask extends SuspendTask<Void, Void, android.util.Pair<Exception, ArrayList<StickerPack>>> {

    private static PackFetchTask current;

    private final WeakReference<StickerPackListActivity> activityRef;
    private boolean fetchAll;
    private String packIdentifier;

    private PackFetchTask(StickerPackListActivity activity, String identifier) {
      activityRef = new WeakReference<>(activity);
      // A null or empty identifier means a full load; fetchAll tells onResult whether to replace
      // the list or merge into it.
      if (identifier == null || identifier.isEmpty()) {
        fetchAll = true;
      } else {
        fetchAll = false;
        packIdentifier = identifier;
      }
    }

    static PackFetchTask getCurrent() {
      return current;
    }

    static PackFetchTask startAll(StickerPackListActivity activity) {
      current = new PackFetchTask(activity, null);
      return current;
    }

    static PackFetchTask startForPack(StickerPackListActivity activity, String identifier) {
      current = new PackFetchTask(activity, identifier);
      return current;
    }

    @Override
    protected Pair<Exception, ArrayList<StickerPack>> doInBackground(Void... voids) {
      try {
        Context context = activityRef.get();
        if (context != null) {
          ArrayList<StickerPack> stickerList;
          if (packIdentifier == null || packIdentifier.isEmpty()) {
            stickerList = new ArrayList<StickerPack>(StickerPackLoader.loadStickerPacks(context));
          } else {
            StickerPack pack = StickerPackLoader.getStickerPack(context, packIdentifier);
            if (pack != null) {
              stickerList = new ArrayList<>();
              stickerList.add(pack);
              // For a single-pack reload, every sticker URI of that pack is dropped from the image
              // cache.
              ImagePipeline imagePipeline = Fresco.getImagePipeline();
              for (Sticker sticker : pack.getStickers()) {
                imagePipeline.evictFromCache(StickerPackLoader.buildStickerUri(pack.identifier, sticker.imageFileName));
              }
            } else {
              // When the requested pack no longer exists, the task switches to a full load so the
              // result replaces the list.
              packIdentifier = null;
              fetchAll = true;
              stickerList = new ArrayList<StickerPack>(StickerPackLoader.loadStickerPacks(context));
            }
          }
          // Each returned pack gets its stored metadata and its whitelist state before reaching
          // the UI thread.
          for (StickerPack pack: stickerList) {
            pack.setMetadata(AppExecutors.getInstance().findSticker(context, pack.identifier));
            pack.setLoaded(WhitelistCheck.isWhitelisted(context, pack.identifier));
          }
          return new Pair<>(null, stickerList);
        }
        // Reached when the activity has already been collected.
        return new android.util.Pair<>(new Exception("could not fetch sticker packs"), null);
      } catch (Exception e) {
        // Exceptions are returned as the result instead of thrown, so onResult on the UI thread
        // chooses between repair and the error screen.
        Log.e("StickerPackListActivity", "error fetching sticker packs", e);
        return new android.util.Pair<>(e, null);
      }
    }

    @Override
    protected void onResult(android.util.Pair<Exception, ArrayList<StickerPack>> result) {
      StickerPackListActivity activity = activityRef.get();
      if (activity != null) {
        if (result.first != null) {
          // A ValidationException names the broken pack. It leads to a repair and reload
          // instead of the error screen.
          if (result.first.getCause() instanceof StickerPackValidator.ValidationException) {
            activity.startDatabaseRepair(
                    ((StickerPackValidator.ValidationException) result.first.getCause()).pack.identifier);
          } else {
            activity.showLoadError(result.first.getMessage());
          }
        } else {
          // Success applies the list in replace or merge mode.
          activity.updateStickerPacks(result.second, fetchAll);
        }
      }
    }
  }

  /**
   * Starts a new full fetch, which becomes the task onDestroy cancels.
   */
  private void reloadPacks() {
    hideProgressMessage();
    PackFetchTask.startAll(this).start();
  }

  private void pasteFromClipboard(ClipboardManager clipboard, EditText editText) {
    if (clipboard != null && clipboard.hasPrimaryClip()) {
      // Only the first clip item's text is pasted; a clip without text leaves the field unchanged.
      CharSequence clipText = clipboard.getPrimaryClip().getItemAt(0).getText();
      if (clipText != null) {
        editText.setText(clipText);
      }
    }
  }

  /**
   * Refreshes each pack's whitelist state on every resume. The background step builds a map from
   * identifier to state while holding the list's lock. onResult copies changed values back under
   * the same lock and notifies the adapter only if a pack changed. Packs added between the two
   * steps have no entry and keep their value.
   */
  static class PackLicenseCheckTask extends SuspendTask<Void, Void, HashMap<String, Boolean>> {

    private static PackLicenseCheckTask current;

    private final WeakReference<StickerPackListActivity> activityRef;

    private PackLicenseCheckTask(StickerPackListActivity cls) {
      activityRef = new WeakReference<>(cls);
    }

    static PackLicenseCheckTask getCurrent() {
      return current;
    }

    static PackLicenseCheckTask start(StickerPackListActivity wl) {
      current = new PackLicenseCheckTask(wl);
      return current;
    }

    @Override
    protected HashMap<String, Boolean> doInBackground(Void... voids) {
      StickerPackListActivity context = activityRef.get();
      HashMap<String, Boolean> map = new HashMap<>();
      if (context != null) {
        // stickerPacks is also changed by updateStickerPacks on the UI thread, so it is read here
        // only under its own lock.
        synchronized (context.stickerPacks) {
          for (StickerPack pack : context.stickerPacks) {
            String identifier = pack.identifier;
            map.put(identifier, WhitelistCheck.isWhitelisted(context, identifier));
          }
        }
      }
      return map;
    }

    @Override
    protected void onResult(HashMap<String, Boolean> booleans) {
      StickerPackListActivity messenger = activityRef.get();
      if (messenger != null) {
        boolean changed = false;
        synchronized (messenger.stickerPacks) {
          for (StickerPack pack : messenger.stickerPacks) {
            Boolean whitelisted = booleans.get(pack.identifier);
            if (whitelisted != null && !whitelisted.equals(pack.getLoaded())) {
              pack.setLoaded(whitelisted);
              changed = true;
            }
          }
        }
        if (changed) {
          messenger.packAdapter.notifyDataSetChanged();
        }
      }
    }

  }

  /**
   * Shows the load error with a refresh button that restarts the activity from its original
   * intent.
   */
  private void showLoadError(String message) {
    hideProgress();
    Log.e("StickerPackListActivity", "error fetching sticker packs, " + message);
    TextView errorMessageTV = findViewById(R.id.error_message);
    String errorMessage = getString(R.string.error_message, message);
    errorMessageTV.setText(errorMessage);
    ImageButton refreshButton = findViewById(R.id.refreshButton);
    refreshButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        refreshButton.setVisibility(View.GONE);
        finish();
        startActivity(getIntent());
      }
    });
    refreshButton.setVisibility(View.VISIBLE);
  }

  private void startDatabaseRepair(String packIdentifier) {
    showProgressMessage(getString(R.string.repairing_database));
    // The repair runs on a worker, and its repairDatabase step reloads the list when done.
    ActivityAsyncTask.factory.create(this, false).execute(() -> repairDatabase(packIdentifier));
  }

  /**
   * With fetchAll true, the list is replaced, and an empty result clears it. With fetchAll false,
   * results are merged by identifier: a match is replaced in place, a new identifier is appended.
   * Packs are never removed in merge mode, and an empty result changes nothing.
   */
  private void updateStickerPacks(List<StickerPack> allStickerPacks, boolean fetchAll) {
    if (fetchAll) {
      if (allStickerPacks.size() == 0) {
        emptyView.setVisibility(View.VISIBLE);
        synchronized (stickerPacks) {
          stickerPacks.clear();
        }
      } else {
        emptyView.setVisibility(View.GONE);
        synchronized (stickerPacks) {
          stickerPacks.clear();
          stickerPacks.addAll(allStickerPacks);
        }
      }
    } else {
      if (allStickerPacks.size() > 0) {
        emptyView.setVisibility(View.GONE);
        synchronized (stickerPacks) {
          for (StickerPack pack : allStickerPacks) {
            boolean found = false;
            // A pack already in the list is replaced at its position. set is not a structural
            // change, so the loop over the same list stays valid.
            for (StickerPack fetched : stickerPacks) {
              if (fetched.identifier.equals(pack.identifier)) {
                stickerPacks.set(stickerPacks.indexOf(fetched), pack);
                found = true;
              }
            }
            if (!found) {
              stickerPacks.add(pack);
            }
          }
        }
      }
    }
    // listNotEmpty is set once the list has held packs and is not cleared in this class, so a list
    // emptied later doesn't bring the shake hint back.
    listEmpty = stickerPacks.size() == 0;
    if (listEmpty) {
      maybeStartShake();
    } else {
      addPackLayout.setVisibility(View.GONE);
      listNotEmpty = true;
    }
    // Progress is hidden after every load, including one with an empty result.
    packAdapter.notifyDataSetChanged();
    hideProgress();
  }

  private boolean listEmpty;
  private boolean listNotEmpty;
  /**
   * True from the start of the shake until its fade-out finishes, so maybeStartShake can't start a
   * second one.
   */
  private boolean shakeRunning;
  private boolean shakeScheduled;

  /**
   * Plays the shake animation on the add-pack hint up to 15 times. Each end takes one from the
   * counter, and the animation replays while the counter is above zero and the user has neither
   * started a pack nor had packs listed. Otherwise the hint fades out over 2000 ms, then is hidden
   * and shakeRunning cleared so the hint can start again. For example, the 15th end brings the
   * counter to 0 and starts the fade.
   */
  private void startShakeAnimation() {
    shakeRunning = true;
    AtomicInteger counter = new AtomicInteger(15);
    Animation animation = AnimationUtils.loadAnimation(this, R.anim.shake);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      private void restartShake(Animation animation) {
        addPackLayout.startAnimation(animation);
      }

      private void startFadeOut(Animation animation) {
        addPackLayout.startAnimation(animation);
      }

      @Override
      public void onAnimationEnd(Animation oldAnim) {
        if (counter.decrementAndGet() > 0 &&
                !creatingNewPack && !listNotEmpty) {
          // The restart and the fade are posted to the view instead of being started inside the
          // end callback.
          addPackLayout.post(() -> restartShake(oldAnim));
        } else {
          Animation fadeOut = AnimationUtils.loadAnimation(addPackLayout.getContext(), android.R.anim.fade_out);
          fadeOut.setDuration(2000);
          fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              addPackLayout.post(() -> {
                addPackLayout.setVisibility(View.GONE);
                shakeRunning = false;
              });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });
          addPackLayout.post(() -> startFadeOut(fadeOut));
        }
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    addPackLayout.setVisibility(View.VISIBLE);
    addPackLayout.startAnimation(animation);

  }

  /**
   * Starts the hint only when the list is empty, no shake is running, no pack has ever been listed
   * or started, the update dialog is out of the way and the intro is done. It is called after
   * loads, on resume and when the update dialog closes, so whichever of these comes last starts
   * the hint.
   */
  private void maybeStartShake() {
    shakeScheduled =
            listEmpty && !shakeRunning && !listNotEmpty && !creatingNewPack
            && updateDialogDismissed && introDone;
    if (shakeScheduled) {
      startShakeAnimation();
    }
  }

  /**
   * While the menu is open, the main button shrinks to an icon and shows a close sign; hideFabMenu
   * reverses each step.
   */
  private void showFabMenu() {
    createNewFab.show();
    addFromLinkFab.show();
    addFromQrFab.show();
    addFromQrLabel.setVisibility(View.VISIBLE);
    addFromLinkLabel.setVisibility(View.VISIBLE);
    createNewLabel.setVisibility(View.VISIBLE);
    addPackFab.shrink();
    addPackFab.setIconResource(R.drawable.ic_close);
    fabMenuOpen = true;
  }

  private void hideFabMenu() {
    createNewFab.hide();
    addFromLinkFab.hide();
    addFromQrFab.hide();
    addFromQrLabel.setVisibility(View.GONE);
    addFromLinkLabel.setVisibility(View.GONE);
    createNewLabel.setVisibility(View.GONE);
    addPackFab.setIconResource(android.R.drawable.ic_input_add);
    addPackFab.extend();
    fabMenuOpen = false;
  }

  /**
   * Builds the add-from-link dialog. The field is checked on every change with the same parser the
   * import uses. The positive button starts with no listener and is wired by
   * LinkDialogShowListener once the dialog is shown, so a rejected link keeps it open. Scanning a
   * QR code from here closes this dialog after a successful scan.
   */
  private void showAddFromLinkDialog() {
    final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    View view = View.inflate(this, R.layout.dialog_import_link, null);
    final TextInputLayout layout = view.findViewById(R.id.textInputLayout);
    final TextInputEditText text = view.findViewById(R.id.ti_url);
    final ImageButton pasteFromClipboard = view.findViewById(R.id.ib_paste);
    final ImageButton scanFromQR = view.findViewById(R.id.ib_sacn_qr);
    text.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((StickerTools2.parseUsername(StickerPackListActivity.this, s.toString())) == null) {
          layout.setError(getString(R.string.invalid_link));
        } else {
          layout.setErrorEnabled(false);
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });
    pasteFromClipboard.setOnClickListener(button -> onPasteClicked(clipboard, text, button));
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    dialogBuilder.setTitle(R.string.add_from_link);
    dialogBuilder.setView(view);
    dialogBuilder.setPositiveButton(R.string.add_from_link, null);
    dialogBuilder.setNegativeButton(android.R.string.cancel, null);
    AlertDialog dialog = dialogBuilder.create();
    scanFromQR.setOnClickListener(button -> onScanQrClicked(dialog, button));
    dialog.setOnShowListener(new LinkDialogShowListener(this, dialog, text, layout));
    dialog.show();
  }

  /**
   * Entry point for typed, scanned and opened links: downloads without overwrite and opens the
   * editor on the imported pack.
   */
  final void importPackFromLink(String link) {
    downloadPack(link, this::openPackEditor);
  }

  /**
   * Receives the imported pack on the UI thread once all its downloads have succeeded.
   */
  interface PackConsumer {
    void onPackReady(StickerPack pack);
  }

  /**
   * Passed to the adapter; updateStickerPacks and the license check task change or read it under
   * its lock.
   */
  private ArrayList<StickerPack> stickerPacks;
  private StickerPackAdapter packAdapter;
  private RecyclerView packList;
  private LinearLayoutManager layoutManager;
  private ConstraintLayout addPackLayout;
  private View emptyView;
  private SharedPreferences prefs;
  private FirebaseAnalytics analytics;
  private FirebaseFirestore firestore;
  /**
   * Package-visible so the import listeners can build Storage references from it.
   */
  FirebaseStorage storage;

  /**
   * Request code 100 makes onActivityResult reload this pack if the editor reports changes.
   */
  private void openPackEditor(StickerPack stickerPack) {
    Intent newPackIntent = new Intent(StickerPackListActivity.this, DrareVioActivity.class);
    newPackIntent.putExtra("sticker_pack_identifier", stickerPack.identifier);
    newPackIntent.putExtra("is_editable", false);
    newPackIntent.putExtra("is-recently-imported", true);
    startActivityWithAd(newPackIntent, 100, null);
  }

  private void downloadPack(String url, PackConsumer consumer) {
    downloadPackFromLink(url, consumer, false);
  }

  /**
   * Starts an import. parseUsername reduces the link to the key of a shared link document, and a
   * link it rejects only shows a toast. The progress counter created here starts at 0% and is
   * passed down the whole listener chain. A denied read of the shared link document is reported as
   * an expired link, any other failure by its message.
   */
  final void downloadPackFromLink(String url, PackConsumer consumer, boolean overwrite) {
    String hash = StickerTools2.parseUsername(this, url);
    if (hash != null) {
      showProgress();
      AtomicInteger progress = new AtomicInteger(0);
      showProgressMessage(String.format("%s %s%%", getString(R.string.downloading), progress.get()));
      firestore.collection(FirestoreSharedLink.COLLECTION).document(hash).get()
              .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                  FirebaseFirestoreException.Code code = ((FirebaseFirestoreException) e).getCode();
                  if (code.equals(FirebaseFirestoreException.Code.PERMISSION_DENIED)) {
                    Toast.makeText(StickerPackListActivity.this,
                            R.string.expired_link, Toast.LENGTH_SHORT).show();
                  } else {
                    Toast.makeText(StickerPackListActivity.this,
                            e.getMessage(), Toast.LENGTH_SHORT).show();
                  }
                  hideProgress();
                }
              })
              .addOnSuccessListener(new SharedLinkSuccessListener(this, progress, overwrite, url, consumer));
    } else {
      Toast.makeText(this, R.string.invalid_link, Toast.LENGTH_SHORT).show();
    }
  }

  private void storeDeviceToken(InstallationTokenResult result) {
    final String newToken = result.getToken();
    prefs.edit().putString("firebase-device-token", newToken).apply();
  }

  private void showIntro() {
    app.onAdShown();
    Intent intent = new Intent(this, WhatsNewActivity.class);
    startActivity(intent);
    overridePendingTransition( R.anim.slide_down, R.anim.no_animation );
    introDone = true;
  }

  private WhatsNewConfig remoteConfig;
  /**
   * Observed instance with this activity registered as its observer, removed in onDestroy; its
   * updates refresh the badge.
   */
  private WhatsNewConfig observedConfig;

  private void onAddPackClicked(View view) {
    if (!fabMenuOpen) {
      showFabMenu();
    } else {
      hideFabMenu();
    }
  }

  private void onAddFromLinkClicked(View view) {
    hideFabMenu();
    showAddFromLinkDialog();
  }

  private void onAddFromQrClicked(View view) {
    hideFabMenu();
    // Clears any action left from the link dialog, so a scan started from the menu only imports.
    pendingScanAction = null;
    Intent scanIntent = new Intent(this, LiveBarcodeScanningActivity.class);
    barcodeScannerLauncher.launch(scanIntent);
  }

  /**
   * The banner is rebuilt only when the limited state flips; the menu is rebuilt every time
   * because its titles depend on the tier.
   */
  private void handleSubscriptionChange(Subscription oldValue, Subscription newValue) {
    if (oldValue.isLimited() != newValue.isLimited()) {
      updateBannerAd();
    }
    invalidateOptionsMenu();
  }

  public void onSubscriptionStatusChanged(Subscription oldValue, Subscription newValue) {
    // Posted to the UI thread because the handler touches views and the options menu.
    runOnUiThread(() -> handleSubscriptionChange(oldValue, newValue));
  }

  private void onPasteClicked(ClipboardManager clipboard, TextInputEditText textInputEditText, View view) {
    pasteFromClipboard(clipboard, textInputEditText);
  }

  private void onScanQrClicked(AlertDialog dialog, View view) {
    // Closes the link dialog only after a successful scan, in the launcher callback, and only if
    // it is still showing.
    pendingScanAction = new Runnable() {
      @Override
      public void run() {
        if (dialog.isShowing()) {
          dialog.dismiss();
        }
      }
    };
    Intent scanIntent = new Intent(StickerPackListActivity.this, LiveBarcodeScanningActivity.class);
    barcodeScannerLauncher.launch(scanIntent);
  }

  /**
   * Sets how many preview images a row shows from the measured width of the first visible row:
   * width / image size, at least 1 and at most 8. For example, 500 px at 120 px per image gives 4,
   * and 1200 px gives 10, capped to 8. It runs on every global layout and does nothing until a row
   * has been laid out.
   */
  private void updatePreviewImageCount() {
    final int imageSize = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
    final int firstPosition = layoutManager.findFirstVisibleItemPosition();
    StickerPackViewHolder firstViewHolder = (StickerPackViewHolder) packList.findViewHolderForAdapterPosition(firstPosition);
    if (firstViewHolder != null) {
      int imagesPerRow = Math.max(firstViewHolder.imageListLayout.getMeasuredWidth() / imageSize, 1);
      packAdapter.setPreviewImageCount(Math.min(8, imagesPerRow));
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sticker_pack_list);
    setTitle(R.string.title_activity_sticker_packs_list);
    MobileAds.initialize(this);
    prefs = getSharedPreferences("alpha.sticker.maker", MODE_PRIVATE);
    packList = findViewById(R.id.sticker_pack_list);
    progressView = findViewById(R.id.entry_activity_progress);
    progressMessage = findViewById(R.id.progress_message);
    emptyView = findViewById(R.id.tv_list_empty);
    addPackLayout = findViewById(R.id.cl_add_pack);
    remoteConfig = WhatsNewConfig.getInstance(getApplicationContext());
    observedConfig = WhatsNewConfig.getInstanceObserved(getApplicationContext(), this);
    app = (MyApplication) getApplication();
    app.register(this);
    analytics = FirebaseAnalytics.getInstance(this);
    firestore = FirebaseFirestore.getInstance();
    storage = FirebaseStorage.getInstance();
    // The installation token is saved once fetched; the listener is scoped to this activity.
    FirebaseInstallations.getInstance()
            .getToken(false)
            .addOnSuccessListener(this, this::storeDeviceToken);

    prefs.edit().putString("unic-device-id", DeviceIdProvider.deviceId()).apply();
    try {
      this.appVersionName =  getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    try {
      // A version name of 1.31.2 gives 31. A name without a dot, or no name at all, falls back to
      // 0 through the caught exceptions.
      currentVersionCode = Integer.valueOf(appVersionName.split("\\.")[1]);
    } catch (ClassCastException | NumberFormatException | NullPointerException | PatternSyntaxException |
             ArrayIndexOutOfBoundsException e) {
      currentVersionCode = 0;
    }
    // show update dialog optionally
    final DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which){
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK opens what's new, which also stores this version as seen.
                    showWhatsNew();
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    // do not open update dialog next time until new version on app startup
                    if (appVersionName == null || appVersionName == "") break;
                    prefs.edit().putString("last_version", appVersionName).commit();
                    break;
                }
              }
            };

    // Needs app, which is set above, because it may load ads through it.
    updateBannerAd();

    prefs.getBoolean("show-features-v2", true);
    // the introduction screen is currently disabled
    if (false) {
      new Handler().postDelayed(this::showIntro, 1000);
    } else {
      introDone = true;
    }

    // The update dialog appears whenever the stored version name differs from the installed one,
    // with 1.28 assumed when none is stored. showWhatsNew and the Skip button both store the
    // current name, so the dialog stops appearing.
    String lastVersion = prefs.getString("last_version","1.28");
    if (!lastVersion.equals(appVersionName)) {
      String currentVersion = appVersionName;
      // A missing version name is shown as 1.x in the title.
      if (currentVersion == null || currentVersion == "1.28") currentVersion = "1.x";
      AlertDialog.Builder builder;

      builder = new AlertDialog.Builder(this);
      builder.setTitle(getResources().getString(R.string.app_name) + " (v"+ currentVersion + "). " +
              getResources().getString(R.string.installed_dialog_message))
              .setMessage(R.string.discover_new_in_version)
              .setPositiveButton(android.R.string.ok,
                      dialogClickListener)
              .setNegativeButton(R.string.skip, dialogClickListener).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                  // Dismissal by any button or by back lets the shake hint start if its other
                  // conditions hold.
                  updateDialogDismissed = true;
                  maybeStartShake();
                }
              });
      builder.show();
    } else {
      updateDialogDismissed = true;
    }

    barcodeScannerLauncher
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
              @Override
              public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == RESULT_OK) {
                  // The pending action runs before the import, so the link dialog closes first.
                  if (pendingScanAction != null) {
                    pendingScanAction.run();
                    pendingScanAction = null;
                  }
                  Intent data = result.getData();
                  // The scanner returns its text under barcode-text, and that text goes through
                  // the same parsing as a typed link.
                  importPackFromLink(data.getStringExtra("barcode-text"));
                }
              }
            });

    creatingNewPack = false;
    addPackFab = findViewById(R.id.addPackButton);
    createNewFab = findViewById(R.id.create_new_fab);
    addFromLinkFab = findViewById(R.id.add_from_link_fab);
    addFromQrFab = findViewById(R.id.add_from_qr_fab);
    addFromQrLabel =  findViewById(R.id.add_from_qr_fab_text);
    addFromLinkLabel = findViewById(R.id.add_from_link_fab_text);
    createNewLabel = findViewById(R.id.create_new_fab_text);
    fabMenuOpen = false;
    addPackFab.extend();

    addPackFab.setOnClickListener(this::onAddPackClicked);
    createNewFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideFabMenu();
        // Stops the empty-list hint for the rest of this activity's life.
        StickerPackListActivity.this.creatingNewPack = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
        builder.setTitle(R.string.new_pack);
        // Set up the input
        LinearLayout ll=new LinearLayout(v.getContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setPadding(16, 16, 16, 16);
        final EditText nameInput = new EditText(v.getContext());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        nameInput.setHint(R.string.set_sticker_pack_name);
        ll.addView(nameInput);
        final EditText authorInput = new EditText(v.getContext());
        authorInput.setInputType(InputType.TYPE_CLASS_TEXT);
        authorInput.setHint(R.string.set_sticker_pack_author);
        ll.addView(authorInput);
        final TextView errorText = new TextView(v.getContext());
        errorText.setVisibility(View.GONE);
        errorText.setTextColor(0xFFFF0000);
        ll.addView(errorText);
        builder.setView(ll);
        // Set up the buttons; the positive one is wired on show so invalid input keeps the dialog open
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
          }
        });
        final AlertDialog packDialog = builder.create();
        packDialog.setOnShowListener(new DialogInterface.OnShowListener() {

          @Override
          public void onShow(DialogInterface dialog) {
            Button negativeButton = packDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            negativeButton.setTextColor(getResources().getColor(R.color.colorAccent));
            Button button = packDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button.setTextColor(getResources().getColor(R.color.colorAccent));
            button.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                Boolean createPack = false;
                errorText.setVisibility(View.GONE);
                String stickerPackName = nameInput.getText().toString();
                String stickerPackPublisher = authorInput.getText().toString();
                if(stickerPackName != null && !stickerPackName.isEmpty() && stickerPackPublisher != null && !stickerPackPublisher.isEmpty()) {
                  createPack = true;
                  Intent newPackIntent = new Intent(StickerPackListActivity.this, DrareVioActivity.class);
                  // The name is cut to 128 characters and the publisher to 122, then surrounding
                  // spaces are trimmed; a 130-character name keeps its first 128.
                  newPackIntent.putExtra("sticker_pack_name",
                          stickerPackName.substring(0, Math.min(stickerPackName.length(), 128)).trim());
                  newPackIntent.putExtra("sticker_pack_publisher",
                          stickerPackPublisher.substring(0, Math.min(stickerPackPublisher.length(), 122)).trim());
                  // Request code 100, so a new pack edited in DrareVioActivity is reloaded when it
                  // reports changes.
                  startActivityForResult(newPackIntent, 100);
                  Bundle info = new Bundle();
                  info.putString("tag", "StickerPackListActivity");
                  // Logs how many packs were listed when the new one was started.
                  info.putInt("packQty", stickerPacks.size());
                  analytics.logEvent("newPack", info);
                } else {
                  errorText.setText(R.string.you_must_complete_both_fields);
                  errorText.setVisibility(View.VISIBLE);
                }
                // On missing input the dialog stays open with the error shown.
                if (createPack) {
                  packDialog.dismiss();
                }
              }
            });
          }
        });
        packDialog.show();

      }
    });
    addFromLinkFab.setOnClickListener(this::onAddFromLinkClicked);
    addFromQrFab.setOnClickListener(this::onAddFromQrClicked);
    // The list and adapter must exist before the first fetch starts, because its onResult writes
    // into them.
    stickerPacks = new ArrayList<>();
    packAdapter = new StickerPackAdapter(stickerPacks, this);
    packList.setAdapter(packAdapter);

    layoutManager = new LinearLayoutManager(this);
    layoutManager.setOrientation(RecyclerView.VERTICAL);
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(packList.getContext(),
            layoutManager.getOrientation());
    packList.addItemDecoration(dividerItemDecoration);
    packList.setLayoutManager(layoutManager);

    packList.getViewTreeObserver()
            .addOnGlobalLayoutListener(this::updatePreviewImageCount);

    PackFetchTask.startAll(this)
            .start();

    // A link opened into the activity is imported like a typed one.
    Intent startIntent = getIntent();
    if (startIntent != null) {
      Uri startUri = startIntent.getData();
      if  (startUri != null) {
        importPackFromLink(startUri.toString());
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.pack_list_menu, menu);
    // The badge lives in this item's action view, so updates before the menu is inflated find no
    // view and change nothing.
    notificationsView = menu.findItem(R.id.action_notifications).getActionView();
    notificationsView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWhatsNew();
      }
    });
    updateWhatsNewBadge();
    MenuItem shareItem = menu.findItem(R.id.action_share);
    Subscription subscription = Subscription.getCurrent();
    int titleRes;
    // The share item's title follows the tier: BASIC offers subscriptions, STANDARD offers
    // watermark removal and returns early, and any other tier offers plans.
    switch (subscription.getTier()) {
      case BASIC:
        titleRes = R.string.menu_title_subscriptions;
        break;
      case STANDARD:
        // The separator is removed from the literal before it is passed as the format argument.
        shareItem.setTitle(getString(R.string.remove_watermark, " - FSM".replace(" - ", "")));
        return true;
      default:
        titleRes = R.string.choose_your_plan;
        break;
    }
    shareItem.setTitle(titleRes);
    return true;
  }

  /**
   * Opens the in-app what's-new screen unless remote config switches it off; in that case a web
   * page opens, taken from config when an alternative URL is enabled. Either way the latest
   * version is marked as seen, the badge cleared and the version name stored, so the update dialog
   * stops appearing.
   */
  private void showWhatsNew() {
    Boolean openOffline = remoteConfig.getString("enableOfflineTutorialWhatsNew", "1")
            .equalsIgnoreCase("1");
    if (openOffline) {
      Intent whatNewIntent = new Intent(StickerPackListActivity.this, WhatsNewActivity.class);
      whatNewIntent.putExtra("extraCurrentVersionInt", currentVersionCode);
      // The screen gets the current version and the last one seen, read before the new value is
      // stored below.
      whatNewIntent.putExtra("extraLastVersionInt", prefs.getInt("last_version_int", 0));
      startActivityWithAd(whatNewIntent, 0, null);
    } else {
      String url;
      if (remoteConfig.getString("enableAlternativeUrlWhatsNew", "0")
              .equalsIgnoreCase("1")) {
        url = remoteConfig.getString("alternativeUrlWhatsNew",
                getString(R.string.whats_is_new_url));
      } else {
        url = getString(R.string.whats_is_new_url);
      }
      startActivity(
              new Intent()
                      .setAction(Intent.ACTION_VIEW)
                      .setData(Uri.parse(url))
      );
    }

    // The version marked as seen is the newer of the app's own code and the what's-new config's
    // latest version.
    latestVersionInt = Math.max(currentVersionCode, observedConfig.getMaxVersion());
    prefs
            .edit()
            .putInt("last_version_int", latestVersionInt)
            .commit();
    int changes = 0;
    if (notificationsView != null) {
      TextView txtNotificationCount = notificationsView.findViewById(R.id.txtCount);
      try {
        // The badge count is read before clearing and sent with the analytics event.
        changes = Integer.valueOf(txtNotificationCount.getText().toString());
      } catch (Exception e) {
        // keep zero changes when the badge is not a number
      }
      txtNotificationCount.setVisibility(View.INVISIBLE);
      txtNotificationCount.setText("0");
    }

    if (appVersionName != null && appVersionName != "") {
      prefs
              .edit()
              .putString("last_version", appVersionName)
              .commit();
    }
    Bundle info = new Bundle();
    info.putString("tag", "StickerPackListActivity");
    info.putBoolean("openOffline", openOffline);
    info.putInt("changes", changes);
    analytics.logEvent("onClickWhatIsNew", info);
  }

  /**
   * The latest version is the higher of the app's version code and the highest version the
   * observed config reports.
   */
  private void updateWhatsNewBadge() {
    latestVersionInt = Math.max(currentVersionCode, observedConfig.getMaxVersion());
    showWhatsNewBadge(notificationsView, prefs, latestVersionInt);
  }

  /**
   * The badge shows latest minus last seen, for example 31 - 29 = 2. When nothing has been seen
   * yet (stored 0), it shows 1 instead of the whole version number.
   * MainActivity shows its badge through this too.
   */
  static void showWhatsNewBadge(View notificationsView, SharedPreferences prefs, int latestVersionInt) {
    if (notificationsView != null) {
      TextView txtNotificationCount = notificationsView.findViewById(R.id.txtCount);
      if (prefs.getInt("last_version_int", 0) < latestVersionInt) {
        int changes = latestVersionInt - prefs.getInt("last_version_int", 0);
        if (changes == latestVersionInt) changes = 1;
        txtNotificationCount.setText(String.valueOf(changes));
        txtNotificationCount.setVisibility(View.VISIBLE);
      } else {
        txtNotificationCount.setText("0");
        txtNotificationCount.setVisibility(View.INVISIBLE);
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Each static slot holds the latest task of its kind; a task already cancelled is left alone.
    SuspendTask fetchTask = PackFetchTask.getCurrent();
    if (fetchTask != null && !fetchTask.isCancelled()) {
      fetchTask.cancel(true);
    }
    fetchTask = PackLicenseCheckTask.getCurrent();
    if (fetchTask != null && !fetchTask.isCancelled()) {
      fetchTask.cancel(true);
    }
    observedConfig.deleteObserver(this);
    app.unregister(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_backup:
        // Backup uses request code 101, which onActivityResult also handles.
        startActivityWithAd(new Intent(this, BackupActivity.class), 101, null);
        return true;
      case R.id.action_help:
        startActivity(
                new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.app_tuto)))
        );
        Bundle info = new Bundle();
        info.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "tutorial");
        info.putString(FirebaseAnalytics.Param.ITEM_ID, "AppTuto");
        info.putString("tag", "StickerPackListActivity");
        analytics.logEvent(FirebaseAnalytics.Event.TUTORIAL_BEGIN, info);
        return true;
      case R.id.action_notifications:
        showWhatsNew();
        return true;
      case R.id.action_privacy:
        startActivity(
                new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(getString(R.string.tos_and_privacy_url)))
        );
        Bundle infoPrivacy = new Bundle();
        infoPrivacy.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "privacy-policy");
        infoPrivacy.putString(FirebaseAnalytics.Param.ITEM_ID, "App Mobile");
        infoPrivacy.putString("tag", "StickerPackListActivity");
        analytics.logEvent("open_external_site", infoPrivacy);
        return true;
      case R.id.action_share:
        ShareHelper.INSTANCE.share(this);
        Bundle infoShare = new Bundle();
        infoShare.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "app");
        infoShare.putString(FirebaseAnalytics.Param.ITEM_ID, getPackageName());
        infoShare.putString("tag", "StickerPackListActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SHARE, infoShare);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Starts a new license check on each resume, replacing the previous one in its static slot.
    PackLicenseCheckTask licenseCheckTask = PackLicenseCheckTask.start(this);
    licenseCheckTask.start();
    // A failed interstitial load is retried here, for limited subscriptions only.
    if (Subscription.getCurrent().isLimited() && adLoadFailed) {
      loadInterstitialAd();
    }
    app.onResumed();
    updateWhatsNewBadge();
    maybeStartShake();
  }

  @Override
  public void update(Observable observable, Object o) {
    // Only WhatsNewConfig changes are handled; the badge refresh is posted to the main looper
    // because it touches a view.
    if (observable instanceof WhatsNewConfig) {
      Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          updateWhatsNewBadge();
        }
      });
    }
  }

  /**
   * Shows the banner at smart-banner height for limited subscriptions and hides it otherwise. It
   * then clears the failure flag and, for limited subscriptions, loads a fresh interstitial.
   */
  private void updateBannerAd() {
    bannerAdView = findViewById(R.id.adView);
    if (Subscription.getCurrent().isLimited()) {
      app.loadAds();
      PinkiePie.DianePie();
      bannerAdView.getLayoutParams().height = AdSize.SMART_BANNER.getHeightInPixels(this);
      bannerAdView.setVisibility(View.VISIBLE);
    } else {
      bannerAdView.setVisibility(View.GONE);
    }
    adLoadFailed = false;
    if (Subscription.getCurrent().isLimited()) {
      loadInterstitialAd();
    }
  }

  @Override
  protected void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void hideProgress() {
    // Also hides the message text, so the import listeners only need to call this.
    progressView.setVisibility(View.GONE);
    hideProgressMessage();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    super.onActivityResult(requestCode, resultCode, intent);
    // Only editor (100) and backup (101) results are handled, and only when they report dirty
    // changes. A missing identifier leads to a full reload through PackFetchTask's constructor.
    if ((requestCode == 100 || requestCode == 101) &&
            intent != null && intent.getBooleanExtra("edit-pack-dirty-changes", false)) {
      PackFetchTask.startForPack(this, intent.getStringExtra("edited-pack-identifier"))
              .start();
    }
  }

  @Override
  public void onBillingSetupFinished(BillingResult billingResult) {
  }

  @Override
  public void onPurchaseHistory(List<Purchase> purchases) {
  }

  @Override
  public void onPurchaseCompleted(Purchase purchase) {
  }
}
