/*
 * Exercises the AppExecutors store singleton with Robolectric's application context. It covers
 * pack creation, counting, search and sort through queryPacks, and loading through
 * StickerPackLoader and StickerDatabase. It also covers adding, reweighting and deleting stickers,
 * turning a still sticker into an animated one, and storing converted frames. Each test creates
 * its own uniquely named pack and reads back by that pack's identifier. names and files reduce
 * results to ordered lists of names or image file names for exact comparison.
 */
package alpha.draw.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppExecutorsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppExecutors store = AppExecutors.getInstance();

    private static List<String> names(List<StickerPack> packs) {
        List<String> names = new ArrayList<>();
        for (StickerPack pack : packs) {
            names.add(pack.name);
        }
        return names;
    }

    private static List<String> files(List<Sticker> stickers) {
        List<String> files = new ArrayList<>();
        for (Sticker sticker : stickers) {
            files.add(sticker.imageFileName);
        }
        return files;
    }

    @Test
    public void createdPacksAreListedCountedSearchedSortedAndLoaded() {
        // The count is read before creating, so the check is relative: exactly two more than
        // before.
        int before = store.getPackCount(context);
        StickerPack cats = store.createPack(context, "Cats", "Ann Zoo");
        store.createPack(context, "Dogs", "Bob Zoo");

        assertEquals(before + 2, store.getPackCount(context));
        // Arguments are start 0, limit 10, filter ALL and sort by NAME. "zoo" matches both
        // publishers, "Ann Zoo" and "Bob Zoo", so the search covers publishers regardless of case.
        // ASC gives Cats, Dogs and DESC reverses them.
        assertEquals(Arrays.asList("Cats", "Dogs"), names(store.queryPacks(context, 0L, 10,
                AppExecutors.PackFilter.ALL, AppExecutors.PackSortKey.NAME, AppExecutors.SortDirection.ASC, Collections.singletonList("zoo"))));
        assertEquals(Arrays.asList("Dogs", "Cats"), names(store.queryPacks(context, 0L, 10,
                AppExecutors.PackFilter.ALL, AppExecutors.PackSortKey.NAME, AppExecutors.SortDirection.DESC, Collections.singletonList("zoo"))));
        // "bob" matches only the Dogs publisher, so one result.
        assertEquals(Collections.singletonList("Dogs"), names(store.queryPacks(context, 0L, 10,
                AppExecutors.PackFilter.ALL, AppExecutors.PackSortKey.NAME, AppExecutors.SortDirection.ASC, Collections.singletonList("bob"))));

        // A fresh pack loads with tray def_icon.png, enabled, and three default stickers
        // def_sticker1 to def_sticker3.
        StickerPack loaded = StickerPackLoader.getStickerPack(context, cats.identifier);
        assertEquals("Cats", loaded.name);
        assertEquals("Ann Zoo", loaded.publisher);
        assertEquals("def_icon.png", loaded.trayImageFile);
        assertTrue(loaded.getEnabled());
        assertEquals(Arrays.asList("def_sticker1.webp", "def_sticker2.webp", "def_sticker3.webp"), files(loaded.getStickers()));
        Bitmap tray = store.loadStickerBitmap(context, cats.identifier, "def_icon.png");
        assertEquals(96, tray.getWidth());
        assertTrue(WebPUtils.isValidWebP(store.getStickerBytes(context, cats.identifier, "def_sticker1.webp")));
        // createPack also publishes a dynamic shortcut whose id is the pack identifier. The loop
        // ORs the match over every shortcut.
        boolean shared = false;
        for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(context)) {
            shared |= shortcut.getId().equals(cats.identifier);
        }
        assertTrue(shared);
    }

    @Test
    public void packReadInBulkAndWrittenBackKeepsItsFields() {
        StickerPack pack = store.createPack(context, "Birds", "Cy");
        // A new StickerDatabase must be opened before use. readStickerPacks returns plain Objects,
        // cast back to StickerPack.
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        StickerPack read = null;
        for (Object each : StickerPackLoader.readStickerPacks(database)) {
            if (((StickerPack) each).identifier.equals(pack.identifier)) {
                read = (StickerPack) each;
            }
        }
        // The pack is deleted, then its read copy is added back with version 7. Name and publisher
        // must survive, and the version must show both as the pack version and as the image data
        // version.
        database.deletePack(pack.identifier);
        read.version = 7;
        database.addPack(read);

        StickerPack back = store.loadPack(context, pack.identifier);
        assertEquals("Birds", back.name);
        assertEquals("Cy", back.publisher);
        assertEquals(7, back.version);
        assertEquals(7, database.getImageDataVersion(pack.identifier));
    }

    @Test
    public void imageAddedAsStickerIsStoredReorderedAndDeleted() {
        StickerPack pack = store.createPack(context, "Shapes", "Dee");
        Bitmap image = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        // Arguments are the file name, a mutable list holding one emoji, false, and a weight of
        // 0.5.
        Sticker sticker = new Sticker("sticker_1_abc.webp", new ArrayList<>(Collections.singletonList("\uD83D\uDE00")), false, 0.5f);
        Map<String, String> images = new HashMap<>();
        // The images map is keyed by the sticker's file name. Its value is the key that
        // BitmapCache.putNew returns for the red bitmap.
        images.put(sticker.imageFileName, BitmapCache.getInstance(context).putNew(image));
        pack.getStickers().add(sticker);
        store.addSticker(context, pack, images, sticker);

        byte[] stored = store.getStickerBytes(context, pack.identifier, sticker.imageFileName);
        assertTrue(WebPUtils.isValidWebP(stored));
        Bitmap decoded = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        assertEquals(512, decoded.getWidth());
        assertEquals(Color.RED, decoded.getPixel(256, 256));
        // Weight 0.5 placed the new sticker before the defaults. After it is re-added with weight
        // 9 it comes last, so stored order follows weight.
        assertEquals(Arrays.asList("sticker_1_abc.webp", "def_sticker1.webp", "def_sticker2.webp", "def_sticker3.webp"),
                files(store.getStickersForPack(context, pack.identifier)));

        sticker.weight = 9f;
        // Re-adding with null images still keeps the sticker's emoji list, checked below.
        store.addSticker(context, pack, null, sticker);
        assertEquals(Arrays.asList("def_sticker1.webp", "def_sticker2.webp", "def_sticker3.webp", "sticker_1_abc.webp"),
                files(store.getStickersForPack(context, pack.identifier)));
        assertArrayEquals(new Object[]{"\uD83D\uDE00"}, store.getSticker(context, pack.identifier, sticker.imageFileName).emojis.toArray());

        // deleting below three stickers refills the pack with a default one
        for (String file : Arrays.asList("def_sticker1.webp", "sticker_1_abc.webp")) {
            pack.getStickers().removeIf(s -> s.imageFileName.equals(file));
            store.addDefaultStickers(context, pack, file);
        }
        List<String> left = files(store.getStickersForPack(context, pack.identifier));
        assertEquals(Arrays.asList("def_sticker2.webp", "def_sticker3.webp", "def_sticker4.webp"), left);
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        // The deleted custom sticker has no file data left, and the refill sticker has valid WebP
        // data.
        assertNull(database.getStickerFileData("sticker_1_abc.webp", pack.identifier));
        assertTrue(WebPUtils.isValidWebP(database.getStickerFileData("def_sticker4.webp", pack.identifier).data));
    }

    @Test
    public void stillStickerConvertedToAnimatedIsStoredAsTwoFrameWebP() throws Exception {
        StickerPack pack = store.createPack(context, "Moving", "Fay");
        Sticker sticker = pack.getStickers().get(0);
        // With the pack's first default sticker and null, addSticker stores it converted: two
        // frames, at most maxSizeKb * 1024 bytes, and flagged animated.
        store.addSticker(context, pack, sticker, null);

        byte[] stored = store.getStickerBytes(context, pack.identifier, sticker.imageFileName);
        com.facebook.animated.webp.WebPImage image = WebPUtils.decodeWebP(stored);
        assertEquals(2, image.getFrameCount());
        assertTrue(stored.length <= ConversionLimits.maxSizeKb * 1024);
        assertTrue(store.getSticker(context, pack.identifier, sticker.imageFileName).animated);
    }

    @Test
    public void convertedStickerIsStoredWithItsFrames() throws Exception {
        java.io.File source = new java.io.File(context.getCacheDir(), "source.webp");
        // The placeholder raw resource is copied into a cache file because convertWebp reads from
        // a path.
        java.nio.file.Files.write(source.toPath(), WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.ANIMATED_PLACEHOLDER));
        AppExecutors.ConversionParams params = new AppExecutors.ConversionParams(0, 0, 512, 512, 512, 512, 512, 512, 512, 512,
                0, ConversionLimits.maxSizeKb * 1024L, 0, 0, 0, 0);
        StickerPayload payload = store.convertWebp(context, source.getAbsolutePath(), params, null);

        StickerPack pack = store.createPack(context, "Converted", "Gus");
        // The payload is written under def_sticker1.webp, replacing the default. It then reads
        // back as two frames, flagged animated, with a first frame of 500 ms.
        store.addStickers(context, pack.identifier, "def_sticker1.webp", payload, null);
        assertEquals(2, WebPUtils.decodeWebP(store.getStickerBytes(context, pack.identifier, "def_sticker1.webp")).getFrameCount());
        assertTrue(store.getSticker(context, pack.identifier, "def_sticker1.webp").animated);
        StickerPayload frames = store.getStickerPayload(context, pack.identifier, "def_sticker1.webp");
        assertEquals(2, frames.items.size());
        assertEquals(500, frames.items.get(0).duration);
    }
}
