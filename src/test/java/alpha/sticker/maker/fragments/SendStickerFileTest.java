/*
 * Calls MainPagerFragment.sendStickerFile on a started MainActivity and checks the result. One
 * possible result is a DrareVioActivity start intent carrying the pack id, the editable flag, the
 * file path and the tags; the other is the PackSelectDialog shown under the tag "pack_selector".
 * Packs and their metadata are created through the AppExecutors singleton before the activity
 * starts. The choice is made asynchronously, so waitFor polls while idling the main looper, and
 * GiphyTabTest reuses it.
 */
package alpha.sticker.maker.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.StickerEntities;
import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.PackSelectDialog;
import alpha.sticker.maker.R;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** A file sent into a pack: straight into the given editable pack with room, else through the pack picker. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendStickerFileTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppExecutors store = AppExecutors.getInstance();

    /**
     * Polls up to 400 rounds of 25 ms with main-looper idles, then idles once more so work posted
     * during the last round runs before the final assertion.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static MainPagerFragment pager(MainActivity activity) {
        // The pager fragment is the one hosted in R.id.container.
        return (MainPagerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static boolean pickerShown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("pack_selector") instanceof PackSelectDialog;
    }

    @Test
    public void aFileGoesStraightIntoTheGivenEditablePackWithRoom() throws Exception {
        // A pack just made by createPack is the editable case with room, so the editor opens
        // directly.
        StickerPack pack = store.createPack(context, "Cats", "Ann");
        MainActivity activity = start();
        File file = new File(context.getCacheDir(), "cat.gif");
        pager(activity).sendStickerFile(file, pack.identifier, List.of("cat"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent peeked above; the tags arrive as a String
        // array built from the list passed in.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrareVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(pack.identifier, opened.getStringExtra("sticker_pack_identifier"));
        assertTrue(opened.getBooleanExtra("is_editable", false));
        assertEquals(file.getAbsolutePath(), opened.getStringExtra("import-image-or-video-file-path"));
        assertArrayEquals(new String[]{"cat"}, opened.getStringArrayExtra("import-image-or-video-tags"));
        assertTrue(!pickerShown(activity));
    }

    @Test
    public void aFullOrLockedPackOrNoPackGoesThroughThePicker() throws Exception {
        // Adding 27 stickers makes this the full pack.
        StickerPack full = store.createPack(context, "Full", "Bo");
        for (int i = 0; i < 27; i++) {
            store.addSticker(context, full, null, new Sticker("s" + i + ".webp", new ArrayList<>(), false, 10 + i));
        }
        StickerPack locked = store.createPack(context, "Locked", "Cy");
        // Saving metadata with editable set to false turns the second pack into the locked case.
        StickerEntities.StickerPackData data = new StickerEntities.StickerPackData(locked.identifier);
        data.editable = false;
        store.saveMetadata(context, data);
        MainActivity activity = start();
        File file = new File(context.getCacheDir(), "dog.gif");

        // A null id is the case with no pack given. Each case must show the picker without
        // starting any activity, and dismissNow removes the dialog at once so the next round's
        // waitFor finds a new picker, not this one.
        for (String id : new String[]{full.identifier, locked.identifier, null}) {
            pager(activity).sendStickerFile(file, id, new ArrayList<>());
            waitFor(() -> pickerShown(activity));
            assertNull(shadowOf(activity).getNextStartedActivity());
            ((PackSelectDialog) activity.getSupportFragmentManager().findFragmentByTag("pack_selector")).dismissNow();
        }
    }
}
