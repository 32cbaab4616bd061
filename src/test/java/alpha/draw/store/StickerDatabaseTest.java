/*
 * Checks two store rules under Robolectric. An image whose encoded bytes exceed the byte budget
 * passed to addStickerFileBytes is kept re-encoded within that budget and still shows its own
 * pixels. A created pack that loses a sticker fails validation with the minimum-size reason.
 */
package alpha.draw.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import alpha.sticker.model.StickerPack;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StickerDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void imageOverItsBudgetIsStoredRecompressedFromItsOwnPixels() {
        Bitmap image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        // A fixed seed keeps the noise the same on every run, and with it the encoded size checked
        // below.
        Random random = new Random(1);
        for (int y = 0; y < 512; y++) {
            for (int x = 0; x < 256; x++) {
                // Opaque random colours over the left half leave lossless WEBP little to compress,
                // which pushes the file past 100 KiB, while the right half stays plain blue.
                image.setPixel(x, y, 0xff000000 | random.nextInt(0xffffff));
            }
        }
        ByteArrayOutputStream webp = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, webp);
        // Guards the premise: if the input already fit the budget, the test would prove nothing
        // about recompression.
        assertTrue(webp.size() > 100 * 1024);

        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.addStickerFileBytes(webp.toByteArray(), "budget", "big.webp", 100 * 1024L, 512);

        byte[] stored = database.getStickerImageBytes("budget", "big.webp", false);
        assertTrue(stored.length <= 100 * 1024);
        Bitmap decoded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // Point (400, 256) lies in the untouched blue half; the loose thresholds allow for lossy
        // colour drift but still reject pixels that did not come from this image.
        int pixel = decoded.getPixel(400, 256);
        assertTrue(Color.blue(pixel) > 200 && Color.red(pixel) < 60);
    }

    @Test
    public void packWithTooFewStickersFailsValidation() {
        StickerPack pack = AppExecutors.getInstance().createPack(context, "Short", "Hal");
        // Created packs hold three default stickers, so removing one leaves two.
        pack.getStickers().remove(0);
        try {
            StickerPackValidator.validate(context, pack);
            // fail throws AssertionError, not IllegalStateException, so the catch below cannot
            // swallow it.
            fail();
        } catch (IllegalStateException e) {
            assertEquals(StickerPackValidator.ValidationException.Reason.STICKER_SIZE_MIN,
                    ((StickerPackValidator.ValidationException) e.getCause()).reason);
        }
    }
}
