/*
 * Robolectric tests that drive DrareVioActivity through intents and its sticker list, then check
 * the outcome in the AppExecutors store, which the activity updates from background threads.
 * Helpers write input files of each kind into the app's cache directory. openPack feeds a file to
 * the screen as a launch extra, while pick answers the screen's GET_CONTENT request with it.
 * waitFor polls the store or the views while running the main looper, because results arrive
 * asynchronously. assertAdded then checks the newest stored sticker. The tests share one store
 * singleton, and the cache file names are fixed, so each helper call overwrites the previous file.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.BitmapTools;
import alpha.draw.store.ConversionLimits;
import alpha.draw.store.StickerPayload;
import alpha.draw.store.WebPUtils;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.webp.lib.WebPMux;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.recyclerview.widget.RecyclerView;
import app.drarevio.StickerTouchCallback;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The pack screen: opening a pack, reordering its stickers, adding stickers from files. */
@RunWith(RobolectricTestRunner.class)
public class DrareVioActivityTest {
    /**
     * The Robolectric application; every file, resource and store call in these tests goes through
     * it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same store singleton the activity writes to, so the tests read exactly what the screen
     * persisted.
     */
    private final AppExecutors store = AppExecutors.getInstance();

    /** Runs the main looper until the condition holds (background work runs on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of idling plus a 50 ms sleep, about 30 seconds in all. Idling runs
        // callbacks the background threads posted to the main thread, and the sleep gives those
        // threads time to run.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle flushes callbacks posted after the final check. The assertion makes a
        // timeout fail the test instead of returning as if the condition held.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Keeps the stickers' order, so comparing two of these lists also checks ordering.
     */
    private static List<String> files(List<Sticker> stickers) {
        List<String> files = new ArrayList<>();
        for (Sticker sticker : stickers) files.add(sticker.imageFileName);
        return files;
    }

    /**
     * setClass fixes the target whatever the caller set. setup() takes the activity through
     * create, start and resume and makes it visible.
     */
    private DrareVioActivity open(Intent intent) {
        intent.setClass(context, DrareVioActivity.class);
        return Robolectric.buildActivity(DrareVioActivity.class, intent).setup().get();
    }

    private DrareVioActivity openPack(String id, String file) throws InterruptedException {
        // The count before launch lets the wait detect exactly one new sticker.
        int before = store.getStickersForPack(context, id).size();
        DrareVioActivity activity = open(new Intent().putExtra("sticker_pack_identifier", id).putExtra("is_editable", true)
                .putExtra("import-image-or-video-file-path", file));
        // Both a new sticker and any toast end the wait, so the failure path returns too. Callers
        // decide which case happened.
        waitFor(() -> store.getStickersForPack(context, id).size() == before + 1
                || ShadowToast.getLatestToast() != null);
        return activity;
    }

    /**
     * A solid red 64x64 PNG. It is static so other tests can share it, and each call rewrites
     * cache/in.png.
     */
    static File png() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Taps the slot at position and answers the screen's GET_CONTENT with the file, as a user picks it. */
    static void pick(DrareVioActivity activity, int position, File file) {
        // A RecyclerView binds no view holders until it has been measured and laid out. Without
        // this pass, findViewHolderForAdapterPosition would find nothing to click.
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sticker).performClick();
        // Taking the started-for-result intent also consumes it. Its action must be GET_CONTENT,
        // and the result then delivers the file's Uri as the picked content.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * An animated GIF of three solid 64x64 frames (red, green, blue), written with ImageIO's GIF
     * writer.
     */
    private File gif() throws Exception {
        File file = new File(context.getCacheDir(), "in.gif");
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            // prepareWriteSequence must come before writeToSequence and endWriteSequence after it.
            // Otherwise the frames are not written as one multi-frame image.
            writer.prepareWriteSequence(null);
            for (int color : new int[]{0xFF0000, 0x00FF00, 0x0000FF}) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color);
                writer.writeToSequence(new javax.imageio.IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }
        return file;
    }

    /**
     * Two 128x128 frames (green, then blue) are compressed to frame0.webp and frame1.webp at
     * quality 90. They are then joined into one animated WebP, each frame lasting 300 ms.
     */
    private File animatedWebP() throws Exception {
        String[] frames = new String[2];
        for (int i = 0; i < frames.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(i == 0 ? Color.GREEN : Color.BLUE);
            frames[i] = new File(context.getCacheDir(), "frame" + i + ".webp").getAbsolutePath();
            try (FileOutputStream out = new FileOutputStream(frames[i])) {
                BitmapTools.compressBitmap(bitmap, 90, out);
            }
        }
        File file = new File(context.getCacheDir(), "in.webp");
        // The test treats 1 from assembleWebP as success; any other value fails here, before a
        // broken file reaches the screen.
        assertEquals(1, WebPMux.assembleWebP(frames, new int[]{300, 300}, 0, file.getAbsolutePath()));
        return file;
    }

    /**
     * An MP4 of 5 frames at 10 frames per second, so half a second long.
     */
    private File video() throws Exception {
        File file = new File(context.getCacheDir(), "in.mp4");
        SequenceEncoder encoder = SequenceEncoder.createSequenceEncoder(file, 10);
        for (int i = 0; i < 5; i++) {
            Picture picture = Picture.create(64, 64, ColorSpace.RGB);
            byte[] rgb = picture.getPlaneData(0);
            // Each frame sets every third byte of its plane to i*50-128: -128, -78, -28, 22 and 72
            // for frames 0 to 4. This makes consecutive frames differ.
            for (int p = 0; p < rgb.length; p += 3) rgb[p] = (byte) (i * 50 - 128);
            encoder.encodeNativeFrame(picture);
        }
        encoder.finish();
        return file;
    }

    /** The newest sticker of the pack is a valid sticker file within WhatsApp's size limit, animated as given. */
    private void assertAdded(String id, int count, boolean animated) {
        // The newest sticker is the last in the store's list, and the count is checked first so
        // that lookup is meaningful.
        List<Sticker> stickers = store.getStickersForPack(context, id);
        assertEquals(count, stickers.size());
        Sticker added = stickers.get(stickers.size() - 1);
        // Stickers made from files get a name starting with sticker_, unlike the def_sticker
        // defaults.
        assertTrue(added.imageFileName.startsWith("sticker_"));
        assertEquals(animated, added.animated);
        byte[] data = store.getStickerBytes(context, id, added.imageFileName);
        assertTrue(WebPUtils.isValidWebP(data));
        // The limit is maxSizeKb kilobytes, counted as 1024 bytes each.
        assertTrue(data.length <= ConversionLimits.maxSizeKb * 1024);
        // The stored flag must agree with the data itself: animated means more than one decoded
        // frame.
        assertEquals(animated, WebPUtils.decodeWebP(data).getFrameCount() > 1);
    }

    @Test
    public void openedPackShowsItsStickersInOrderAndStoresADraggedSticker() throws Exception {
        // A new pack starts with three default stickers, so the grid shows four items counting the
        // add slot.
        StickerPack pack = store.createPack(context, "Order", "Ida");
        DrareVioActivity activity = open(new Intent().putExtra("sticker_pack_identifier", pack.identifier).putExtra("is_editable", true));
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        // three stickers and the slot to add one
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Order", ((TextView) activity.findViewById(R.id.pack_name)).getText().toString());
        assertEquals("Ida", ((TextView) activity.findViewById(R.id.pack_publisher)).getText().toString());
        // The screen's loaded stickers must be in the same order as the store's.
        assertEquals(files(store.getStickersForPack(context, pack.identifier)), files(activity.getPack().getStickers()));
        // the pack's header starts below the action bar
        int[] bar = new int[2];
        int[] tray = new int[2];
        View actionBar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        actionBar.getLocationInWindow(bar);
        activity.findViewById(R.id.tray_image).getLocationInWindow(tray);
        assertTrue(actionBar.getHeight() > 0);
        assertTrue(tray[1] >= bar[1] + actionBar.getHeight());

        // Laid out so positions 0 to 3 have view holders to drag.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // A callback of the app's own type wraps the list's adapter, and its onMove and clearView
        // are called directly to stand in for a finger drag.
        StickerTouchCallback drag = new StickerTouchCallback((StickerTouchCallback.ItemTouchAdapter) list.getAdapter());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // the empty slot takes no sticker
        assertFalse(drag.onMove(list, first, list.findViewHolderForAdapterPosition(3)));
        // The first sticker's holder moves from 0 to 1, then from 1 to 2. The order becomes
        // def_sticker2, def_sticker3, def_sticker1.
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(1));
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(2));
        // The drag ends here, and the store is then polled for the new order.
        drag.clearView(list, first);

        // The poll waits for def_sticker1 to reach index 2; the full order is then checked in one
        // assertion.
        waitFor(() -> files(store.getStickersForPack(context, pack.identifier)).get(2).equals("def_sticker1.webp"));
        assertEquals(List.of("def_sticker2.webp", "def_sticker3.webp", "def_sticker1.webp"),
                files(store.getStickersForPack(context, pack.identifier)));
        // The result intent tells the caller the pack changed and names it.
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("edit-pack-dirty-changes", false));
        assertEquals(pack.identifier, result.getStringExtra("edited-pack-identifier"));
    }

    @Test
    public void filesOfEachKindBecomeStickersOfThePack() throws Exception {
        StickerPack pack = store.createPack(context, "Files", "Jo");
        String id = pack.identifier;

        // a picked PNG goes into the empty slot
        DrareVioActivity activity = open(new Intent().putExtra("sticker_pack_identifier", id).putExtra("is_editable", true));
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // Position 3 is the add slot after the three default stickers.
        pick(activity, 3, png());
        // Waits for the screen's own pack to hold the fourth sticker, then checks what the store
        // saved.
        waitFor(() -> activity.getPack().getStickers().size() == 4);
        assertAdded(id, 4, false);
        // its slot shows the picture (red), not the button's tint over it
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        View slot = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.sticker);
        // The slot is drawn into a bitmap and its centre pixel tested as strongly red. The pixel's
        // hex value is the failure message.
        Bitmap drawn = Bitmap.createBitmap(slot.getWidth(), slot.getHeight(), Bitmap.Config.ARGB_8888);
        slot.draw(new Canvas(drawn));
        int pixel = drawn.getPixel(slot.getWidth() / 2, slot.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);

        // Each launch with a file extra adds one sticker, taking the count from 4 to 5, 6 and 7.
        // The GIF, WebP and video must all come out animated.
        openPack(id, gif().getAbsolutePath());
        assertAdded(id, 5, true);
        openPack(id, animatedWebP().getAbsolutePath());
        assertAdded(id, 6, true);
        openPack(id, video().getAbsolutePath());
        assertAdded(id, 7, true);
        // openPack also returns on a toast, so this proves none of the conversions reported an
        // error.
        assertEquals(null, ShadowToast.getLatestToast());
    }

    @Test
    public void unreadableFileEndsInTheErrorMessageAndLeavesThePack() throws Exception {
        StickerPack pack = store.createPack(context, "Broken", "Kim");
        File bad = new File(context.getCacheDir(), "bad.gif");
        // Plain ASCII text under a .gif name, so the extension suggests an image but the content
        // cannot be decoded.
        Files.write(bad.toPath(), "not an image".getBytes(StandardCharsets.US_ASCII));
        List<String> before = files(store.getStickersForPack(context, pack.identifier));

        openPack(pack.identifier, bad.getAbsolutePath());
        // Formatting error_message with an empty argument gives its fixed prefix. The toast must
        // start with it, whatever detail follows.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(context.getString(R.string.error_message, "")));
        // The failed import leaves the pack's sticker list exactly as before.
        assertEquals(before, files(store.getStickersForPack(context, pack.identifier)));
    }
    /**
     * Looks up a dynamic shortcut by id and returns null when none matches.
     */
    private ShortcutInfoCompat shortcut(String id) {
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(context)) {
            if (shortcut.getId().equals(id)) return shortcut;
        }
        return null;
    }

    @Test
    public void newPackOpensOnThePackScreenAndIsStoredWithItsDefaults() throws Exception {
        // the extras NewPackDialog passes
        DrareVioActivity activity = open(new Intent().putExtra("sticker_pack_name", "Stars").putExtra("sticker_pack_publisher", "Oz"));
        // The pack is created asynchronously, so its identifier can only be read once getPack is
        // non-null.
        waitFor(() -> activity.getPack() != null);
        String id = activity.getPack().identifier;
        assertEquals("Stars", ((TextView) activity.findViewById(R.id.pack_name)).getText().toString());

        StickerPack stored = store.loadPack(context, id);
        assertEquals("Oz", stored.publisher);
        // A new pack is stored with the three default stickers in this order.
        assertEquals(List.of("def_sticker1.webp", "def_sticker2.webp", "def_sticker3.webp"), files(store.getStickersForPack(context, id)));
        // The stored tray image decodes to a bitmap 96 pixels wide.
        assertEquals(96, store.loadStickerBitmap(context, id, stored.trayImageFile).getWidth());
        // listed where My packs reads its packs
        List<String> listed = new ArrayList<>();
        // Queried with the ALL filter, sorted by name ascending, as the My packs list does.
        for (StickerPack each : store.queryPacks(context, 0L, 100, AppExecutors.PackFilter.ALL, AppExecutors.PackSortKey.NAME,
                AppExecutors.SortDirection.ASC, Collections.emptyList())) listed.add(each.identifier);
        assertTrue(listed.contains(id));
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("edit-pack-dirty-changes", false));
        assertEquals(id, result.getStringExtra("edited-pack-identifier"));
    }

    @Test
    public void eachPackHasASharingShortcutThatGoesAwayWithIt() {
        // Creating a pack registers a dynamic shortcut whose id is the pack's identifier.
        StickerPack first = store.createPack(context, "One", "Pam");
        StickerPack second = store.createPack(context, "Two", "Quin");
        ShortcutInfoCompat shortcut = shortcut(first.identifier);
        // The shortcut's short label is the publisher, Pam, not the pack name.
        assertEquals("Pam", shortcut.getShortLabel().toString());
        assertTrue(shortcut.getCategories().contains("alpha.sticker.maker.category.IMAGE_SHARE_TARGET"));
        // The shortcut's intent carries the pack identifier as EXTRA_TEXT.
        assertEquals(first.identifier, shortcut.getIntent().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shortcut(second.identifier) != null);

        // Deleting one pack removes only its own shortcut; the second pack's shortcut stays.
        store.deletePack(context, first.identifier);
        assertEquals(null, shortcut(first.identifier));
        assertTrue(shortcut(second.identifier) != null);
    }
    @Test
    public void animatedStickerPlaysInTheGridUntilStopped() throws Exception {
        StickerPack pack = store.createPack(context, "Play", "Ray");
        // A converted animated payload is stored as a fourth sticker, so the grid shows three
        // defaults, this sticker and the add slot: five items.
        StickerPayload payload = store.convertWebp(context, animatedWebP().getAbsolutePath(), new AppExecutors.ConversionParams(0, 0, 128, 128, 128, 128,
                512, 512, 512, 512, 0, ConversionLimits.maxSizeKb * 1024L, 0, 0, 0, 0), null);
        Sticker sticker = new Sticker("sticker_1_play.webp", new ArrayList<>(), true, 0.5f);
        // The sticker joins the pack's list before addAnimatedSticker stores its data.
        pack.getStickers().add(sticker);
        store.addAnimatedSticker(context, pack, payload, sticker, null);
        // Opened without is_editable.
        DrareVioActivity activity = open(new Intent().putExtra("sticker_pack_identifier", pack.identifier));
        RecyclerView list = activity.findViewById(R.id.sticker_list);
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        // The test expects the animated sticker at position 0.
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        View play = item.findViewById(R.id.iv_play);
        View stop = item.findViewById(R.id.iv_stop);
        assertEquals(View.VISIBLE, play.getVisibility());
        // a default sticker has no play button
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_play).getVisibility());

        // The still background is captured so the wait can detect that playback swapped in a
        // different drawable.
        Drawable still = item.findViewById(R.id.sticker).getBackground();
        play.performClick();
        assertEquals(View.VISIBLE, stop.getVisibility());
        // Each poll advances the main looper's clock by 100 ms, so timed frame updates on the main
        // thread get a chance to fire.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return item.findViewById(R.id.sticker).getBackground() != still;
        });
        // Stopping must bring the play button back and hide the stop button.
        stop.performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return play.getVisibility() == View.VISIBLE;
        });
        assertEquals(View.GONE, stop.getVisibility());
    }
}
