/*
 * Robolectric tests for page 3 of MainActivity's pager, the list of stickers found in the folders
 * that WhatsAppStickerListFragment.Companion.stickerFolders() names. The first test writes two
 * one-colour WebP files into the first of those folders and waits for two sticker rows. It then
 * taps the red one, passes through PackSelectDialog and the new-pack dialog, and checks that
 * DrareVioActivity is started with the pack name and the path of a byte-identical copy of the red
 * file. The second test writes no files and expects the empty-state text and an empty adapter.
 */
package app.packlist;

import static alpha.sticker.maker.fragments.SendStickerFileTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.PackSelectDialog;
import alpha.sticker.maker.R;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The WhatsApp tab lists the stickers in WhatsApp's folder; a tapped one goes into a pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsAppStickerListFragmentTest {

    /**
     * setup() and visible() attach the views; the page change skips the smooth scroll, and idle()
     * runs the main-looper work it queued so the page's views can be looked up.
     */
    private static MainActivity startOnTab3() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Creates the folder if needed and writes a 512×512 bitmap of one colour as lossless WebP.
     */
    private static File sticker(File folder, String name, int color) throws Exception {
        folder.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, out);
        }
        return file;
    }

    /**
     * Only view type 0 counts as a sticker row; positions of any other type are skipped.
     */
    private static int stickerRows(RecyclerView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) count++;
        }
        return count;
    }

    @Test
    public void theFolderStickersShowAndATappedOneGoesIntoANewPack() throws Exception {
        // The file goes into the first folder the fragment scans, so the tab can list it.
        File folder = WhatsAppStickerListFragment.Companion.stickerFolders().get(0);
        File red = sticker(folder, "red.webp", Color.RED);
        sticker(folder, "blue.webp", Color.BLUE);
        MainActivity activity = startOnTab3();
        RecyclerView list = activity.findViewById(R.id.whatsapp_sticker_list);
        waitFor(() -> stickerRows(list) == 2);
        // Once stickers are listed, the empty-state text must be GONE.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_no_whatsapp_stickers).getVisibility());

        // Measures and lays the list out at 1080×1920 so view holders are bound and one can be
        // found for the red row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The red row is found by the stable id the test expects, the hashCode of the file's Uri;
        // if no row matches, redRow stays -1, no holder is found and the click throws.
        int redRow = -1;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0 && list.getAdapter().getItemId(i) == Uri.fromFile(red).hashCode()) redRow = i;
        }
        list.findViewHolderForAdapterPosition(redRow).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pack_selector") instanceof PackSelectDialog);

        // no pack yet: a new one is made for the sticker
        ShadowDialog.getLatestDialog().findViewById(R.id.b_create_pack).performClick();
        // Runs the queued work so the new-pack AlertDialog becomes the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog newPack = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both fields are taken as the first two children of the parent of the first EditText.
        LinearLayout fields = (LinearLayout) firstEditText(newPack.getWindow().getDecorView()).getParent();
        ((EditText) fields.getChildAt(0)).setText("Saved");
        ((EditText) fields.getChildAt(1)).setText("Me");
        newPack.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This is read with no idle() after the click, so the test expects the activity start to
        // happen within the click itself.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DrareVioActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Saved", opened.getStringExtra("sticker_pack_name"));
        File copy = new File(opened.getStringExtra("import-image-or-video-file-path"));
        // The path must name a different file with the same bytes, so the sticker is copied rather
        // than passed by its own path.
        assertTrue(!copy.equals(red));
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(red.toPath()), Files.readAllBytes(copy.toPath())));
    }

    @Test
    public void withNoStickersTheEmptyStateShows() throws Exception {
        MainActivity activity = startOnTab3();
        waitFor(() -> activity.findViewById(R.id.tv_no_whatsapp_stickers).getVisibility() == View.VISIBLE);
        // The adapter must have no items at all, not merely no sticker rows.
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.whatsapp_sticker_list)).getAdapter().getItemCount());
    }

    /**
     * Depth-first search returning the first EditText in child order, or null if there is none.
     */
    private static View firstEditText(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
