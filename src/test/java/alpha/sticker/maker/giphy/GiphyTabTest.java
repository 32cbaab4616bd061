/*
 * Exercises the Giphy tab (pager position 2) of MainActivity against the local Giphy server, whose
 * folder is set through a system property before each test and seeded with two two-frame GIFs, one
 * of them under "r/". Entering the tab shows a terms dialog; after it is accepted, the grid reacts
 * to rating buttons and search. A tapped GIF goes through the pack picker into DrareVioActivity,
 * which adds it to the pack. Cancelling the terms returns to the previous tab, and a For You
 * notification intent naming a GIF id also leads to the picker.
 */
package alpha.sticker.maker.giphy;

import static alpha.sticker.maker.fragments.SendStickerFileTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.sticker.maker.DrareVioActivity;
import alpha.sticker.maker.MainActivity;
import alpha.sticker.maker.PackSelectDialog;
import alpha.sticker.maker.R;
import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import alpha.sticker.maker.workers.ForYouWorker.Companion.NotificationKind;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import localgiphy.LocalGiphyServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The Giphy tab behind its terms: trending and search from the Giphy API stand-in, a tapped GIF into a pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GiphyTabTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Writes one 64x64 solid frame per colour into an animated GIF sequence with javax.imageio,
     * creating parent folders first; two colours give a two-frame file.
     */
    private static void gif(File file, int... colors) throws Exception {
        file.getParentFile().mkdirs();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : colors) {
                BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, color);
                writer.writeToSequence(new IIOImage(image, null, null), null);
            }
            writer.endWriteSequence();
        }
    }

    @Before
    public void giphyFolder() throws Exception {
        // The folder is in the app's cache dir and its path goes to LocalGiphyServer through
        // FOLDER_SETTING, so both GIFs are written before any activity issues a query.
        File folder = new File(context.getCacheDir(), "giphy");
        System.setProperty(LocalGiphyServer.FOLDER_SETTING, folder.getAbsolutePath());
        gif(new File(folder, "happy-cat.gif"), 0xFF0000, 0x00FF00);
        gif(new File(folder, "r/dancing-dog.gif"), 0x0000FF, 0xFFFF00);
    }

    private static MainActivity start() {
        // visible() attaches the activity's window so views lay out and the tab's dialog can show.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static RecyclerView grid(MainActivity activity) {
        // The RecyclerView is the first child of the giphyGrid container, not the container
        // itself.
        return (RecyclerView) ((ViewGroup) activity.findViewById(R.id.giphyGrid)).getChildAt(0);
    }

    @Test
    public void afterTheTermsTrendingAndSearchShowAndATappedGifBecomesAnAnimatedSticker() throws Exception {
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Gifs", "Ann");
        MainActivity activity = start();
        ((ViewPager2) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Moving to tab 2 without smooth scrolling brings up the terms dialog once the looper
        // idles.
        Dialog terms = ShadowDialog.getLatestDialog();
        // Accept with cb_terms unticked leaves the dialog open; once the box is ticked, accept
        // closes it and the pager stays on tab 2.
        terms.findViewById(R.id.tv_accept).performClick();
        assertTrue(terms.isShowing());
        ((CheckBox) terms.findViewById(R.id.cb_terms)).setChecked(true);
        terms.findViewById(R.id.tv_accept).performClick();
        assertFalse(terms.isShowing());
        assertEquals(2, ((ViewPager2) activity.findViewById(R.id.pager)).getCurrentItem());

        // Trending shows both GIFs, the G rating narrows the grid to one, and after going back to
        // all ratings a search for "cat" matches only happy-cat.
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 2);
        activity.findViewById(R.id.ratingG).performClick();
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 1);
        activity.findViewById(R.id.ratingAll).performClick();
        EditText search = activity.findViewById(R.id.searchInput);
        search.setText("cat");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 1);

        RecyclerView list = grid(activity);
        // A RecyclerView that was never measured binds no children, so it is measured and laid out
        // by hand before a view holder at position 0 can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 900, 1200);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pack_selector") instanceof PackSelectDialog);
        RecyclerView packs = ShadowDialog.getLatestDialog().findViewById(R.id.packsRecyclerView);
        waitFor(() -> packs.getAdapter().getItemCount() > 0);
        // The pack list in the picker dialog also needs a manual measure and layout before its
        // first row exists.
        packs.measure(1000, 2000);
        packs.layout(0, 0, 1000, 2000);
        // the newest pack comes first
        View row = packs.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Gifs", ((android.widget.TextView) row.findViewById(R.id.sticker_pack_title)).getText().toString());
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(pack.identifier, opened.getStringExtra("sticker_pack_identifier"));
        // The tags come from the GIF's name split at the hyphen: happy-cat gives happy and cat.
        assertArrayEquals(new String[]{"happy", "cat"}, opened.getStringArrayExtra("import-image-or-video-tags"));
        // Starting the editor with the picker's intent does the import; the test waits until the
        // pack holds four stickers and then checks that the last one is animated.
        Robolectric.buildActivity(DrareVioActivity.class, opened).setup();
        waitFor(() -> AppExecutors.getInstance().getStickersForPack(context, pack.identifier).size() == 4);
        List<Sticker> stickers = AppExecutors.getInstance().getStickersForPack(context, pack.identifier);
        assertTrue(stickers.get(stickers.size() - 1).animated);
    }

    @Test
    public void refusingTheTermsGoesBackToThePreviousTab() {
        MainActivity activity = start();
        ViewPager2 pager = activity.findViewById(R.id.pager);
        // Visiting tab 1 first makes it the previous tab, so cancelling the terms on tab 2 must
        // land back on 1.
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
    }

    /** A tapped For You GIF notification fetches its GIF by id and sends it on, to the pack picker. */
    @Test
    public void aForYouGifNotificationSendsItsGifIntoAPack() throws Exception {
        AppExecutors.getInstance().createPack(context, "For you gifs", "Ann");
        // The action, worker type TRENDING_GIPHY and EXTRA_ID happy-cat match a tapped For You GIF
        // notification; the GIF is fetched by that id into the cache dir as happy-cat.gif.
        Intent tap = new Intent(context, MainActivity.class).setAction("alpha.sticker.maker.ACTION_FORYOU_NOTIFICATION")
                .putExtra("EXTRA_WORKER_TYPE", NotificationKind.TRENDING_GIPHY)
                .putExtra("EXTRA_ID", "happy-cat");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().visible().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("pack_selector") instanceof PackSelectDialog);
        assertTrue(new File(context.getCacheDir(), "happy-cat.gif").length() > 0);
    }
}
