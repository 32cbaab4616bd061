/*
 * Runs BackupActivity together with BackupService under Robolectric. The tests create a local
 * backup and restore it, export to and restore from a picked file, and refuse a newer database, a
 * non-backup file and a second task. They also run a remote sign-in, upload, restore and sign-out
 * cycle. Robolectric starts no services, so runStartedService takes the service intent the screen
 * sent, runs the service itself and waits for it to stop itself. Polling helpers idle the main
 * looper between short sleeps. setUp clears the store's singleton helper before each test, and
 * twoPacks and assertPacksBack agree on pack order.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ImageFileUtils;
import alpha.draw.store.StickerDatabase;
import alpha.draw.store.StickerPackLoader;
import alpha.sticker.maker.services.BackupService;
import alpha.sticker.model.StickerPack;
import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import localsignin.LocalAccount;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by runStartedService to the last foreground notification of the service it ran; null
     * until a service has run.
     */
    private Notification foregroundNotification;

    @Before
    public void setUp() throws Exception {
        // Granted up front so the service's notifications are not held back by the runtime
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // the store's database helper is one per process: give each test its own database file
        Field instance = Class.forName("alpha.draw.store.StickerDatabaseHelper").getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the receiver is null; the next use builds a new helper.
        instance.set(null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BackupActivity open() {
        return Robolectric.buildActivity(BackupActivity.class).setup().get();
    }

    /** The host starts no services: start the one the screen asked for and wait until it stops. */
    private BackupService runStartedService() throws InterruptedException {
        Intent intent = null;
        // Polls up to 500 times, about five seconds, idling first so the screen's posted work can
        // request the service.
        for (int i = 0; i < 500 && intent == null; i++) {
            idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent == null) Thread.sleep(10);
        }
        assertNotNull("no service started", intent);
        ServiceController<BackupService> controller =
                Robolectric.buildService(BackupService.class, intent).create().startCommand(0, 1);
        BackupService service = controller.get();
        // Waits up to 2000 rounds, about 20 seconds, for the service to call stopSelf.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("service did not finish", shadowOf(service).isStoppedBySelf());
        Thread.sleep(300); // the pollers' last progress
        idle();
        // Read before destroy ends the service, so tests can check the notification it ran under.
        foregroundNotification = shadowOf(service).getLastForegroundNotification();
        controller.destroy();
        return service;
    }

    private static DialogFragment dialog(BackupActivity activity, String tag) {
        // Idling first applies pending fragment transactions, so a dialog that was just shown can
        // be found by its tag.
        idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private File localBackup() {
        // The file the tests expect the service to write as the local backup.
        return new File(ImageFileUtils.getFilesDirectoryPath(app, null), "FreeStickerMaker/backup.fsm");
    }

    private BackupActivity createBackup() throws InterruptedException {
        BackupActivity activity = open();
        activity.findViewById(R.id.b_create_backup).performClick();
        runStartedService();
        // The dialog tagged continue_upload_drive must be shown once the service has stopped.
        assertNotNull(dialog(activity, "continue_upload_drive"));
        return activity;
    }

    private void emptyStore() {
        for (Object pack : StickerPackLoader.loadStickerPacks(app)) {
            AppExecutors.getInstance().deletePack(app, ((StickerPack) pack).identifier);
        }
        // Confirms the store is empty, so any pack found later came from the restore.
        assertEquals(0, AppExecutors.getInstance().getPackCount(app));
    }

    private void assertPacksBack(List<String> ids) {
        List<?> packs = StickerPackLoader.loadStickerPacks(app);
        // Exactly two packs must return. ids.get(0) must carry the first pack's name and publisher
        // and the other id the second's, so ids must be in twoPacks order. Each pack keeps its
        // three default stickers, and def_sticker2.webp still reads back.
        assertEquals(2, packs.size());
        StickerDatabase database = new StickerDatabase(app);
        database.openReadableDatabase();
        for (Object o : packs) {
            StickerPack pack = (StickerPack) o;
            assertTrue(ids.contains(pack.identifier));
            assertEquals(pack.identifier.equals(ids.get(0)) ? "Cats" : "Dogs", pack.name);
            assertEquals(pack.identifier.equals(ids.get(0)) ? "Ann" : "Bob", pack.publisher);
            assertEquals(3, pack.getStickers().size());
            assertNotNull(database.getStickerImageBytes(pack.identifier, "def_sticker2.webp", false));
        }
    }

    private List<String> twoPacks() {
        // Ids are kept in creation order, which assertPacksBack relies on.
        List<String> ids = new ArrayList<>();
        ids.add(AppExecutors.getInstance().createPack(app, "Cats", "Ann").identifier);
        ids.add(AppExecutors.getInstance().createPack(app, "Dogs", "Bob").identifier);
        return ids;
    }

    @Test
    public void createsAnEncryptedLocalBackupOfTheDatabase() throws Exception {
        twoPacks();
        BackupActivity screen = createBackup();
        // the screen's steps followed the service's progress
        waitFor(() -> text(screen, R.id.tv_saving_value).equals("100%")
                && text(screen, R.id.tv_compressing_value).equals("100%"));

        File backup = localBackup();
        assertTrue(backup.length() > 0);
        // A zip file starts with the bytes P and K; the check fails only when both match, so the
        // stored backup is not a plain zip. The file must hold at least four bytes, or arraycopy
        // throws.
        byte[] head = new byte[4];
        System.arraycopy(Files.readAllBytes(backup.toPath()), 0, head, 0, 4);
        assertTrue("not a plain zip", head[0] != 'P' || head[1] != 'K');
        // the progress notification the service runs under
        assertEquals(app.getString(R.string.create_backup),
                foregroundNotification.extras.getString(Notification.EXTRA_TITLE));
        // the screen shows the new backup
        BackupActivity activity = open();
        assertTrue(((TextView) activity.findViewById(R.id.tv_local_date_size)).getText().length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.b_restore_local_backup).getVisibility());
    }

    @Test
    public void withNoPacksTheNoPacksDialogShowsAndNothingStarts() throws Exception {
        BackupActivity activity = open();
        activity.findViewById(R.id.b_create_backup).performClick();
        DialogFragment noPacks = null;
        // Polls up to about five seconds for the no-packs dialog to appear.
        for (int i = 0; i < 500 && noPacks == null; i++) {
            Thread.sleep(10);
            noPacks = dialog(activity, "cant_create_backup_no_packs");
        }
        assertNotNull(noPacks);
        // With nothing to back up, no service start and no backup file may result.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(!localBackup().exists());
    }

    @Test
    public void restoresTheLocalBackupIntoAnEmptiedStore() throws Exception {
        List<String> ids = twoPacks();
        createBackup();
        emptyStore();

        BackupActivity activity = open();
        activity.findViewById(R.id.b_restore_local_backup).performClick();
        runStartedService();

        assertPacksBack(ids);
        assertNotNull(dialog(activity, "import_backup_successful_dialog"));
        // The screen reports changed packs to its caller through the edit-pack-dirty-changes
        // result extra.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("edit-pack-dirty-changes", false));
        // Restoring leaves the local backup file in place.
        assertTrue(localBackup().exists());
    }

    @Test
    public void exportsToAChosenDocumentAndRestoresFromAChosenFile() throws Exception {
        List<String> ids = twoPacks();
        createBackup();

        BackupActivity activity = open();
        activity.findViewById(R.id.b_export_backup).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File exported = new File(app.getCacheDir(), "chosen.fsm");
        // A file Uri answers the create-document request, so the export writes into an ordinary
        // file.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        runStartedService();
        // The export must be a byte-for-byte copy of the local backup.
        assertArrayEquals(Files.readAllBytes(localBackup().toPath()), Files.readAllBytes(exported.toPath()));
        assertNotNull(dialog(activity, "export_backup_successful_dialog"));

        emptyStore();
        BackupActivity restoring = open();
        restoring.findViewById(R.id.b_restore_external_backup).performClick();
        pick = shadowOf(restoring).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The same exported file is chosen for the restore, so the exported copy must restore on
        // its own.
        shadowOf(restoring).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        runStartedService();
        assertPacksBack(ids);
        assertNotNull(dialog(restoring, "import_backup_successful_dialog"));
    }

    /**
     * Opens a screen, answers its file request with the given file, and runs the restore the
     * screen starts.
     */
    private BackupActivity restoreFromFile(File file) throws Exception {
        BackupActivity activity = open();
        activity.findViewById(R.id.b_restore_external_backup).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        runStartedService();
        return activity;
    }

    @Test
    public void aBackupOfANewerDatabaseIsRefused() throws Exception {
        twoPacks();
        StickerDatabase database = new StickerDatabase(app);
        // Opened before its name and version are read for the copy below.
        database.openReadableDatabase();
        File newer = new File(app.getCacheDir(), "backup.db");
        Files.copy(app.getDatabasePath(database.getDatabaseName()).toPath(), newer.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Raises the copy's user version one above the app's own database version.
        db.setVersion(database.getDatabaseVersion() + 1);
        db.close();
        File backup = new File(app.getCacheDir(), "newer.fsm");
        StickerTools2.createBackup(newer, backup, "BACKUP_ENCRYPTION_KEY_PLACEHOLDER", null);

        BackupActivity activity = restoreFromFile(backup);
        // The raised version alone must lead the restore to the dialog tagged newer_backup_dialog.
        assertTrue(dialog(activity, "newer_backup_dialog") instanceof BackupActivity.NewerBackupDialog);
    }

    @Test
    public void aWrongFileShowsTheRestoreError() throws Exception {
        twoPacks();
        File wrong = new File(app.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(wrong)) {
            out.write("not a backup at all, just some words".getBytes());
        }
        BackupActivity activity = restoreFromFile(wrong);
        assertTrue(dialog(activity, "import_backup_error") instanceof MessageDialogFragment);
        // The failed restore must leave both existing packs in the store.
        assertEquals(2, AppExecutors.getInstance().getPackCount(app));
    }

    @Test
    public void aSecondActionWhileTheServiceRunsIsRefused() {
        // Created but not started, and not destroyed until the end, so the service exists while
        // the screen opens.
        ServiceController<BackupService> running = Robolectric.buildService(BackupService.class).create();
        Intent restore = new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "x.fsm")));
        // The launch extra asks the screen to restore from a chosen file as soon as it starts.
        Intent launch = new Intent(app, BackupActivity.class).putExtra("arg-restore-external-backup-intent", restore);
        BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, launch).setup().get();

        DialogFragment refused = dialog(activity, "service-already-running");
        assertNotNull(refused);
        assertEquals(app.getString(R.string.another_task_running), refused.requireArguments().getString("message"));
        // The refusal starts no second service.
        assertNull(shadowOf(app).getNextStartedService());
        // Ends the service created at the start of this test.
        running.destroy();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 1000 rounds, about ten seconds; the final assert evaluates the condition
        // again, so a timeout fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(BackupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void signsInUploadsListsRestoresFromDriveAndSignsOut() throws Exception {
        List<String> ids = twoPacks();
        createBackup();

        BackupActivity activity = open();
        activity.findViewById(R.id.b_sign_in).performClick();
        waitFor(() -> activity.findViewById(R.id.tv_email).getVisibility() == View.VISIBLE
                && text(activity, R.id.tv_drive_date_size).equals(app.getString(R.string.never)));
        assertEquals(LocalAccount.EMAIL, text(activity, R.id.tv_email));

        activity.findViewById(R.id.b_upload_backup).performClick();
        runStartedService();
        // The remote entry must show the local backup's size in Formatter's short form and today's
        // date in d MMM yyyy form.
        String size = Formatter.formatShortFileSize(app, localBackup().length());
        waitFor(() -> text(activity, R.id.tv_drive_date_size).contains(size));
        assertTrue(text(activity, R.id.tv_drive_date_size).startsWith(
                DateFormat.format("d MMM yyyy", System.currentTimeMillis()).toString()));

        emptyStore();
        // The store was emptied first, so the two packs found afterwards come from the remote
        // backup.
        activity.findViewById(R.id.b_restore_drive_backup).performClick();
        runStartedService();
        assertPacksBack(ids);
        assertNotNull(dialog(activity, "import_backup_successful_dialog"));

        activity.findViewById(R.id.iv_sign_out).performClick();
        // Signing out brings the sign-in button back, hides the email and resets the remote date
        // to unknown.
        waitFor(() -> activity.findViewById(R.id.b_sign_in).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_email).getVisibility());
        assertEquals(app.getString(R.string.unknown), text(activity, R.id.tv_drive_date_size));
    }
}
