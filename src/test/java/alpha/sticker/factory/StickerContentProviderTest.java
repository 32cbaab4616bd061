/*
 * Exercises the sticker content provider end to end through a ContentResolver. It lists every
 * pack's metadata, reads one pack's row and its sticker rows, then opens the sticker and tray
 * files as asset descriptors. The uri helper builds content URIs under the provider's authority,
 * and read drains an opened file into memory. The test compares the served columns and bytes with
 * what createPack stored.
 */
package alpha.sticker.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import alpha.draw.store.AppExecutors;
import alpha.draw.store.ImageBytesChecker;
import alpha.draw.store.StickerPackLoader;
import alpha.sticker.model.StickerPack;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Reads a stored pack through a ContentResolver, the way WhatsApp reads a third-party sticker app. */
@RunWith(RobolectricTestRunner.class)
public class StickerContentProviderTest {
    /**
     * Must equal the authority the provider is registered under, or the resolver finds no provider
     * for these URIs.
     */
    private static final String AUTHORITY = "alpha.sticker.maker.stickercontentprovider";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static Uri uri(String... path) {
        Uri.Builder builder = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY);
        for (String segment : path) {
            builder.appendPath(segment);
        }
        return builder.build();
    }

    /**
     * The try block closes both the descriptor and its stream; the loop copies 8 KiB at a time and
     * stops when read returns -1 at end of stream.
     */
    private byte[] read(Uri uri) throws Exception {
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r");
             InputStream in = fd.createInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void storedPackIsServedAsWhatsAppReadsIt() throws Exception {
        StickerPack pack = AppExecutors.getInstance().createPack(RuntimeEnvironment.getApplication(), "Tea", "Eve");

        boolean listed = false;
        // The listing may hold more packs than this one, so every row is scanned and a single
        // match suffices.
        try (Cursor all = resolver.query(uri("metadata"), null, null, null, null)) {
            while (all.moveToNext()) {
                listed |= pack.identifier.equals(all.getString(all.getColumnIndexOrThrow("sticker_pack_identifier")));
            }
        }
        assertTrue(listed);
        try (Cursor one = resolver.query(uri("metadata", pack.identifier), null, null, null, null)) {
            assertEquals(1, one.getCount());
            one.moveToFirst();
            assertEquals("Tea", one.getString(one.getColumnIndexOrThrow("sticker_pack_name")));
            // The publisher column carries the name given to createPack followed by " - FSM ",
            // trailing space included.
            assertEquals("Eve - FSM ", one.getString(one.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("def_icon.png", one.getString(one.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals("1", one.getString(one.getColumnIndexOrThrow("image_data_version")));
            assertEquals(0, one.getInt(one.getColumnIndexOrThrow("animated_sticker_pack")));
        }
        List<String> files = new ArrayList<>();
        try (Cursor stickers = resolver.query(uri("stickers", pack.identifier), null, null, null, null)) {
            while (stickers.moveToNext()) {
                files.add(stickers.getString(stickers.getColumnIndexOrThrow("sticker_file_name")));
                assertEquals("\u2764", stickers.getString(stickers.getColumnIndexOrThrow("sticker_emoji")));
            }
        }
        // Compared as a list, so the rows must come back in file order, not merely as the same
        // set.
        assertEquals(Arrays.asList("def_sticker1.webp", "def_sticker2.webp", "def_sticker3.webp"), files);

        Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker1.webp");
        assertEquals("image/webp", resolver.getType(stickerUri));
        // The provider must serve the stored bytes unchanged, byte for byte.
        assertArrayEquals(AppExecutors.getInstance().getStickerBytes(RuntimeEnvironment.getApplication(), pack.identifier, "def_sticker1.webp"),
                read(stickerUri));

        // The tray icon is served as PNG and decodes 96 pixels wide.
        byte[] tray = read(StickerPackLoader.buildStickerUri(pack.identifier, "def_icon.png"));
        assertTrue(ImageBytesChecker.isPng(tray));
        Bitmap icon = BitmapFactory.decodeByteArray(tray, 0, tray.length);
        assertEquals(96, icon.getWidth());
    }
}
