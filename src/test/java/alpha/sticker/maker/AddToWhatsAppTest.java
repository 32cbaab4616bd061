/*
 * Drives the pack screen under Robolectric through its add flow. openPack can replace sticker
 * slots with picked PNGs before clicking the add button. answer runs the queued for-result intent
 * through EnableStickerPackActivity and delivers that activity's result code and data back to the
 * screen. The tests cover three cases: an accepted pack with the added dialog and the preference
 * that turns it off, a pack the host refuses for having two stickers, and a device where nothing
 * answers, where the canceled result leads to the update dialog and its store button.
 */
package alpha.sticker.maker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.StickerDatabase;
import alpha.sticker.model.StickerPack;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.whatsapp.EnableStickerPackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Add to WhatsApp from the pack screen, with the WhatsApp stand-in installed or not. */
@RunWith(RobolectricTestRunner.class)
public class AddToWhatsAppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private DrareVioActivity openPack(StickerPack pack) throws Exception {
        // Zero picks leaves the pack's default stickers as they are.
        return openPack(pack, 0);
    }

    /** Opens the pack screen, picks PNG files for the first slots (the default stickers, then the empty one), adds it to WhatsApp. */
    private DrareVioActivity openPack(StickerPack pack, int picks) throws Exception {
        // setup runs the screen through create, start and resume with the pack id and the editable
        // flag.
        DrareVioActivity activity = Robolectric.buildActivity(DrareVioActivity.class, new Intent(context, DrareVioActivity.class)
                .putExtra("sticker_pack_identifier", pack.identifier).putExtra("is_editable", true)).setup().get();
        // The pack loads off the main thread, so the picks wait until the screen has it.
        DrareVioActivityTest.waitFor(() -> activity.getPack() != null);
        for (int i = 0; i < picks; i++) {
            DrareVioActivityTest.pick(activity, i, DrareVioActivityTest.png());
            // A final copy of the count for the lambda; each pick must be stored before the next
            // one, so the wait counts non-default stickers until they reach i + 1.
            int added = i + 1;
            DrareVioActivityTest.waitFor(() -> activity.getPack().getStickers().stream()
                    .filter(sticker -> !AppExecutors.isDefaultSticker(sticker.imageFileName)).count() == added);
        }
        activity.findViewById(R.id.add_to_whatsapp_button).performClick();
        // Idling the main looper lets the click's posted work run, so the for-result intent is
        // queued before callers read it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the started ENABLE_STICKER_PACK intent through the stand-in and hands its answer back. */
    private Intent answer(DrareVioActivity activity) {
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        // A copy of the sent intent is given to the host activity, and the shadow records that
        // activity's setResult call.
        Activity whatsApp = Robolectric.buildActivity(EnableStickerPackActivity.class, new Intent(sent.intent)).setup().get();
        Intent result = shadowOf(whatsApp).getResultIntent();
        // Hands the code and data to the screen as the result of the request it made with
        // sent.intent, then idles so the screen's reaction runs.
        shadowOf(activity).receiveResult(sent.intent, shadowOf(whatsApp).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        return sent.intent;
    }

    private static String message(Dialog dialog) {
        // android.R.id.message is the framework id of the view that shows an AlertDialog's
        // message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void packOfStickersAddedOnThePackScreenIsAddedAndTheAddedDialogShowsUnlessTurnedOff() throws Exception {
        AppLauncher.installWhatsApp(context);
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Suns", "Lea");
        // the three default stickers replaced and a fourth added, each from a PNG file
        DrareVioActivity activity = openPack(pack, 4);
        Intent sent = answer(activity);
        assertEquals(EnableStickerPackActivity.ACTION, sent.getAction());
        assertEquals(pack.identifier, sent.getStringExtra("sticker_pack_id"));
        assertEquals("alpha.sticker.maker.stickercontentprovider", sent.getStringExtra("sticker_pack_authority"));
        assertEquals("Suns", sent.getStringExtra("sticker_pack_name"));
        Dialog added = ShadowDialog.getLatestDialog();
        assertTrue(added.isShowing());
        assertEquals(context.getString(R.string.added_message), message(added));

        added.dismiss();
        // commit writes the preference synchronously, so the second click already sees the added
        // dialog turned off.
        context.getSharedPreferences("alpha.sticker.maker", Context.MODE_PRIVATE).edit().putBoolean("show_added_dialog_preference", false).commit();
        activity.findViewById(R.id.add_to_whatsapp_button).performClick();
        answer(activity);
        // The latest dialog is still the one dismissed above; had the second add shown a new one,
        // it would be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void packWithTooFewStickersIsRefused() throws Exception {
        AppLauncher.installWhatsApp(context);
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Few", "Max");
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        // This leaves two stickers, below the minimum of three named in the error checked below.
        database.deleteStickerFile(pack.identifier, "def_sticker3.webp");
        DrareVioActivity activity = openPack(pack);

        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        Activity whatsApp = Robolectric.buildActivity(EnableStickerPackActivity.class, new Intent(sent.intent)).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(whatsApp).getResultCode());
        assertEquals("a pack needs 3 to 30 stickers, this one has 2", shadowOf(whatsApp).getResultIntent().getStringExtra("validation_error"));
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, shadowOf(whatsApp).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // A canceled result that carries a validation error shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutWhatsAppTheUpdateDialogOffersTheStore() throws Exception {
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Lone", "Ned");
        DrareVioActivity activity = openPack(pack);
        // nothing answers the intent: the result comes back canceled with no data
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment update = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sticker_pack_not_added");
        assertNotNull(update);
        AlertDialog dialog = (AlertDialog) update.getDialog();
        assertEquals(context.getString(R.string.add_pack_fail_prompt_update_whatsapp), message(dialog));
        // Drains intents started earlier, the add request among them, so the next one read is the
        // store intent.
        while (shadowOf(activity).getNextStartedActivity() != null) {
        }
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store app's package, with the developer page as the intent's data.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=WhatsApp+LLC"), store.getData());
    }
}
