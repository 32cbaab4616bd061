package alpha.sticker.maker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.StandInFolder;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import alpha.draw.store.AppExecutors;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPackImportTest {

    private final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static byte[] image(int size, int color, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** A two-frame animated sticker, so that the import keeps it as it is. */
    private static byte[] animated(int color) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String[] frames = {new File(dir, "f1.webp").getPath(), new File(dir, "f2.webp").getPath()};
        for (int i = 0; i < 2; i++) {
            try (FileOutputStream out = new FileOutputStream(frames[i])) {
                out.write(image(512, i == 0 ? color : Color.WHITE, Bitmap.CompressFormat.WEBP_LOSSLESS));
            }
        }
        File out = new File(dir, "animated.webp");
        assertEquals(1, alpha.webp.lib.WebPMux.assembleWebP(frames, new int[]{100, 100}, 0, out.getPath()));
        return java.nio.file.Files.readAllBytes(out.toPath());
    }

    private static void putFile(String path, byte[] bytes) throws IOException {
        File file = new File(StandInFolder.get("storage"), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    private static <T> T done(Task<T> task) throws InterruptedException {
        waitFor(task::isComplete);
        return task.getResult();
    }

    private void put(DocumentReference doc, Map<String, Object> fields) throws Exception {
        done(doc.set(fields));
    }

    /** Shares pack "pack-1" (identifier "shared-cats") under link "lnk1": a tray icon and stickers s1..s3. */
    private void sharePack(String name, int firstColor) throws Exception {
        Map<String, Object> link = new HashMap<>();
        link.put("listed", true);
        link.put("name", name);
        link.put("downloads", 4L);
        link.put("shared-sticker-pack", firestore.document("shared-sticker-packs/pack-1"));
        put(firestore.document("shared-links/lnk1"), link);
        Map<String, Object> pack = new HashMap<>();
        pack.put("identifier", "shared-cats");
        pack.put("name", name);
        pack.put("publisher", "Ann");
        pack.put("icon-file", "packs/pack-1/tray.png");
        put(firestore.document("shared-sticker-packs/pack-1"), pack);
        putFile("packs/pack-1/tray.png", image(96, Color.BLUE, Bitmap.CompressFormat.PNG));
        for (int i = 1; i <= 3; i++) {
            Map<String, Object> sticker = new HashMap<>();
            sticker.put("file", "packs/pack-1/s" + i + ".webp");
            sticker.put("image-file-name", "sticker_" + i + "_abc.webp");
            sticker.put("order", i);
            sticker.put("auto-tags", Arrays.asList("cat"));
            put(firestore.document("shared-sticker-packs/pack-1/stickers/s" + i), sticker);
            putFile("packs/pack-1/s" + i + ".webp", animated(i == 1 ? firstColor : Color.GREEN));
        }
    }

    private long downloads() throws Exception {
        return done(firestore.document("shared-links/lnk1").get()).getLong("downloads");
    }

    private static String[] stickerNames(StickerPack pack) {
        return pack.getStickers().stream().map(s -> s.imageFileName).sorted().toArray(String[]::new);
    }

    private static Intent waitForPackScreen(MainActivity activity) throws InterruptedException {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private MainActivity startWithLink() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost/lnk1"));
        view.setPackage("alpha.sticker.maker");
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0).get(0).activityInfo.name);
        return Robolectric.buildActivity(MainActivity.class, view).setup().get();
    }

    @Before
    public void dropThePackOfAnEarlierTest() {
        // the sticker store is one for the process
        AppExecutors.getInstance().deletePack(RuntimeEnvironment.getApplication(), "shared-cats");
    }

    @Test
    public void aSharedLinkOpenedInTheAppImportsThePackAndOpensIt() throws Exception {
        sharePack("Cats", Color.RED);
        MainActivity activity = startWithLink();

        Intent open = waitForPackScreen(activity);
        assertEquals(DrareVioActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("shared-cats", open.getStringExtra("sticker_pack_identifier"));
        assertFalse(open.getBooleanExtra("is_editable", true));
        StickerPack pack = AppExecutors.getInstance().loadPack(activity, "shared-cats");
        assertEquals("Cats", pack.name);
        assertEquals("tray.png", pack.trayImageFile);
        assertNotNull(AppExecutors.getInstance().readFileBytes(activity, "shared-cats", "tray.png", true));
        assertArrayEquals(new String[]{"sticker_1_abc.webp", "sticker_2_abc.webp", "sticker_3_abc.webp"}, stickerNames(pack));
        for (Sticker sticker : pack.getStickers()) {
            assertNotNull(AppExecutors.getInstance().readFileBytes(activity, "shared-cats", sticker.imageFileName, true));
            assertEquals(Arrays.asList("cat"), AppExecutors.getInstance().getStickerTags(activity, "shared-cats", sticker.imageFileName));
        }
        assertFalse(AppExecutors.getInstance().findSticker(activity, "shared-cats").editable);
        assertEquals(5L, downloads());
    }

    @Test
    public void selectedStickersAloneAreImportedAndAMissingOneCompletesTheImportOnce() throws Exception {
        sharePack("Cats", Color.RED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.importLinkWithStickers("https://localhost/lnk1", Arrays.asList("s2", "gone"));

        waitForPackScreen(activity);
        StickerPack pack = AppExecutors.getInstance().loadPack(activity, "shared-cats");
        // s2 takes the first placeholder's place; the other two placeholders stay
        assertArrayEquals(new String[]{"def_sticker2.webp", "def_sticker3.webp", "sticker_2_abc.webp"}, stickerNames(pack));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(5L, downloads());
        assertEquals(1L, (long) done(firestore.document("shared-links/lnk1").get()).getLong("sticker-downloads"));
    }

    @Test
    public void anImportedPackIsOverwrittenOnRequestAndRestoredWhenTheOverwriteFails() throws Exception {
        sharePack("Cats", Color.RED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.importLink("https://localhost/lnk1");
        waitForPackScreen(activity);
        byte[] first = AppExecutors.getInstance().readFileBytes(activity, "shared-cats", "sticker_1_abc.webp", true);

        // the pack changed: importing it again asks before overwriting the stored one
        sharePack("More cats", Color.YELLOW);
        activity.importLink("https://localhost/lnk1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pack_exist_and_is_not_editable, "Cats", "Ann"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitForPackScreen(activity);
        StickerPack pack = AppExecutors.getInstance().loadPack(activity, "shared-cats");
        assertEquals("More cats", pack.name);
        assertEquals(3, pack.getStickers().size());
        byte[] second = AppExecutors.getInstance().readFileBytes(activity, "shared-cats", "sticker_1_abc.webp", true);
        assertFalse(Arrays.equals(first, second));
        // sharing again set the count back to 4
        assertEquals(5L, downloads());

        // an overwrite whose last sticker can't be downloaded puts the stored pack back
        sharePack("Dogs", Color.BLACK);
        new File(StandInFolder.get("storage"), "packs/pack-1/s3.webp").delete();
        ShadowAlertDialog.reset();
        activity.importLink("https://localhost/lnk1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("does not exist"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        pack = AppExecutors.getInstance().loadPack(activity, "shared-cats");
        assertEquals("More cats", pack.name);
        assertArrayEquals(second, AppExecutors.getInstance().readFileBytes(activity, "shared-cats", "sticker_1_abc.webp", true));
        assertEquals(4L, downloads());
    }

    @Test
    public void aPackOfTheSameIdentifierThatIsEditableIsOnlyReported() throws Exception {
        sharePack("Cats", Color.RED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppExecutors.getInstance().createDefaultPack(activity, "Mine", "Me", "shared-cats", true, true);
        activity.importLink("https://localhost/lnk1");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog told = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.pack_exist_and_is_editable, "Mine", "Me"), shadowOf(told).getMessage().toString());
        assertFalse(told.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertEquals("Mine", AppExecutors.getInstance().loadPack(activity, "shared-cats").name);
        assertEquals(4L, downloads());
    }

    @Test
    public void aBadExpiredOrUnknownLinkIsReportedAndStoresNothing() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int packs = AppExecutors.getInstance().getPackCount(activity);
        activity.importLink("not a link");
        assertEquals(activity.getString(R.string.invalid_link), ShadowToast.getTextOfLatestToast());

        activity.importLink("https://localhost/unknown");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.expired_link), ShadowToast.getTextOfLatestToast());

        // the link is there but its pack is gone
        Map<String, Object> link = new HashMap<>();
        link.put("listed", true);
        link.put("shared-sticker-pack", firestore.document("shared-sticker-packs/gone"));
        put(firestore.document("shared-links/expired"), link);
        activity.importLink("https://localhost/expired");
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertEquals(activity.getString(R.string.expired_link), ShadowToast.getTextOfLatestToast());

        assertEquals(packs, AppExecutors.getInstance().getPackCount(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
