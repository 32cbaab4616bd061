/*
 * Drives a screen that creates, restores, exports and uploads a sticker backup file. It does this
 * by starting BackupService with an action code and file paths, then following the task through
 * local SYNC broadcasts. Most button taps pass a notification-permission gate before their action
 * runs. Drive actions first sign in with Credential Manager, then ask for the Drive file scope,
 * and build a DriveServiceHelper from the access token they get. The sync receiver records in
 * stepStates whether each step has ended, and redraws the step rows, percentages and result or
 * error dialogs on the UI thread. Account, picture and token persist in shared preferences, and
 * onStart reads the service's stored outcome when a task ended while the receiver was off.
 */
package alpha.sticker.maker;

import alpha.sticker.maker.services.BackupService;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;

import app.drive.DriveFileInfo;
import app.drive.DriveServiceHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ImageFileUtils;

/**
 * Acts as the click listener for every action button. The clicked view's id also serves as the
 * permission request code, so the same tap can be replayed after the notification prompt.
 */
public class BackupActivity extends BaseActivity implements View.OnClickListener {

    private TextView localDateText;
    private TextView driveDateText;
    private TextView emailText;
    private SimpleDraweeView pictureView;
    private ProgressBar progressBar;
    private ConstraintLayout progressContainer;
    private LinearLayout processingContainer;
    private Button signInButton;
    private Button restoreLocalButton;
    private Button exportButton;
    private Button restoreDriveButton;
    private Button uploadButton;
    private ImageView signOutIcon;

    /**
     * Null when no backup.fsm exists in the local files directory. Set only by refreshLocalBackup,
     * and read by local restore, export and upload, which each need a file on disk.
     */
    private File localBackupFile;
    /**
     * Newest non-trashed Drive entry chosen by updateDriveFileInfos, or null when listing failed
     * or found none. Its id picks the file to download, and it is sent with an upload when
     * present.
     */
    private DriveFileInfo driveBackupFile;
    /**
     * A non-null account id is what updateSignInViews treats as signed in. It is set from the
     * Google ID credential and cleared by clearDriveAccount.
     */
    private String driveAccount;
    private Uri driveAccountPictureUri;
    /**
     * OAuth token for the Drive scope, kept in step with preferences by saveAccessToken. Besides
     * building driveClient, it is passed to BackupService in each Drive intent.
     */
    private String driveAccessToken;
    /**
     * Null until handleDriveAuthorized runs. It gates Drive listing and Drive restore, and
     * uploadBackup starts the sign-in chain when it is null.
     */
    private DriveServiceHelper driveClient;

    private SharedPreferences preferences;

    /**
     * Used only to cancel the service's notifications once their outcome has been shown here.
     */
    private NotificationManagerCompat notificationManager;

    /**
     * True from launching an external restore in onCreate until a result is shown or the activity
     * stops. isServiceRunning counts it as running, so onStart skips its finished-task branch for
     * a task the service may not have begun reporting.
     */
    private boolean pendingOperation = false;
    /**
     * Set when the notification permission was refused. runWithNotificationPermission then runs
     * the next action without asking and clears the flag, so a later tap asks again.
     */
    private boolean notificationPermissionDenied = false;
    /**
     * Maps a step id to false when the service reported that step started, and to true once it
     * finished or failed. handleSyncProgress redraws rows only while the entry is missing or
     * false.
     */
    private final HashMap<Integer, Boolean> stepStates = new HashMap<>();

    /**
     * Step ids match the SYNC_BACKUP_STEP extra the service sends. showSteps, isStepVisible and
     * updateStepProgress map each id to its row views; any other value has no row.
     */
    private static final int STEP_COMPRESSING = 2;
    private static final int STEP_SAVING = 4;
    private static final int STEP_UPLOADING = 6;
    private static final int STEP_DOWNLOADING = 100;
    private static final int STEP_UNCOMPRESSING = 101;
    private static final int STEP_IMPORTING = 102;

    private static final String TAG_RESTORE_SUCCESS_DIALOG = "import_backup_successful_dialog";
    private static final String TAG_EXPORT_BACKUP_DIALOG = "export_backup_successful_dialog";
    /**
     * Registered with LocalBroadcastManager only between onStart and onStop. SYNC_ACTION_TYPE 1 is
     * progress, and each operation then uses three codes for started, finished and failed: 2 to 4
     * packing, 5 to 7 download, 8 to 10 import, 11 to 13 save, 14 to 16 upload. stepStates is
     * written where the broadcast is received, and every view change is posted with runOnUiThread.
     */
    private final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SYNC")) {
                // A missing action type gives -1, which reaches the default branch and is ignored.
                int syncAction = intent.getIntExtra("SYNC_ACTION_TYPE", -1);
                switch (syncAction) {
                    case 1: {
                        // progress of the current step
                        int progress = (int) intent.getDoubleExtra("SYNC_PROGRESS", 0);
                        // A missing step gives -1; updateStepProgress finds no row for -1 and
                        // draws nothing, though rows may still be rebuilt first.
                        int step = intent.getIntExtra("SYNC_BACKUP_STEP", -1);
                        runOnUiThread(() -> handleSyncProgress(step, intent, progress));
                        break;
                    }
                    case 2: {
                        // backup creation started
                        stepStates.put(STEP_COMPRESSING, false);
                        runOnUiThread(this::onCompressStarted);
                        break;
                    }
                    case 3: {
                        // Finish and error events read SYNC_INIT_ACTION, the operation that
                        // started the task. Each default matches that event's own operation: 1 for
                        // packing, 3 for save, 2 for upload. Download and import default to -1,
                        // for which showStepSuccess shows nothing.
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 1);
                        // Both packing outcomes mark the compress step as ended, so a late
                        // progress event for it does not reopen the overlay.
                        stepStates.put(STEP_COMPRESSING, true);
                        runOnUiThread(() -> onPackingStatus(initAction));
                        break;
                    }
                    case 4: {
                        String message = intent.getStringExtra("SYNC_MESSAGE");
                        // The default error codes 1, 4, 7, 11 and 13 each fall in the matching
                        // operation's group in showBackupError, so a missing code still gives that
                        // operation's title.
                        int errorCode = intent.getIntExtra("SYNC_ERROR_CODE", 1);
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 1);
                        stepStates.put(STEP_COMPRESSING, true);
                        runOnUiThread(() -> onPackingError(initAction, errorCode, message));
                        break;
                    }
                    case 5: {
                        // download started
                        stepStates.put(STEP_DOWNLOADING, false);
                        runOnUiThread(this::onDownloadStarted);
                        break;
                    }
                    case 6: {
                        // Unlike the other finish events, this neither hides the overlay nor shows
                        // a result. It only fills the download row to 100%.
                        stepStates.put(STEP_DOWNLOADING, true);
                        runOnUiThread(this::onDownloadDone);
                        break;
                    }
                    case 7: {
                        String message = intent.getStringExtra("SYNC_MESSAGE");
                        int errorCode = intent.getIntExtra("SYNC_ERROR_CODE", 4);
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", -1);
                        stepStates.put(STEP_DOWNLOADING, true);
                        runOnUiThread(() -> onDownloadError(initAction, errorCode, message));
                        break;
                    }
                    case 8: {
                        // import started
                        stepStates.put(STEP_IMPORTING, false);
                        runOnUiThread(this::onImportStarted);
                        break;
                    }
                    case 9: {
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", -1);
                        stepStates.put(STEP_IMPORTING, true);
                        runOnUiThread(() -> onImportStatus(initAction));
                        break;
                    }
                    case 10: {
                        String message = intent.getStringExtra("SYNC_MESSAGE");
                        int errorCode = intent.getIntExtra("SYNC_ERROR_CODE", 7);
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", -1);
                        stepStates.put(STEP_IMPORTING, true);
                        runOnUiThread(() -> onImportError(initAction, errorCode, message));
                        break;
                    }
                    case 11: {
                        // export started
                        stepStates.put(STEP_SAVING, false);
                        runOnUiThread(this::onSaveStarted);
                        break;
                    }
                    case 12: {
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 3);
                        stepStates.put(STEP_SAVING, true);
                        runOnUiThread(() -> onSaveStatus(initAction));
                        break;
                    }
                    case 13: {
                        String message = intent.getStringExtra("SYNC_MESSAGE");
                        int errorCode = intent.getIntExtra("SYNC_ERROR_CODE", 11);
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 3);
                        stepStates.put(STEP_SAVING, true);
                        runOnUiThread(() -> onSaveError(initAction, errorCode, message));
                        break;
                    }
                    case 14: {
                        // upload started
                        stepStates.put(STEP_UPLOADING, false);
                        runOnUiThread(this::onUploadStarted);
                        break;
                    }
                    case 15: {
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 2);
                        stepStates.put(STEP_UPLOADING, true);
                        runOnUiThread(() -> onUploadStatus(initAction));
                        break;
                    }
                    case 16: {
                        String message = intent.getStringExtra("SYNC_MESSAGE");
                        int errorCode = intent.getIntExtra("SYNC_ERROR_CODE", 13);
                        int initAction = intent.getIntExtra("SYNC_INIT_ACTION", 2);
                        stepStates.put(STEP_UPLOADING, true);
                        runOnUiThread(() -> onUploadError(initAction, errorCode, message));
                        break;
                    }
                    default:
                        break;
                }
            }
        }

        // Creation shows both the saving and compressing rows, the same pair that
        // startCreateLocalBackup draws before it launches the service.
        private void onCompressStarted() {
            showSteps(new int[]{STEP_SAVING, STEP_COMPRESSING});
            showProcessing();
        }

        // After packing, the local file is read again, so the date, size and the restore, export
        // and upload buttons reflect the new file.
        private void onPackingStatus(int initAction) {
            showStepSuccess(initAction);
            hideProcessing();
            refreshLocalBackup();
        }

        private void onPackingError(int initAction, int errorCode, String message) {
            showBackupError(initAction, errorCode, message);
            hideProcessing();
        }

        private void onSaveStarted() {
            showSteps(new int[]{STEP_SAVING});
            showProcessing();
        }

        private void onSaveStatus(int initAction) {
            showStepSuccess(initAction);
            hideProcessing();
        }

        private void onSaveError(int initAction, int errorCode, String message) {
            showBackupError(initAction, errorCode, message);
            hideProcessing();
        }

        private void onUploadStarted() {
            showSteps(new int[]{STEP_UPLOADING});
            showProcessing();
        }

        private void onUploadStatus(int initAction) {
            showStepSuccess(initAction);
            hideProcessing();
            // Lists Drive again after an upload, so the Drive date and size line and
            // driveBackupFile reflect the uploaded entry.
            fetchDriveFileInfos();
        }

        private void onUploadError(int initAction, int errorCode, String message) {
            showBackupError(initAction, errorCode, message);
            hideProcessing();
        }

        private void onDownloadStarted() {
            showSteps(new int[]{STEP_DOWNLOADING});
            showProcessing();
        }

        private void onDownloadDone() {
            updateStepProgress(STEP_DOWNLOADING, 100);
        }

        private void onDownloadError(int initAction, int errorCode, String message) {
            showBackupError(initAction, errorCode, message);
            hideProcessing();
        }

        private void onImportStarted() {
            showSteps(new int[]{STEP_UNCOMPRESSING, STEP_IMPORTING});
            showProcessing();
        }

        private void onImportStatus(int initAction) {
            showStepSuccess(initAction);
            hideProcessing();
        }

        private void onImportError(int initAction, int errorCode, String message) {
            showBackupError(initAction, errorCode, message);
            hideProcessing();
        }

        // Progress can arrive while the overlay is hidden or showing other rows. In that case the
        // rows for the task named by SYNC_INIT_ACTION are rebuilt before the percentage is
        // written. Example: a restore with init action 4 that reports step 102 shows the
        // uncompressing and importing rows, sets uncompressing to 100%, then writes the reported
        // value into importing.
        private void handleSyncProgress(int step, Intent intent, int progress) {
            if (!isProgressContainerVisible() || !isStepVisible(step)) {
                int[] stepsToShow;
                int[] stepsToUpdate = null;
                // stateStep is the stepStates key whose missing or false value means the task is
                // still running. Init action 3 keeps this STEP_SAVING default.
                int stateStep = STEP_SAVING;
                int initAction = intent.getIntExtra("SYNC_INIT_ACTION", -1);
                switch (initAction) {
                    case 1: {
                        stepsToShow = new int[]{STEP_SAVING, STEP_COMPRESSING};
                        if (step == STEP_COMPRESSING)
                            stepsToUpdate = new int[]{STEP_SAVING, STEP_DOWNLOADING};
                        stateStep = STEP_COMPRESSING;
                        break;
                    }
                    case 2: {
                        stepsToShow = new int[]{STEP_UPLOADING};
                        stateStep = STEP_UPLOADING;
                        break;
                    }
                    case 3: {
                        stepsToShow = new int[]{STEP_SAVING};
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        // Restore actions 4 to 6 have two phases. The download row is shown while
                        // the step is STEP_DOWNLOADING, otherwise the unpack rows. A report for
                        // importing fills uncompressing to 100%.
                        if (step == STEP_DOWNLOADING) {
                            stepsToShow = new int[]{STEP_DOWNLOADING};
                            stateStep = STEP_DOWNLOADING;
                        } else {
                            stepsToShow = new int[]{STEP_UNCOMPRESSING, STEP_IMPORTING};
                            stateStep = STEP_IMPORTING;
                            if (step == STEP_IMPORTING)
                                stepsToUpdate = new int[]{STEP_UNCOMPRESSING};
                        }
                        break;
                    }
                    default: {
                        // An unknown init action shows only the reported step's row and keys the
                        // finished check on that same step.
                        stepsToShow = new int[]{step};
                        stateStep = step;
                        break;
                    }
                }
                // Skipped once the step is marked as ended, so a progress event arriving after the
                // result does not bring the hidden overlay back.
                if (!Boolean.TRUE.equals(stepStates.getOrDefault(stateStep, false))) {
                    // the step is still running: show its views again
                    showSteps(stepsToShow);
                    if (stepsToUpdate != null) {
                        for (int stepToUpdate : stepsToUpdate)
                            updateStepProgress(stepToUpdate, 100);
                    }
                    showProcessing();
                }
            }
            // Written whether or not rows were rebuilt. For a step whose row is hidden, this only
            // changes text that is not visible.
            updateStepProgress(step, progress);
        }
    };

    /**
     * Set by pongReceiver during isServiceRunning's synchronous ping and read right afterwards. It
     * reflects only a reply delivered while that ping was being handled.
     */
    private boolean pongReceived = false;
    private final BroadcastReceiver pongReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("BackupService.PONG"))
                pongReceived = true;
        }
    };

    /**
     * Two launchers for the same kind of consent intent. Which one runs decides whether a granted
     * consent continues with an upload or only with a Drive listing.
     */
    private ActivityResultLauncher<IntentSenderRequest> driveAuthLauncher;
    private ActivityResultLauncher<IntentSenderRequest> uploadAuthLauncher;
    /**
     * Each launcher is bound to its handler in onCreate, and launching one later delivers the
     * picker's result to that handler.
     */
    private ActivityResultLauncher<Intent> externalFileLauncher;
    private ActivityResultLauncher<Intent> exportLauncher;

    /**
     * A picked document's Uri goes to restoreFromExternalIntent. A cancelled pick, or one with no
     * data, only shows the restore error toast. Both paths hide the spinner shown by
     * pickExternalBackup.
     */
    private void restoreFromExternalIntentResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            restoreFromExternalIntent(data);
            hideProgress();
        } else {
            Toast.makeText(this, R.string.restore_backup_error, Toast.LENGTH_LONG).show();
            hideProgress();
        }
    }

    /**
     * RESULT_OK with data carries the Uri of the document the user created. Anything else shows
     * the export error toast and starts no task.
     */
    private void handleExportPickResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Intent data = result.getData();
            handleExportResult(data);
            hideProgress();
        } else {
            Toast.makeText(this, R.string.export_backup_error, Toast.LENGTH_LONG).show();
            hideProgress();
        }
    }

    /**
     * Completes the consent screen that handleAuthorizationResult launched for a listing. A
     * cancel, or a result that cannot be read, clears the stored account, which hides the account
     * and Drive rows.
     */
    private void handleSignInResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            try {
                AuthorizationResult authResult = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.getData());
                String accessToken = authResult.getAccessToken();
                saveAccessToken(accessToken);
                handleDriveAuthorized(false);
            } catch (ApiException ex) {
                clearDriveAccount();
                hideProgress();
            }
        } else {
            clearDriveAccount();
            hideProgress();
        }
    }

    /**
     * Same flow as handleSignInResult, but for consent requested by an upload. Success resumes
     * through handleDriveAuthorized(true), and failure also shows the upload error toast.
     */
    private void handleUploadAuthResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            try {
                AuthorizationResult authResult = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(result.getData());
                String accessToken = authResult.getAccessToken();
                saveAccessToken(accessToken);
                handleDriveAuthorized(true);
            } catch (ApiException ex) {
                Toast.makeText(this, R.string.upload_backup_error, Toast.LENGTH_LONG).show();
                clearDriveAccount();
                hideProgress();
            }
        } else {
            Toast.makeText(this, R.string.upload_backup_error, Toast.LENGTH_LONG).show();
            clearDriveAccount();
            hideProgress();
        }
    }

    /**
     * Registers every result launcher here, since registerForActivityResult must be called before
     * the activity is started. It then restores the saved account state and, on a first launch
     * only, starts any restore passed in by another screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // read the signed in account and its access token
        preferences = getSharedPreferences("alpha.sticker.maker", MODE_PRIVATE);
        driveAccount = preferences.getString("pref-drive-account", null);
        String driveAccountPictureUriString = preferences.getString("pref-drive-account-picture-uri", null);
        // A stored null means no picture, so Uri.parse is skipped for it.
        driveAccountPictureUri = driveAccountPictureUriString == null ? null : Uri.parse(driveAccountPictureUriString);
        driveAccessToken = preferences.getString("pref-drive-access-token", null);

        notificationManager = NotificationManagerCompat.from(this);

        // update views
        Button createButton = findViewById(R.id.b_create_backup);
        restoreLocalButton = findViewById(R.id.b_restore_local_backup);
        restoreDriveButton = findViewById(R.id.b_restore_drive_backup);
        uploadButton = findViewById(R.id.b_upload_backup);
        exportButton = findViewById(R.id.b_export_backup);
        Button restoreLocalExternalButton = findViewById(R.id.b_restore_external_backup);
        emailText = findViewById(R.id.tv_email);
        pictureView = findViewById(R.id.iv_picture);
        progressBar = findViewById(R.id.progressBar3);
        localDateText = findViewById(R.id.tv_local_date_size);
        driveDateText = findViewById(R.id.tv_drive_date_size);
        progressContainer = findViewById(R.id.progressContainer);
        processingContainer = findViewById(R.id.ll_processing_container);
        signInButton = findViewById(R.id.b_sign_in);
        signOutIcon = findViewById(R.id.iv_sign_out);

        createButton.setOnClickListener(this);
        restoreLocalButton.setOnClickListener(this);
        restoreDriveButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        restoreLocalExternalButton.setOnClickListener(this);
        signOutIcon.setOnClickListener(this);
        signInButton.setOnClickListener(this);

        driveAuthLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::handleSignInResult);
        uploadAuthLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::handleUploadAuthResult);

        externalFileLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::restoreFromExternalIntentResult
        );

        exportLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handleExportPickResult
        );

        ScrollView scrollView = findViewById(R.id.scrollView);
        // The toolbar takes the top and side insets, and the scroll view takes the side and bottom
        // ones. Returning CONSUMED stops child views from applying them again.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            view.setPaddingRelative(insets.left, insets.top, insets.right, 0);
            scrollView.setPaddingRelative(insets.left, 0, insets.right, insets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        Bundle extras = getIntent().getExtras();
        // Runs only on a fresh launch. After recreation savedInstanceState is non-null, so the
        // same external restore is not started twice.
        if (savedInstanceState == null && extras != null) {
            Intent externalIntent = null;
            // The typed getParcelable exists from API 33; older releases use the deprecated untyped one.
            if (Build.VERSION.SDK_INT >= 33)
                externalIntent = extras.getParcelable("arg-restore-external-backup-intent", Intent.class);
            else {
                externalIntent = extras.getParcelable("arg-restore-external-backup-intent");
            }
            if (externalIntent != null) {
                // If a task answers the ping, the restore is refused with a message rather than
                // queued behind it.
                if (!isServiceRunning()) {
                    // Set before launching, so isServiceRunning and onStart treat this task as
                    // running before the service reports anything.
                    pendingOperation = true;
                    restoreFromExternalIntent(externalIntent);
                } else
                    MessageDialogFragment.newInstance(R.string.restore_backup, getString(R.string.another_task_running)).show(getSupportFragmentManager(), "service-already-running");
            }
        }
    }

    /**
     * requestCode is the id of the button that asked, so clicking it again re-enters onClick.
     * After a refusal notificationPermissionDenied is true, and the replayed click runs its action
     * without prompting again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        View btn = findViewById(requestCode);
        if (!hasNotificationPermission()) {
            notificationPermissionDenied = true;
            Toast.makeText(this, R.string.notification_permissions_not_granted, Toast.LENGTH_SHORT).show();
        }
        btn.performClick();
    }

    /**
     * Reloads the local file info, then rebuilds Drive access. A stored token goes straight to
     * Drive authorization; without one, a silent sign-in is tried that is limited to already
     * authorized accounts and auto-selects one.
     */
    @Override
    protected void onStart() {
        super.onStart();

        refreshLocalBackup();
        if (driveAccessToken != null) {
            updateSignInViews();
            requestDriveAuthorization(false);
        } else
            requestAuthorization(false, false);
        // A task ended while the activity was stopped and the sync receiver was off, so its last
        // outcome is read from BackupService.BackupPrefs. A lastResult of 0 means success and 1 means
        // error; any other value only hides the overlay.
        if (isProgressContainerVisible() && !isServiceRunning()) {
            // we finished something, update the statuses
            BackupService.BackupPrefs backupServiceStatus = BackupService.BackupPrefs;
            int lastAction = backupServiceStatus.getLastAction(this);
            int lastResult = backupServiceStatus.getLastResult(this);
            if (lastResult == 0) {
                showStepSuccess(lastAction);
            } else if (lastResult == 1) {
                int errorCode = backupServiceStatus.getLastErrorCode(this);
                String message = backupServiceStatus.getLastErrorMessage(this);
                showBackupError(lastAction, errorCode, message);
            }
            hideProcessing();
        }
        // Paired with unregisterReceiver in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("android.intent.action.SYNC"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);
        // Cleared on stop, so a later isServiceRunning depends only on the service's ping reply.
        pendingOperation = false;
    }

    @Override
    protected void hideProgress() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_sign_in: {
                // showFullList true uses the Sign in with Google option, which offers all accounts
                // instead of only those already authorized.
                requestAuthorization(true, false);
                break;
            }
            case R.id.b_create_backup: {
                runWithNotificationPermission(v.getId(), this::createBackup);
                break;
            }
            case R.id.b_restore_local_backup: {
                runWithNotificationPermission(v.getId(), this::restoreLocalBackup);
                break;
            }
            case R.id.b_restore_drive_backup: {
                runWithNotificationPermission(v.getId(), this::restoreFromDrive);
                break;
            }
            case R.id.b_upload_backup: {
                runWithNotificationPermission(v.getId(), this::uploadBackup);
                break;
            }
            case R.id.b_export_backup: {
                runWithNotificationPermission(v.getId(), this::launchExportPicker);
                break;
            }
            case R.id.b_restore_external_backup: {
                runWithNotificationPermission(v.getId(), this::pickExternalBackup);
                break;
            }
            case R.id.iv_sign_out: {
                signOut();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Below API 33 no runtime permission is needed for notifications, so the result is true.
     */
    private boolean hasNotificationPermission() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= 33) {
            granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }

    /**
     * When the permission is missing and was not refused, this asks for POST_NOTIFICATIONS and
     * returns without running; onRequestPermissionsResult replays the click afterwards. In every
     * other case the action runs and the refusal flag is cleared.
     */
    private void runWithNotificationPermission(int actionId, Runnable action) {
        if (!hasNotificationPermission() && !notificationPermissionDenied) {
            if (Build.VERSION.SDK_INT >= 33) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, actionId);
            }
            return;
        }

        action.run();
        notificationPermissionDenied = false;
    }

    /**
     * Asks only for the drive.file scope, which limits access to files this app created or opened.
     * The client answers either with a token at once or with a PendingIntent for a consent screen.
     */
    private void requestDriveAuthorization(boolean upload) {
        AuthorizationRequest authorizationRequest = AuthorizationRequest.builder()
                .setRequestedScopes(Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.file")))
                .build();
        Identity.getAuthorizationClient(this)
                .authorize(authorizationRequest)
                .addOnSuccessListener(authorizationResult -> handleAuthorizationResult(upload, authorizationResult))
                .addOnFailureListener(e -> handleAuthorizationFailure(upload, e));
    }

    /**
     * With a resolution, the consent screen is launched, and its result arrives in
     * driveAuthLauncher or uploadAuthLauncher depending on the flag. Without one, the token can be
     * used at once.
     */
    private void handleAuthorizationResult(boolean upload, AuthorizationResult authorizationResult) {
        if (authorizationResult.hasResolution()) {
            PendingIntent pendingIntent = authorizationResult.getPendingIntent();
            showProgress();
            if (pendingIntent != null) {
                IntentSenderRequest request = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                if (upload)
                    uploadAuthLauncher.launch(request);
                else
                    driveAuthLauncher.launch(request);
            }
        } else {
            String accessToken = authorizationResult.getAccessToken();
            saveAccessToken(accessToken);
            handleDriveAuthorized(upload);
        }
    }

    /**
     * Forgets the account and token; the user can sign in again with the sign-in button. A
     * pending upload reports an error.
     */
    private void handleAuthorizationFailure(boolean upload, Exception e) {
        Log.e("BackupActivity", "Failed to authorize", e);
        clearDriveAccount();
        if (upload)
            Toast.makeText(this, R.string.upload_backup_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing without a token. A new DriveServiceHelper is built on every authorization and replaces
     * the older one.
     */
    private void handleDriveAuthorized(boolean upload) {
        if (driveAccessToken != null) {
            GoogleCredential credential = new GoogleCredential().setAccessToken(driveAccessToken);
            driveClient = new DriveServiceHelper(DriveServiceHelper.createDrive(credential, "FreeStickerMaker"));
            if (upload)
                uploadBackup();
            else
                fetchDriveFileInfos();
            Log.d("BackupActivity", "handleAuthorizationResult: " + driveClient);
        }
    }

    /**
     * Shows the overlay without its step list while the pack count is read off the main thread.
     * createBackupIfPossible then posts either the no-packs dialog or the real start.
     */
    private void createBackup() {
        setProcessingVisible(false);
        ActivityAsyncTask.factory.create(this, false).execute(this::createBackupIfPossible);
    }

    /**
     * Lets the user create the destination document, with backup.fsm as the suggested name. The
     * returned Uri is handled by handleExportPickResult.
     */
    private void launchExportPicker() {
        Intent pickDocIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        pickDocIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickDocIntent.setType("application/octet-stream");
        pickDocIntent.putExtra(Intent.EXTRA_TITLE, "backup.fsm");
        pickDocIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Environment.DIRECTORY_DOCUMENTS);

        exportLauncher.launch(pickDocIntent);
    }

    /**
     * Uses the creation time on API 26 and above, where java.nio.file exists. On older releases,
     * or when reading the attributes throws, it uses the modified time. Both are milliseconds
     * since the epoch, as DateFormat.format expects.
     */
    private long getFileTimestamp(File file) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                return getFileCreationTime(file);
            else
                return file.lastModified();
        } catch (Exception e) {
            e.printStackTrace();
            return file.lastModified();
        }
    }

    private long getFileCreationTime(File file) throws IOException {
        BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        return attr.creationTime().toMillis();
    }

    /**
     * Prefers created time over modified time. Throws NullPointerException when a Drive entry has
     * neither, and updateDriveFileInfos does not catch it.
     */
    private long getBackupTimestamp(DriveFileInfo driveBackup) {
        long timestamp;
        if (driveBackup.getCreatedTime() != null)
            timestamp = driveBackup.getCreatedTime().getValue();
        else if (driveBackup.getModifiedTime() != null)
            timestamp = driveBackup.getModifiedTime().getValue();
        else
            throw new NullPointerException("no creation nor modification date");
        return timestamp;
    }

    /**
     * Sets the field and the stored preference together. apply writes asynchronously, so the field
     * is the value to read right away.
     */
    private void saveAccessToken(String accessToken) {
        driveAccessToken = accessToken;
        preferences.edit()
                .putString("pref-drive-access-token", accessToken)
                .apply();
    }

    /**
     * A null picture Uri is stored as null, which onCreate reads back as no picture.
     */
    private void saveAccount(String id, Uri profilePictureUri) {
        driveAccount = id;
        driveAccountPictureUri = profilePictureUri;
        String profileUriString = profilePictureUri == null ? null : profilePictureUri.toString();
        preferences.edit()
                .putString("pref-drive-account", id)
                .putString("pref-drive-account-picture-uri", profileUriString)
                .apply();
    }

    /**
     * First stage of Drive access: it gets a Google ID credential for the account, and
     * handleCredential then asks for the Drive scope with the same upload flag. The callbacks run
     * on a new single-thread executor, so each one posts to the UI thread before touching views.
     */
    private void requestAuthorization(boolean showFullList, boolean upload) {
        CredentialOption option;
        if (showFullList)
            option = new GetSignInWithGoogleOption.Builder(getString(R.string.oauth_web_client_id)).build();
        else {
            option = new GetGoogleIdOption.Builder()
                    .setFilterByAuthorizedAccounts(true)
                    .setServerClientId(getString(R.string.oauth_web_client_id))
                    .setAutoSelectEnabled(true)
                    .build();
        }
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(option)
                .build();
        CredentialManager credentialManager = CredentialManager.create(this);
        credentialManager.getCredentialAsync(this, request, new CancellationSignal(), Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            // Any failure redraws the account row and clears the Drive info.
            // NoCredentialException, raised when no matching credential is available, returns
            // without a toast, so a silent attempt with no authorized account stays quiet.
            private void showError(GetCredentialException e) {
                updateSignInViews();
                updateDriveFileInfos(null);
                if (e instanceof NoCredentialException)
                    return;

                Toast.makeText(BackupActivity.this,
                        String.format(BackupActivity.this.getString(R.string.error_message), e.getMessage()), Toast.LENGTH_SHORT).show();
            }

            private void onCredentialReceived(GetCredentialResponse response) {
                handleCredential(response, upload);
            }

            @Override
            public void onError(@NonNull GetCredentialException e) {
                Log.e("BackupActivity", "Failed to authorize", e);
                runOnUiThread(() -> showError(e));
            }

            @Override
            public void onResult(GetCredentialResponse response) {
                runOnUiThread(() -> onCredentialReceived(response));
            }
        });
    }

    /**
     * Accepts only a Google ID token credential. Its id becomes the shown account, and Drive
     * authorization follows. Any other credential type only logs and toasts, and the stored state
     * is left as it was.
     */
    private void handleCredential(GetCredentialResponse response, boolean upload) {
        Credential credential = response.getCredential();
        if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.getData());
                saveAccount(googleIdTokenCredential.getId(), googleIdTokenCredential.getProfilePictureUri());
                updateSignInViews();
                requestDriveAuthorization(upload);
            } else {
                Log.e("BackupActivity", "Unexpected type of credential");
                Toast.makeText(this, String.format(getString(R.string.error_message), "Unexpected type of credential"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("BackupActivity", "Unexpected type of credential");
            Toast.makeText(this, String.format(getString(R.string.error_message), "Unexpected type of credential"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the Credential Manager state so the next silent sign-in does not auto-select this
     * account. The stored account and token are removed only when that succeeds; on failure they
     * stay and only the spinner is hidden.
     */
    private void signOut() {
        showProgress();
        CredentialManager credentialManager = CredentialManager.create(this);
        credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), new CancellationSignal(), Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback<Void, ClearCredentialException>() {
                    private void handleSuccess() {
                        clearDriveAccount();
                        hideProgress();
                    }

                    private void showError(ClearCredentialException e) {
                        Toast.makeText(BackupActivity.this,
                                String.format(BackupActivity.this.getString(R.string.error_message), e.getMessage()), Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }

                    @Override
                    public void onError(@NonNull ClearCredentialException e) {
                        e.printStackTrace();
                        runOnUiThread(() -> showError(e));
                    }

                    @Override
                    public void onResult(Void value) {
                        runOnUiThread(this::handleSuccess);
                    }
                });
    }

    /**
     * Lists Drive files named backup.fsm with the zip MIME type and passes them to
     * updateDriveFileInfos. A failure passes null, which shows unknown instead of never and hides
     * both the Drive restore and upload buttons.
     */
    private void fetchDriveFileInfos() {
        if (driveClient == null)
            return;

        showProgress();
        driveClient.listFiles("backup.fsm", DriveServiceHelper.zipMimeType)
                .addOnSuccessListener(new OnSuccessListener<List<DriveFileInfo>>() {
                    @Override
                    public void onSuccess(List<DriveFileInfo> driveBackups) {
                        updateDriveFileInfos(driveBackups);
                        hideProgress();
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        updateDriveFileInfos(null);
                        hideProgress();
                        Log.d("BackupActivity", "onFailure: " + e.getMessage());
                    }
                });
    }

    /**
     * Resets account, picture and token in memory and in preferences, then redraws the account row
     * and the Drive info.
     */
    private void clearDriveAccount() {
        driveAccount = null;
        driveAccountPictureUri = null;
        driveAccessToken = null;
        preferences.edit()
                .remove("pref-drive-account")
                .remove("pref-drive-account-picture-uri")
                .remove("pref-drive-access-token")
                .apply();
        updateSignInViews();
        updateDriveFileInfos(null);
    }

    /**
     * Shows picture, email and the sign-out icon while an account id is known; otherwise only the
     * sign-in button.
     */
    private void updateSignInViews() {
        if (driveAccount != null) {
            pictureView.setImageURI(driveAccountPictureUri);
            emailText.setText(driveAccount);
            pictureView.setVisibility(View.VISIBLE);
            emailText.setVisibility(View.VISIBLE);
            signOutIcon.setVisibility(View.VISIBLE);
            signInButton.setVisibility(View.GONE);
        } else {
            pictureView.setVisibility(View.GONE);
            emailText.setVisibility(View.GONE);
            signOutIcon.setVisibility(View.GONE);
            signInButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the single fixed local backup path under the app files directory. It creates the
     * directory if needed, so every caller gets the same path with an existing parent.
     */
    private File getLocalBackupFile() {
        String savedFilesDir = ImageFileUtils.getFilesDirectoryPath(this, null);
        File backupDirectory = new File(savedFilesDir, "FreeStickerMaker");
        if (!backupDirectory.exists())
            backupDirectory.mkdirs();
        return new File(backupDirectory.toString(),
                "backup.fsm");
    }

    /**
     * Checks only that the file exists. A missing file sets localBackupFile to null, which hides
     * local restore, export and upload.
     */
    private void refreshLocalBackup() {
        File backupFile = getLocalBackupFile();
        if (backupFile.exists()) {
            Log.d("path", backupFile.toString());
            localBackupFile = backupFile;
        } else {
            localBackupFile = null;
        }
        updateLocalBackupViews();
    }

    /**
     * Chooses the newest entry that is not trashed, using created time and falling back to
     * modified time. Example: A created at 1000 and B created at 2000 gives B; if B is trashed, it
     * gives A. Only a strictly greater timestamp replaces the current pick, so on a tie the entry
     * earlier in the list stays.
     */
    private void updateDriveFileInfos(List<DriveFileInfo> files) {
        if (files == null) {
            driveBackupFile = null;
            driveDateText.setText(R.string.unknown);
            restoreDriveButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            return;
        }

        DriveFileInfo backupFile = null;
        for (DriveFileInfo backup : files) {
            // A null trashed flag counts as not trashed.
            if (backup.getTrashed() != null && backup.getTrashed())
                continue;
            if (backupFile != null) {
                long timestamp = getBackupTimestamp(backup);
                long lastTimestamp = getBackupTimestamp(backupFile);
                if (timestamp > lastTimestamp)
                    backupFile = backup;
            } else
                backupFile = backup;
        }

        driveBackupFile = backupFile;
        // An empty or fully trashed list shows never and hides Drive restore. Upload visibility
        // then depends only on the local file.
        if (backupFile == null) {
            driveDateText.setText(R.string.never);
            restoreDriveButton.setVisibility(View.GONE);
        } else {
            driveDateText.setText(String.format("%s (%s)",
                    DateFormat.format("d MMM yyyy, hh:mm a", getBackupTimestamp(backupFile)),
                    Formatter.formatShortFileSize(BackupActivity.this, driveBackupFile.getSize())));
            restoreDriveButton.setVisibility(View.VISIBLE);
        }
        // Upload needs a local file. Only fetchDriveFileInfos passes a non-null list, and it needs
        // driveClient, so a client exists here.
        if (localBackupFile == null)
            uploadButton.setVisibility(View.GONE);
        else
            uploadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Without a local file, nothing can be restored, exported or uploaded, so all three buttons
     * are hidden.
     */
    private void updateLocalBackupViews() {
        if (localBackupFile == null) {
            localDateText.setText(R.string.never);
            restoreLocalButton.setVisibility(View.GONE);
            uploadButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
        } else {
            localDateText.setText(String.format("%s (%s)",
                    DateFormat.format("d MMM yyyy, hh:mm a", getFileTimestamp(localBackupFile)),
                    Formatter.formatShortFileSize(BackupActivity.this, localBackupFile.length())));
            restoreLocalButton.setVisibility(View.VISIBLE);
            // Upload also needs a Drive client; updateDriveFileInfos shows the button again once the
            // list is fetched.
            if (driveClient != null)
                uploadButton.setVisibility(View.VISIBLE);
            else
                uploadButton.setVisibility(View.GONE);
            exportButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes removeFile false, so backup.fsm is kept after import. Drive and external restores
     * pass true for their cache copies.
     */
    private void restoreLocalBackup() {
        restoreBackup(localBackupFile, false);
    }

    /**
     * Action 5 carries the token, the Drive file id and a cache path, and asks for the copy to be
     * removed after decompressing. From API 26 an app cannot freely start a plain background
     * service, so startForegroundService is used there, and the same split appears in every launch
     * method below.
     */
    private void launchDriveRestore(String accessToken, String fileId, String localFileName) {
        Intent intent = new Intent(BackupActivity.this, BackupService.class);
        intent.putExtra("ARG_BACKUP_SERVICE_ACTION", 5);
        intent.putExtra("ARG_DRIVE_ACCESS_TOKEN", accessToken);
        intent.putExtra("ARG_DRIVE_FILE_ID", fileId);
        intent.putExtra("ARG_LOCAL_FILE_PATH", localFileName);
        intent.putExtra("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Action 4 restores from a file already on disk, and the caller chooses whether it is deleted
     * after decompressing.
     */
    private void launchLocalRestore(String fileName, boolean removeFile) {
        Intent intent = new Intent(BackupActivity.this, BackupService.class);
        intent.putExtra("ARG_BACKUP_SERVICE_ACTION", 4);
        intent.putExtra("ARG_LOCAL_FILE_PATH", fileName);
        intent.putExtra("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS", removeFile);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Deletes any earlier cache copy before anything else. Without a token or a chosen Drive
     * entry, nothing is launched, though the old copy is already gone.
     */
    private void restoreFromDrive() {
        if (driveClient == null)
            return;

        File externalDirectory = new File(ImageFileUtils.getCacheDirectoryPath(BackupActivity.this), "FreeStickerMaker");
        if (!externalDirectory.exists())
            externalDirectory.mkdirs();
        File backupFile = new File(externalDirectory, "backup.fsm");
        if (backupFile.exists())
            backupFile.delete();

        if (driveAccessToken != null && driveBackupFile != null) {
            showSteps(new int[]{STEP_DOWNLOADING});
            showProcessing();
            launchDriveRestore(driveAccessToken, driveBackupFile.getId(), backupFile.getAbsolutePath());
        }
    }

    /**
     * Without a client, this starts the silent sign-in with upload true, and that chain ends in
     * handleDriveAuthorized(true) calling back here. When no Drive entry is known, null is sent as
     * the Drive file id.
     */
    private void uploadBackup() {
        if (driveClient == null) {
            requestAuthorization(false, true);
            return;
        }
        if (driveAccessToken == null || localBackupFile == null)
            return;
        showSteps(new int[]{STEP_UPLOADING});
        showProcessing();
        String driveFileId = driveBackupFile == null ? null : driveBackupFile.getId();
        launchDriveUpload(driveAccessToken, driveFileId, localBackupFile.getAbsolutePath());
    }

    /**
     * Action 2 carries the token, the local file path and the Drive file id, which may be null.
     */
    private void launchDriveUpload(String accessToken, String driveFileId, String localFileName) {
        Intent intent = new Intent(BackupActivity.this, BackupService.class);
        intent.putExtra("ARG_BACKUP_SERVICE_ACTION", 2);
        intent.putExtra("ARG_DRIVE_ACCESS_TOKEN", accessToken);
        intent.putExtra("ARG_LOCAL_FILE_PATH", localFileName);
        intent.putExtra("ARG_DRIVE_FILE_ID", driveFileId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Action 1 carries only the destination path. The rows for it are drawn by
     * startCreateLocalBackup before this call.
     */
    private void launchBackup(String fileName) {
        Intent intent = new Intent(BackupActivity.this, BackupService.class);
        intent.putExtra("ARG_BACKUP_SERVICE_ACTION", 1);
        intent.putExtra("ARG_LOCAL_FILE_PATH", fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Action 3 carries the chosen document Uri together with the path of the current local backup.
     */
    private void launchExternalExport(Uri uri, String fileName) {
        Intent intent = new Intent(BackupActivity.this, BackupService.class);
        intent.putExtra("ARG_BACKUP_SERVICE_ACTION", 3);
        intent.putExtra("ARG_EXTERNAL_BACKUP_FILE_URI", uri);
        intent.putExtra("ARG_LOCAL_FILE_PATH", fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    /**
     * Action 6 carries the picked Uri and a cache path, and asks for that cache copy to be removed
     * after decompressing.
     */
    private void launchExternalRestore(Uri uri, String fileName) {
        Intent restoreIntent = new Intent(BackupActivity.this, BackupService.class);
        restoreIntent.putExtra("ARG_BACKUP_SERVICE_ACTION", 6);
        restoreIntent.putExtra("ARG_EXTERNAL_BACKUP_FILE_URI", uri);
        restoreIntent.putExtra("ARG_LOCAL_FILE_PATH", fileName);
        restoreIntent.putExtra("ARG_REMOVE_BACKUP_AFTER_DECOMPRESS", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(restoreIntent);
        else
            startService(restoreIntent);
    }

    /**
     * Clears pendingOperation before the finishing check, so a closing activity also stops
     * reporting the task as running. actionType is the init action or the stored last action,
     * using the same codes sent as ARG_BACKUP_SERVICE_ACTION.
     */
    private void showStepSuccess(int actionType) {
        pendingOperation = false;
        if (isFinishing())
            return;

        // Cancels the success notification for this action; the id comes from
        // BackupService.BackupPrefs.
        notificationManager.cancel(BackupService.BackupPrefs.encodeNotificationId(actionType, true));
        switch (actionType) {
            case 1: {
                // backup created
                UploadSuccessDialog uploadSuccessDialog = new UploadSuccessDialog();
                uploadSuccessDialog.show(getSupportFragmentManager(), "continue_upload_drive");
                break;
            }
            case 2: {
                // backup uploaded
                Toast.makeText(this, R.string.upload_backup_successful, Toast.LENGTH_LONG).show();
                break;
            }
            case 3: {
                // backup exported
                MessageDialogFragment.newInstance(R.string.export_backup, getString(R.string.export_backup_successful)).show(getSupportFragmentManager(), TAG_EXPORT_BACKUP_DIALOG);
                break;
            }
            case 4:
            case 5:
            case 6: {
                // backup restored
                Intent intent = new Intent();
                // The extra tells the caller that packs may have changed. RESULT_OK is set before
                // the dialog, whose OK button finishes the activity.
                intent.putExtra("edit-pack-dirty-changes", true);
                setResult(Activity.RESULT_OK, intent);
                new RestoreSuccessDialog().show(getSupportFragmentManager(), TAG_RESTORE_SUCCESS_DIALOG);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Offered after a local backup is created. The positive button calls uploadBackup on the host
     * activity captured when the dialog was built, and that call may start sign-in first.
     */
    public static final class UploadSuccessDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BackupActivity activity = (BackupActivity) getActivity();
            String message = String.format("%s\n%s", getString(R.string.upload_backup_message), getString(R.string.last_backup_text2));
            return new AlertDialog.Builder(activity)
                .setTitle(R.string.backup_successful)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(R.string.upload_backup, (dialog, which) -> activity.uploadBackup())
                .create();
        }

        private void onCancelClicked(DialogInterface dialog, int which) {
            dismiss();
        }
    }

    /**
     * Shown for error code 9 instead of the plain message dialog. Its positive button opens the
     * rate_url_free link.
     */
    public static final class NewerBackupDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BackupActivity activity = (BackupActivity) getActivity();
            return new AlertDialog.Builder(activity)
                .setTitle(R.string.restore_backup_error)
                .setMessage(R.string.newer_backup_message)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which))
                .setPositiveButton(R.string.update, (dialog, which) -> activity.openRatingPage())
                .create();
        }

        private void onCancelClicked(DialogInterface dialog, int which) {
            dismiss();
        }
    }

    /**
     * Not cancelable, so it closes only through OK.
     */
    public static final class NoPacksDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BackupActivity activity = (BackupActivity) getActivity();
            return new AlertDialog.Builder(activity)
                .setTitle(R.string.create_backup)
                .setMessage(R.string.cant_create_backup_no_packs)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which))
                .create();
        }

        private void onOkClicked(DialogInterface dialog, int which) {
            dismiss();
        }
    }

    /**
     * OK finishes the host activity, which returns the RESULT_OK set in showStepSuccess.
     */
    public static final class RestoreSuccessDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            BackupActivity activity = (BackupActivity) getActivity();
            return new AlertDialog.Builder(activity)
                .setTitle(R.string.restore_backup)
                .setMessage(R.string.restore_backup_successful)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(activity, dialog, which))
                .create();
        }

        private void onOkClicked(BackupActivity activity, DialogInterface dialog, int which) {
            activity.finish();
            dismiss();
        }
    }

    /**
     * titleRes is the dialog title and errorCode the text shown to the user. dialogTag is the
     * fragment tag and also selects the newer-backup dialog. showDetail decides whether the
     * service's message is appended.
     */
    record BackupError(int titleRes, String errorCode, String dialogTag, boolean showDetail) {
    }

    /**
     * Maps the service's error code to a title and a display code. Example: code 1 gives the
     * create error title with text 101 followed by a colon and the message, while code 2 gives
     * only 102. Unknown codes fall to 100 with the restore title plus the message. A finishing
     * activity still clears pendingOperation but shows nothing.
     */
    private void showBackupError(int actionType, int errorCode, String errorMessage) {
        pendingOperation = false;

        BackupError error;
        switch (errorCode) {
            // creating a backup
            case 1: {
                error = new BackupError(R.string.create_backup_error, "101", "create_backup_error", true);
                break;
            }
            case 2: {
                error = new BackupError(R.string.create_backup_error, "102", "create_backup_error", false);
                break;
            }
            case 3: {
                error = new BackupError(R.string.create_backup_error, "103", "create_backup_error", false);
                break;
            }
            // restoring a backup
            case 4: {
                error = new BackupError(R.string.restore_backup_error, "201", "import_backup_error", true);
                break;
            }
            case 5: {
                error = new BackupError(R.string.restore_backup_error, "202 (File not found)", "import_backup_error", false);
                break;
            }
            case 6: {
                error = new BackupError(R.string.restore_backup_error, "203", "import_backup_error", false);
                break;
            }
            case 7: {
                error = new BackupError(R.string.restore_backup_error, "301", "import_backup_error", true);
                break;
            }
            case 8: {
                error = new BackupError(R.string.restore_backup_error, "304", "import_backup_error", false);
                break;
            }
            case 9: {
                error = new BackupError(R.string.restore_backup_error, "302", "newer_backup_dialog", false);
                break;
            }
            case 10: {
                error = new BackupError(R.string.restore_backup_error, "303", "import_backup_error", false);
                break;
            }
            // exporting a backup
            case 11: {
                error = new BackupError(R.string.export_backup_error, "401", "export_backup_error", true);
                break;
            }
            case 12: {
                error = new BackupError(R.string.export_backup_error, "402", "export_backup_error", false);
                break;
            }
            // uploading a backup
            case 13: {
                error = new BackupError(R.string.upload_backup_error, "501", "upload_backup_error", true);
                break;
            }
            case 14: {
                error = new BackupError(R.string.upload_backup_error, "502", "upload_backup_error", false);
                break;
            }
            case 15: {
                error = new BackupError(R.string.upload_backup_error, "503 (Local backup not found)", "upload_backup_error", false);
                break;
            }
            case 16: {
                error = new BackupError(R.string.upload_backup_error, "504", "upload_backup_error", false);
                break;
            }
            default: {
                error = new BackupError(R.string.restore_backup_error, "100", "import_backup_error", true);
                break;
            }
        }
        if (!isFinishing()) {
            // Cancels the failure notification for this action, the counterpart of the success id
            // cancelled in showStepSuccess.
            notificationManager.cancel(BackupService.BackupPrefs.encodeNotificationId(actionType, false));
            if (error.dialogTag().equals("newer_backup_dialog")) {
                new NewerBackupDialog().show(getSupportFragmentManager(), error.dialogTag());
            } else {
                MessageDialogFragment.newInstance(error.titleRes(), String.format("%s", error.errorCode() + (error.showDetail() ? ": " + errorMessage : ""))).show(getSupportFragmentManager(), error.dialogTag());
            }
        }
    }

    /**
     * Runs off the main thread, where the pack count is read. Only the resulting UI work is posted
     * back.
     */
    private void createBackupIfPossible() {
        int localPacks = AppExecutors.getInstance().getPackCount(this);
        if (localPacks == 0)
            runOnUiThread(this::showNoPacksDialog);
        else
            runOnUiThread(this::startCreateLocalBackup);
    }

    private void startCreateLocalBackup() {
        showSteps(new int[]{STEP_SAVING, STEP_COMPRESSING});
        showProcessing();
        launchBackup(getLocalBackupFile().getAbsolutePath());
    }

    /**
     * Hides the overlay without a step list that createBackup showed while counting.
     */
    private void showNoPacksDialog() {
        hideProcessing();
        if (!isFinishing())
            new NoPacksDialog().show(getSupportFragmentManager(), "cant_create_backup_no_packs");
    }

    /**
     * Shows the spinner until restoreFromExternalIntentResult hides it, whether the user picks a
     * file or cancels.
     */
    private void pickExternalBackup() {
        showProgress();
        Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.setType("application/octet-stream");

        externalFileLauncher.launch(getContent);
    }

    private void openRatingPage() {
        Uri uri = Uri.parse(getString(R.string.rate_url_free));
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Serves both a picked file and an intent passed in by another screen. Any earlier cache copy
     * is deleted before the service is given the content Uri and the cache path.
     */
    private void restoreFromExternalIntent(Intent backupFileIntent) {
        Uri uri = backupFileIntent.getData();
        File cacheDirectory = new File(ImageFileUtils.getCacheDirectoryPath(this), "FreeStickerMaker");
        if (!cacheDirectory.exists())
            cacheDirectory.mkdirs();
        File backupFile = new File(cacheDirectory, "backup.fsm");
        if (backupFile.exists())
            backupFile.delete();
        showSteps(new int[]{STEP_DOWNLOADING});
        showProcessing();
        launchExternalRestore(uri, backupFile.getAbsolutePath());
    }

    /**
     * Exports the current local backup to the chosen Uri. Without a local file it shows a fixed
     * 400 message, a code that showBackupError never produces.
     */
    private void handleExportResult(Intent data) {
        Uri uri = data.getData();
        if (localBackupFile != null) {
            showSteps(new int[]{STEP_SAVING});
            showProcessing();
            launchExternalExport(uri, localBackupFile.getAbsolutePath());
        } else {
            if (!isFinishing())
                MessageDialogFragment.newInstance(R.string.export_backup_error, "400: File not found").show(getSupportFragmentManager(), "export_backup_error");
        }
    }

    /**
     * Shows the unpack rows before launching, so early progress events find them visible and do
     * not rebuild them.
     */
    private void restoreBackup(File localFile, boolean removeFile) {
        Log.d("BackupActivity", "start restoreBackup");
        showSteps(new int[]{STEP_UNCOMPRESSING, STEP_IMPORTING});
        showProcessing();
        launchLocalRestore(localFile.getAbsolutePath(), removeFile);
    }

    void showProcessing() {
        setProcessingVisible(true);
    }

    /**
     * With showStepList false, the overlay stays visible but the row list is INVISIBLE, as used
     * while createBackup counts packs.
     */
    void setProcessingVisible(boolean showStepList) {
        progressContainer.setVisibility(View.VISIBLE);
        processingContainer.setVisibility(showStepList ? View.VISIBLE : View.INVISIBLE);
    }

    private boolean isProgressContainerVisible() {
        return progressContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Step ids without a view report false, so handleSyncProgress rebuilds rows for them.
     */
    private boolean isStepVisible(int step) {
        TextView tv = null;
        if (step == STEP_COMPRESSING)
            tv = processingContainer.findViewById(R.id.tv_compressing_value);
        else if (step == STEP_SAVING)
            tv = processingContainer.findViewById(R.id.tv_saving_value);
        else if (step == STEP_UPLOADING)
            tv = processingContainer.findViewById(R.id.tv_uploading_value);
        else if (step == STEP_DOWNLOADING)
            tv = processingContainer.findViewById(R.id.tv_downloading_value);
        else if (step == STEP_UNCOMPRESSING)
            tv = processingContainer.findViewById(R.id.tv_uncompressing_value);
        else if (step == STEP_IMPORTING)
            tv = processingContainer.findViewById(R.id.tv_importing_value);
        return tv != null && tv.getVisibility() == View.VISIBLE;
    }

    /**
     * Unknown step ids return without drawing. Example: step 6 with progress 42 writes 42% into
     * the uploading value.
     */
    public void updateStepProgress(int step, int progress) {
        TextView tv = null;
        if (step == STEP_COMPRESSING)
            tv = processingContainer.findViewById(R.id.tv_compressing_value);
        else if (step == STEP_SAVING)
            tv = processingContainer.findViewById(R.id.tv_saving_value);
        else if (step == STEP_UPLOADING)
            tv = processingContainer.findViewById(R.id.tv_uploading_value);
        else if (step == STEP_DOWNLOADING)
            tv = processingContainer.findViewById(R.id.tv_downloading_value);
        else if (step == STEP_UNCOMPRESSING)
            tv = processingContainer.findViewById(R.id.tv_uncompressing_value);
        else if (step == STEP_IMPORTING)
            tv = processingContainer.findViewById(R.id.tv_importing_value);
        if (tv == null)
            return;

        tv.setText(String.format("%d%%", progress));
        tv.invalidate();
    }

    /**
     * Resets all six percentages to 0% and shows only the rows whose id is in steps, setting the
     * others to GONE. Callers must pass every step of the task, because any step left out is
     * hidden.
     */
    public void showSteps(int[] steps) {
        TextView compressingValue = processingContainer.findViewById(R.id.tv_compressing_value);
        compressingValue.setText("0%");
        TextView savingValue = processingContainer.findViewById(R.id.tv_saving_value);
        savingValue.setText("0%");
        TextView uploadingValue = processingContainer.findViewById(R.id.tv_uploading_value);
        uploadingValue.setText("0%");
        TextView downloadingValue = processingContainer.findViewById(R.id.tv_downloading_value);
        downloadingValue.setText("0%");
        TextView uncompressingValue = processingContainer.findViewById(R.id.tv_uncompressing_value);
        uncompressingValue.setText("0%");
        TextView importingValue = processingContainer.findViewById(R.id.tv_importing_value);
        importingValue.setText("0%");
        processingContainer.findViewById(R.id.ll_compressing).setVisibility(ArrayUtils.contains(steps, STEP_COMPRESSING) ? View.VISIBLE : View.GONE);
        processingContainer.findViewById(R.id.ll_saving).setVisibility(ArrayUtils.contains(steps, STEP_SAVING) ? View.VISIBLE : View.GONE);
        processingContainer.findViewById(R.id.ll_uploading).setVisibility(ArrayUtils.contains(steps, STEP_UPLOADING) ? View.VISIBLE : View.GONE);
        processingContainer.findViewById(R.id.ll_downloading).setVisibility(ArrayUtils.contains(steps, STEP_DOWNLOADING) ? View.VISIBLE : View.GONE);
        processingContainer.findViewById(R.id.ll_uncompressing).setVisibility(ArrayUtils.contains(steps, STEP_UNCOMPRESSING) ? View.VISIBLE : View.GONE);
        processingContainer.findViewById(R.id.ll_importing).setVisibility(ArrayUtils.contains(steps, STEP_IMPORTING) ? View.VISIBLE : View.GONE);
    }

    /**
     * Uses INVISIBLE rather than GONE, so isProgressContainerVisible reads false while the layout
     * keeps its space.
     */
    void hideProcessing() {
        progressContainer.setVisibility(View.INVISIBLE);
        processingContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers pongReceiver, sends PING with sendBroadcastSync, which runs the matching receivers
     * before it returns, then unregisters. A PONG sent during that delivery sets pongReceived, and
     * pendingOperation also counts as running.
     */
    public boolean isServiceRunning() {
        pongReceived = false;
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(pongReceiver,
                        new IntentFilter("BackupService.PONG"));
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("BackupService.PING"));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pongReceiver);
        return pongReceived || pendingOperation;
    }
}
