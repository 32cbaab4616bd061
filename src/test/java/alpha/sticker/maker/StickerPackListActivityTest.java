/*
 * Exercises the pack list screen: its add menu (new pack, import from a typed link, import from a
 * scanned QR code), its toolbar menu and badge, and its list of stored packs. Each import test
 * writes a shared pack with putSharedPack under its own number. It then starts the screen through
 * start, which dismisses the update dialog and waits for the progress view to hide. assertImported
 * then checks the stored pack and the link's download count. The QR tests encode the link into a
 * picture, pass its path in a system property, and feed the scanner's result back to the list
 * screen.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.StandInFolder;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import alpha.draw.store.AppExecutors;
import alpha.qr_scanner.LiveBarcodeScanningActivity;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.sticker.pixel.WhatsNewConfig;

/**
 * Native graphics mode makes Bitmap compression write real PNG and WebP bytes, and lets the QR
 * picture be decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPackListActivityTest {

    /**
     * Polls up to 6000 rounds of 10 ms (about a minute), idling the main looper each time so
     * posted results are delivered.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Creates the parent folders first, because the pack and cache paths may not exist yet.
     */
    private static void write(File file, Bitmap image, Bitmap.CompressFormat format) throws Exception {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(format, 100, out);
        }
    }

    /**
     * Writes one document and waits for the write. A failed task also counts as complete, so a
     * failure shows up only in later checks.
     */
    private static void set(String collection, String id, Map<String, Object> data) throws InterruptedException {
        Task<Void> written = FirebaseFirestore.getInstance().collection(collection).document(id).set(data);
        waitFor(written::isComplete);
    }

    /**
     * Link "link<n>" shares pack "pack<n>" (identifier "cats<n>") with three stickers and a tray
     * icon. The store lives as long as the process, so each test uses its own n.
     */
    private static String putSharedPack(int n) throws Exception {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        Map<String, Object> link = new HashMap<>();
        link.put("name", "Cats");
        link.put("shared-sticker-pack", firestore.collection("shared-sticker-packs").document("pack" + n));
        // downloads starts at 4, so assertImported expects 5 after one import.
        link.put("downloads", 4);
        set("shared-links", "link" + n, link);
        Map<String, Object> pack = new HashMap<>();
        pack.put("identifier", "cats" + n);
        pack.put("name", "Cats");
        pack.put("publisher", "Ann");
        pack.put("icon-file", "packs/pack" + n + "/tray.png");
        set("shared-sticker-packs", "pack" + n, pack);
        File storage = StandInFolder.get("storage");
        write(new File(storage, "packs/pack" + n + "/tray.png"), solid(96, Color.BLUE), Bitmap.CompressFormat.PNG);
        int[] colors = {Color.RED, Color.GREEN, Color.YELLOW};
        for (int i = 1; i <= 3; i++) {
            write(new File(storage, "packs/pack" + n + "/s" + i + ".webp"), solid(512, colors[i - 1]), Bitmap.CompressFormat.WEBP_LOSSLESS);
            Map<String, Object> sticker = new HashMap<>();
            sticker.put("file", "packs/pack" + n + "/s" + i + ".webp");
            // Stored stickers take these names, s1.webp..s3.webp, which assertImported checks.
            sticker.put("image-file-name", "s" + i + ".webp");
            sticker.put("order", i);
            set("shared-sticker-packs/pack" + n + "/stickers", "s" + i, sticker);
        }
        // The link ends in the id of the link document written above; for n = 2 that id is link2.
        return "https://localhost/link" + n;
    }

    private static Bitmap solid(int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Starts the screen, skips the update dialog it opens for a version not seen yet and waits for
     * the pack list.
     */
    private static StickerPackListActivity start(Intent intent) throws InterruptedException {
        // Idling once lets the update dialog open, and the latest alert dialog is taken to be that
        // dialog before its negative button is clicked.
        StickerPackListActivity activity = Robolectric.buildActivity(StickerPackListActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The progress view hiding marks that the pack list has loaded.
        waitFor(() -> activity.findViewById(R.id.entry_activity_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static AlertDialog openLinkDialog(StickerPackListActivity activity) {
        // The add button reveals the add buttons, and the link button then opens the link dialog.
        activity.findViewById(R.id.addPackButton).performClick();
        activity.findViewById(R.id.add_from_link_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The pack landed in the store with the shared stickers and tray icon, and the pack screen opened. */
    private static void assertImported(StickerPackListActivity activity, int n) throws Exception {
        // Consumes the started intent, so a later getNextStartedActivity sees only newer starts.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrareVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("cats" + n, opened.getStringExtra("sticker_pack_identifier"));
        assertFalse(opened.getBooleanExtra("is_editable", true));
        StickerPack pack = AppExecutors.getInstance().loadPack(activity, "cats" + n);
        assertEquals("Cats", pack.name);
        assertEquals("tray.png", pack.trayImageFile);
        List<String> names = new ArrayList<>();
        for (Sticker sticker : AppExecutors.getInstance().getStickersForPack(activity, "cats" + n)) {
            names.add(sticker.imageFileName);
        }
        names.sort(null);
        // Sorted because the order the store returns is not what is being checked.
        assertEquals(List.of("s1.webp", "s2.webp", "s3.webp"), names);
        assertFalse(AppExecutors.getInstance().findSticker(activity, "cats" + n).editable);
        Task<DocumentSnapshot> link = FirebaseFirestore.getInstance().collection("shared-links").document("link" + n).get();
        waitFor(link::isComplete);
        // The download count rose from 4 to 5 with this one import.
        assertEquals(5L, link.getResult().getLong("downloads").longValue());
    }

    @Test
    public void addFromLinkImportsTheSharedPackAndOpensIt() throws Exception {
        String link = putSharedPack(1);
        StickerPackListActivity activity = start(new Intent());
        AlertDialog dialog = openLinkDialog(activity);
        ((EditText) dialog.findViewById(R.id.ti_url)).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertImported(activity, 1);
    }

    @Test
    public void aSharedPackAlreadyHereIsOverwrittenOnlyWhenAsked() throws Exception {
        String link = putSharedPack(4);
        StickerPackListActivity activity = start(new Intent());
        // importPackFromLink bypasses the dialog. The first start is then taken off the queue, so
        // the second import's start can be told apart from it.
        activity.importPackFromLink(link);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        shadowOf(activity).getNextStartedActivity();
        // Deleting s3's document leaves two shared stickers, so the shared pack now differs from
        // the stored one.
        Task<Void> removed = FirebaseFirestore.getInstance().collection("shared-sticker-packs/pack4/stickers").document("s3").delete();
        waitFor(removed::isComplete);
        // Kept so the wait below, comparing by reference, sees only a dialog opened after this
        // point.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.importPackFromLink(link);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog exists = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pack_exist_and_is_not_editable, "Cats", "Ann"),
                shadowOf(exists).getMessage().toString());
        exists.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        List<String> names = new ArrayList<>();
        for (Sticker sticker : AppExecutors.getInstance().getStickersForPack(activity, "cats4")) {
            names.add(sticker.imageFileName);
        }
        names.sort(null);
        // After the overwrite, s3.webp is gone, and the placeholder def_sticker3.webp fills the
        // third place.
        assertEquals(List.of("def_sticker3.webp", "s1.webp", "s2.webp"), names);
    }

    @Test
    public void aStickerThatFailsToDownloadLeavesNoPack() throws Exception {
        String link = putSharedPack(3);
        // Removing the second sticker's file makes its download fail partway through the import.
        new File(StandInFolder.get("storage"), "packs/pack3/s2.webp").delete();
        StickerPackListActivity activity = start(new Intent());
        AlertDialog dialog = openLinkDialog(activity);
        ((EditText) dialog.findViewById(R.id.ti_url)).setText(link);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The progress view shows as soon as the link is submitted; its hiding marks the end of
        // the failed import.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.entry_activity_progress).getVisibility());
        waitFor(() -> activity.findViewById(R.id.entry_activity_progress).getVisibility() == View.GONE);
        // Neither the pack nor any of its stickers remain.
        assertNull(AppExecutors.getInstance().loadPack(activity, "cats3"));
        assertTrue(AppExecutors.getInstance().getStickersForPack(activity, "cats3").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aBadOrUnknownLinkShowsItsMessageAndStoresNothing() throws Exception {
        int packs = AppExecutors.getInstance().getPackCount(RuntimeEnvironment.getApplication());
        // The VIEW intent's unknown link is looked up during start-up, so its toast can arrive
        // after start returns; hence the wait.
        StickerPackListActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/gone")));
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.expired_link), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = openLinkDialog(activity);
        ((EditText) dialog.findViewById(R.id.ti_url)).setText("https://elsewhere.example/link1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A link on another host is refused inside the dialog, which stays open with invalid_link
        // as the input's error.
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.invalid_link),
                ((TextInputLayout) dialog.findViewById(R.id.textInputLayout)).getError().toString());
        assertEquals(packs, AppExecutors.getInstance().getPackCount(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Writes the picture to the cache and names its path in camera.standin.image, then opens the
     * scanner from the QR add button. Robolectric does not launch started activities, so the
     * scanner is built by hand from the started intent. If it finished, its result is handed back
     * to the list screen. The property is cleared in finally so that no later test reuses this
     * picture.
     */
    private static LiveBarcodeScanningActivity scan(StickerPackListActivity activity, Bitmap picture) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera.png");
        write(file, picture, Bitmap.CompressFormat.PNG);
        System.setProperty("camera.standin.image", file.getPath());
        try {
            activity.findViewById(R.id.addPackButton).performClick();
            activity.findViewById(R.id.add_from_qr_fab).performClick();
            Intent scanner = shadowOf(activity).getNextStartedActivity();
            assertEquals(LiveBarcodeScanningActivity.class.getName(), scanner.getComponent().getClassName());
            LiveBarcodeScanningActivity scanning = Robolectric.buildActivity(LiveBarcodeScanningActivity.class, scanner).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            if (scanning.isFinishing()) {
                shadowOf(activity).receiveResult(scanner, shadowOf(scanning).getResultCode(), shadowOf(scanning).getResultIntent());
            }
            return scanning;
        } finally {
            System.clearProperty("camera.standin.image");
        }
    }

    @Test
    public void aQrCodeWithASharedLinkImportsThatPack() throws Exception {
        String link = putSharedPack(2);
        StickerPackListActivity activity = start(new Intent());
        // Encodes the link as a 300x300 matrix, and each set module is painted black on a white
        // picture of the same size.
        BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = solid(300, Color.WHITE);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                if (matrix.get(x, y)) picture.setPixel(x, y, Color.BLACK);
            }
        }
        LiveBarcodeScanningActivity scanning = scan(activity, picture);
        // The scanner returns the decoded text under barcode-text, with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(scanning).getResultCode());
        assertEquals(link, shadowOf(scanning).getResultIntent().getStringExtra("barcode-text"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertImported(activity, 2);
    }

    @Test
    public void aPictureWithoutAQrCodeReturnsNothing() throws Exception {
        StickerPackListActivity activity = start(new Intent());
        LiveBarcodeScanningActivity scanning = scan(activity, solid(300, Color.GRAY));
        // With no code found, the scanner keeps running and its result stays at the default,
        // RESULT_CANCELED.
        assertFalse(scanning.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanning).getResultCode());
    }

    @Test
    public void theListShowsTheStoredPacks() throws Exception {
        // At least one pack exists, so the empty-list text must be hidden. The adapter is compared
        // with the whole store because earlier tests leave packs too.
        AppExecutors.getInstance().createPack(RuntimeEnvironment.getApplication(), "Owls", "Bob");
        StickerPackListActivity activity = start(new Intent());
        RecyclerView list = activity.findViewById(R.id.sticker_pack_list);
        assertEquals(AppExecutors.getInstance().getPackCount(activity), list.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_list_empty).getVisibility());
    }

    @Test
    public void theNewPackDialogWantsANameAndAnAuthorThenOpensTheEditor() throws Exception {
        StickerPackListActivity activity = start(new Intent());
        activity.findViewById(R.id.addPackButton).performClick();
        activity.findViewById(R.id.create_new_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Child 0 is the name field, child 1 the author field, and child 2 a view that turns
        // visible when the author is missing.
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText("Owls");
        // With only the name filled in, the positive button keeps the dialog open and shows child
        // 2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, fields.getChildAt(2).getVisibility());
        ((EditText) fields.getChildAt(1)).setText("Bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With both fields filled, the editor opens with the name and publisher as extras.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrareVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Owls", opened.getStringExtra("sticker_pack_name"));
        assertEquals("Bob", opened.getStringExtra("sticker_pack_publisher"));
    }

    @Test
    public void theMenuOpensItsScreensAndTheBadgeCountsTheUnseenVersions() throws Exception {
        // The first start only reads the newest version; setting the last-seen value just below it
        // takes effect on the second start.
        StickerPackListActivity firstStart = start(new Intent());
        int newest = WhatsNewConfig.getInstance(firstStart).getMaxVersion();
        // newest - 1 leaves exactly one unseen version, so the badge reads "1".
        firstStart.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putInt("last_version_int", newest - 1).commit();
        StickerPackListActivity activity = start(new Intent());
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        View notifications = bar.getMenu().findItem(R.id.action_notifications).getActionView();
        TextView count = notifications.findViewById(R.id.txtCount);
        assertEquals("1", count.getText().toString());
        // Opening the notifications hides the badge and records newest as the last version seen.
        notifications.performClick();
        assertEquals(WhatsNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.INVISIBLE, count.getVisibility());
        assertEquals(newest, activity.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).getInt("last_version_int", 0));
        shadowOf(activity).clickMenuItem(R.id.action_backup);
        assertEquals(BackupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        // Help and privacy open intents whose data are the app_tuto and tos_and_privacy_url
        // strings.
        assertEquals(activity.getString(R.string.app_tuto), shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_privacy);
        assertEquals(activity.getString(R.string.tos_and_privacy_url), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
