package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.net.Uri;
import com.facebook.animated.webp.WebPImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import metadata.StickerRecord;

/**
 * Each method opens its own StickerDatabase for that call, and none keeps a connection between
 * calls.
 */
public class AppExecutors {
    private static final Bitmap blankBitmap;

    public enum PackFilter {
        ALL,
        EDITABLE,
        NO_EDITABLE
    }

    public enum PackSortKey {
        ID,
        NAME,
        AUTHOR,
        LAST_STICKER_ID
    }

    public enum SortDirection {
        ASC,
        DESC
    }

    public enum LastCreatedType {
        LAST_PACK_CREATED,
        LAST_STICKER_CREATED
    }

    public StickerPack loadPack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor packCursor = database.queryPackRow(packId);
        try {
            // Returns null when no pack row has this id. In that case the sticker query is never
            // run.
            if (!packCursor.moveToFirst()) {
                return null;
            }
            String name = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_name"));
            String publisher = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher"));
            String icon = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_icon"));
            String androidPlayStoreLink = packCursor.getString(packCursor.getColumnIndexOrThrow("android_play_store_link"));
            String iosAppLink = packCursor.getString(packCursor.getColumnIndexOrThrow("ios_app_download_link"));
            String email = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher_email"));
            String website = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_publisher_website"));
            String privacyPolicyWebsite = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_privacy_policy_website"));
            String licenseAgreementWebsite = packCursor.getString(packCursor.getColumnIndexOrThrow("sticker_pack_license_agreement_website"));
            String imageDataVersion = packCursor.getString(packCursor.getColumnIndexOrThrow("image_data_version"));
            int whatsAppWillNotCacheStickers = packCursor.getInt(packCursor.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers"));
            int isAnimated = packCursor.getInt(packCursor.getColumnIndexOrThrow("animated_sticker_pack"));
            // image_data_version must hold a decimal integer string, or Integer.valueOf throws
            // NumberFormatException. The two int columns become booleans by a non-zero test.
            StickerPack pack = new StickerPack(packId, name, publisher, icon, email, website, privacyPolicyWebsite, licenseAgreementWebsite, Integer.valueOf(imageDataVersion), whatsAppWillNotCacheStickers != 0, isAnimated != 0);
            pack.setAndroidPlayStoreLink(androidPlayStoreLink);
            pack.setImageDataVersion(iosAppLink);
            List<Sticker> stickers = new ArrayList<>();
            Cursor stickersCursor = database.queryStickerPreview(packId);
            try {
                if (stickersCursor.moveToFirst()) {
                    while (!stickersCursor.isAfterLast()) {
                        String imageFileName = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_file_name"));
                        String emojisListString = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_emoji"));
                        int isStickerAnimated = stickersCursor.getInt(stickersCursor.getColumnIndexOrThrow("is_animated_sticker"));
                        List<String> emojisList = new ArrayList<>(2);
                        // Emojis are stored comma-separated. "a,b" gives two entries, an empty
                        // string gives one empty entry, and a null column value throws here.
                        String[] emojis = emojisListString.split(",");
                        int length = emojis.length;
                        int i = 0;
                        while (i < length) {
                            String emoji = emojis[i];
                            emojisList.add(emoji);
                            i++;
                        }
                        float order = stickersCursor.getFloat(stickersCursor.getColumnIndexOrThrow("sticker_order"));
                        stickers.add(new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order));
                        stickersCursor.moveToNext();
                    }
                }
                // The sticker cursor is closed on both the normal and the throwing path. The pack
                // cursor is closed by the outer finally.
                stickersCursor.close();
                pack.setStickers(stickers);
                return pack;
            } catch (Throwable th) {
                stickersCursor.close();
                throw th;
            }
        } finally {
            packCursor.close();
        }
    }

    public void savePackTrayIcon(Context context, StickerPack pack, Bitmap trayIcon, String oldTrayIcon) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (trayIcon != null) {
            // With a null trayIcon no image is written, and only the stored icon name is updated
            // to pack.trayImageFile. Icon images use the pair 51200 and 96, the same as
            // setDefaultTrayIcon and addStickerImage.
            database.saveStickerBitmapRenamed(oldTrayIcon, trayIcon, pack.identifier, pack.trayImageFile, 51200L, 96);
        }
        database.updatePackIcon(pack.identifier, pack.trayImageFile);
        ShortcutHelper.publishShortcut(context, pack);
    }

    public void updatePackStickerFile(Context context, String packId, String fileName, boolean sticker) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updateStickerFakeAnimated(packId, fileName, sticker);
    }

    public boolean hasStickerFile(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        return database.hasDirtyFlags(packId, fileName);
    }

    public void saveMetadata(Context context, StickerRecord pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.savePackData(pack);
    }

    public Bitmap loadStickerBitmap(Context context, String packId, String fileName) {
        try {
            byte[] bs = readStickerBytes(context, packId, fileName, true);
            return BitmapTools.decodeByteArray(bs, 0, bs.length);
        } catch (IOException | BitmapTools.BitmapException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void savePack(Context context, StickerPack pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updatePackImageVersion(pack);
    }

    public byte[] getStickerBytes(Context context, String packId, String fileName) {
        try {
            return readStickerBytes(context, packId, fileName, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void updatePackData(Context context, StickerPack pack) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.updatePackAnimated(pack);
    }

    public byte[] readFileBytes(Context context, String packId, String fileName, boolean animated) {
        try {
            return readStickerBytes(context, packId, fileName, animated);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addSticker(Context context, StickerPack pack, Map<String, String> files, Sticker sticker) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (files != null) {
            Bitmap bitmap = BitmapCache.getInstance(context).getBitmap(files.get(sticker.imageFileName));
            // Runs only when files is given. The map is keyed by the sticker file name, and its
            // value is the BitmapCache key. Sticker images use the pair 102400 and 512, the same
            // as every other sticker write here.
            database.saveStickerBitmap(bitmap, pack.identifier, sticker.imageFileName, 102400L, 512);
            // Cleared after the image is rewritten from a Bitmap and before the record is saved,
            // so the stored record has flagged and animated both false.
            if (sticker.flagged) {
                sticker.flagged = false;
                sticker.animated = false;
            }
        }
        database.saveSticker(sticker, pack.identifier);
        ShortcutHelper.publishShortcut(context, pack);
    }

    public void replaceSticker(Context context, StickerPack pack, Map<String, String> files, Sticker sticker, String oldImage) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        if (files != null) {
            Bitmap bitmap = BitmapCache.getInstance(context).getBitmap(files.get(sticker.imageFileName));
            database.saveStickerBitmapRenamed(oldImage, bitmap, pack.identifier, sticker.imageFileName, 102400L, 512);
            // As in addSticker, cleared before the record is written so the saved record carries
            // the reset flags.
            if (sticker.flagged) {
                sticker.flagged = false;
                sticker.animated = false;
            }
        }
        // oldImage identifies the record being replaced, while sticker carries the new values.
        database.saveStickerRecord(oldImage, sticker, pack.identifier);
        ShortcutHelper.publishShortcut(context, pack);
    }

    public boolean hasStickerFileInPack(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        return database.isFakeAnimated(packId, fileName);
    }

    public List<String> getPackTagNames(Context context, String packId, Integer limit) {
        StickerDatabase database = new StickerDatabase(context);
        List<String> tags = new ArrayList();
        database.openReadableDatabase();
        Cursor tagsCursor = database.queryAutoTagCounts(packId, limit);
        try {
            if (tagsCursor.moveToFirst()) {
                while (!tagsCursor.isAfterLast()) {
                    String tagName = tagsCursor.getString(tagsCursor.getColumnIndexOrThrow("tag_name"));
                    tags.add(tagName);
                    tagsCursor.moveToNext();
                }
            }
            return tags;
        } finally {
            tagsCursor.close();
        }
    }

    public ArrayList<StickerPack> queryPacks(Context context, Long lastId, Integer maxResult, PackFilter filter, PackSortKey sortKey, SortDirection sortDirection, List<String> tagFilter) {
        ArrayList<StickerPack> stickerPacksList = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPacksFiltered(lastId, maxResult, filter, sortKey, sortDirection, tagFilter);
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
                    // Each pack is loaded with its own queries. An entry is whatever loadPack
                    // returns, which is null if the row is no longer found.
                    stickerPacksList.add(loadPack(context, identifier));
                    cursor.moveToNext();
                }
            }
            return stickerPacksList;
        } finally {
            cursor.close();
        }
    }

    public int getPackCount(Context context) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.countPacks();
        try {
            // Returns 0 when the count query yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public int getPackCountByFilter(Context context, PackFilter filter) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPackCount(filter);
        try {
            // Returns 0 when the filtered count query yields no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<StickerPack> getRecentlyCreatedPacks(Context context, Long packLastId, Integer maxResult, LastCreatedType type) {
        ArrayList<StickerPack> stickerPacksList = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor;
        switch (type) {
            case LAST_PACK_CREATED:
                // Both types list only EDITABLE packs, newest first. They differ only in the sort
                // key: pack id versus last sticker id.
                cursor = database.queryPacksFiltered(packLastId, maxResult, PackFilter.EDITABLE, PackSortKey.ID, SortDirection.DESC, null);
                break;
            case LAST_STICKER_CREATED:
                cursor = database.queryPacksFiltered(packLastId, maxResult, PackFilter.EDITABLE, PackSortKey.LAST_STICKER_ID, SortDirection.DESC, null);
                break;
            default:
                // Reached only if LastCreatedType gains a value not handled above.
                throw new IncompatibleClassChangeError();
        }
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndexOrThrow("sticker_pack_identifier"));
                    StickerPack pack = loadPack(context, identifier);
                    StickerRecord metadata = findSticker(context, identifier);
                    if (metadata == null) {
                        // A pack with no stored metadata gets a fresh StickerRecord, so the
                        // editable check below reads its default value.
                        metadata = new StickerRecord(identifier);
                    }
                    pack.setMetadata(metadata);
                    if (pack.getMetadata().editable) {
                        // Full packs are only listed while they still hold a default sticker
                        if (pack.getStickers().size() >= 30) {
                            Iterator<Sticker> it = pack.getStickers().iterator();
                            while (it.hasNext()) {
                                Sticker sticker = it.next();
                                if (isDefaultSticker(sticker.imageFileName)) {
                                    stickerPacksList.add(pack);
                                    // Stop at the first default sticker so a pack holding several
                                    // is added only once.
                                    break;
                                }
                            }
                        } else {
                            stickerPacksList.add(pack);
                        }
                    }
                    cursor.moveToNext();
                }
            }
            return stickerPacksList;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<StickerRecord> getPackMetadataList(Context context) {
        ArrayList<StickerRecord> metadatas = new ArrayList<>();
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor cursor = database.queryPacksWithSharedLink();
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String identifier = cursor.getString(cursor.getColumnIndex("sticker_pack_identifier"));
                    StickerRecord metadata = new StickerRecord(identifier);
                    metadata.firestoreReference = cursor.getString(cursor.getColumnIndex("firestore_reference"));
                    metadata.paymentReference = cursor.getString(cursor.getColumnIndex("payment_reference"));
                    metadata.firestoreProcessReference = cursor.getString(cursor.getColumnIndex("firestore_process_reference"));
                    metadata.firestoreSharedLinkReference = cursor.getString(cursor.getColumnIndex("firestore_shared_link_reference"));
                    metadata.editable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0;
                    metadata.setCustomTags(cursor.getString(cursor.getColumnIndex("custom_tags")));
                    metadatas.add(metadata);
                    cursor.moveToNext();
                }
            }
            return metadatas;
        } finally {
            cursor.close();
        }
    }

    public Sticker getSticker(Context context, String packId, String fileName) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        Cursor stickerCursor = database.queryFirstSticker(packId, fileName);
        try {
            // Only the first matching row is read. Returns null when there is none.
            if (stickerCursor.moveToFirst()) {
                String imageFileName = stickerCursor.getString(stickerCursor.getColumnIndex("sticker_file_name"));
                String emojisListString = stickerCursor.getString(stickerCursor.getColumnIndex("sticker_emoji"));
                int isStickerAnimated = stickerCursor.getInt(stickerCursor.getColumnIndexOrThrow("is_animated_sticker"));
                List<String> emojisList = new ArrayList<>(2);
                String[] emojis = emojisListString.split(",");
                int length = emojis.length;
                int i = 0;
                while (i < length) {
                    String emoji = emojis[i];
                    emojisList.add(emoji);
                    i++;
                }
                float order = stickerCursor.getFloat(stickerCursor.getColumnIndexOrThrow("sticker_order"));
                return new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order);
            }
            return null;
        } finally {
            stickerCursor.close();
        }
    }

    public List<String> getStickerTags(Context context, String packId, String fileName) {
        // A null limit is passed through to queryAutoTags unchanged.
        List<String> result = getStickerTagNames(context, packId, fileName, null);
        return result;
    }

    public List<String> getStickerTagNames(Context context, String packId, String fileName, Integer maxLength) {
        StickerDatabase database = new StickerDatabase(context);
        List<String> tags = new ArrayList();
        database.openReadableDatabase();
        Cursor tagsCursor = database.queryAutoTags(packId, fileName, maxLength);
        try {
            if (tagsCursor.moveToFirst()) {
                while (!tagsCursor.isAfterLast()) {
                    String tagName = tagsCursor.getString(tagsCursor.getColumnIndexOrThrow("tag_name"));
                    tags.add(tagName);
                    tagsCursor.moveToNext();
                }
            }
            return tags;
        } finally {
            tagsCursor.close();
        }
    }

    public List<Sticker> getStickersForPack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openReadableDatabase();
        List<Sticker> stickers = new ArrayList<>();
        Cursor stickersCursor = database.queryStickerPreview(packId);
        try {
            if (stickersCursor.moveToFirst()) {
                while (!stickersCursor.isAfterLast()) {
                    String imageFileName = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_file_name"));
                    String emojisListString = stickersCursor.getString(stickersCursor.getColumnIndex("sticker_emoji"));
                    int isStickerAnimated = stickersCursor.getInt(stickersCursor.getColumnIndexOrThrow("is_animated_sticker"));
                    List<String> emojisList = new ArrayList<>(2);
                    String[] emojis = emojisListString.split(",");
                    int length = emojis.length;
                    int i = 0;
                    while (i < length) {
                        String emoji = emojis[i];
                        emojisList.add(emoji);
                        i++;
                    }
                    float order = stickersCursor.getFloat(stickersCursor.getColumnIndexOrThrow("sticker_order"));
                    stickers.add(new Sticker(imageFileName, emojisList, isStickerAnimated != 0, order));
                    stickersCursor.moveToNext();
                }
            }
            return stickers;
        } finally {
            stickersCursor.close();
        }
    }

    public WebPImage getAnimatedSticker(Context context, String packId, String fileName) {
        // Passes false as the flag to readStickerBytes, while the byte and bitmap getters pass
        // true.
        return loadAnimatedSticker(context, packId, fileName, false);
    }

    public WebPImage loadAnimatedSticker(Context context, String packId, String fileName, boolean storedExt) {
        try {
            byte[] bytes = readStickerBytes(context, packId, fileName, storedExt);
            // Returns null both when readStickerBytes yields null and when it throws IOException.
            if (bytes != null) {
                return WebPUtils.decodeWebP(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long insertStickerRecord(Context context, String packId, String fileName, StickerPayload.Chunk chunk) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            // Frame numbers are shifted before the new frame is inserted, and both run in one
            // transaction. markTransactionSuccessful is reached only after both succeed.
            database.shiftFrameNumbers(packId, fileName, chunk.length, 1);
            Bitmap bitmap = BitmapCache.getInstance(context).getBitmap(chunk.label);
            long frame = database.insertFrameBitmap(bitmap, packId, fileName, chunk.offset, chunk.length, 81920L, 512);
            database.markTransactionSuccessful();
            // Returns whatever insertFrameBitmap gives for the new frame.
            return frame;
        } finally {
            database.endTransaction();
        }
    }

    public void addStickerAndFillDefaults(Context context, String packId, String fileName, StickerPack pack, String excluded) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            float baselineOrder;
            if (excluded != null) {
                Sticker original = getSticker(context, pack.identifier, excluded);
                // With excluded set, the sticker takes the order of the sticker named excluded in
                // the target pack, or stickerSortKey(excluded) when no such sticker is found.
                baselineOrder = original != null ? original.order : stickerSortKey(excluded).floatValue();
            } else {
                Iterator<Sticker> it = pack.getStickers().iterator();
                float max = 0.0f;
                while (it.hasNext()) {
                    max = Math.max(max, it.next().order);
                }
                // Otherwise it goes one past the highest order in the pack. Orders 1, 2 and 3 give
                // 4.0, and an empty pack gives 1.0 because the maximum starts at 0.
                baselineOrder = 1.0f + max;
            }
            database.updateStickerOrder(packId, fileName, pack.identifier, baselineOrder, excluded);
            // The content entry is deleted under packId and inserted under pack.identifier, so the
            // entry moves from the source pack to the target pack.
            Uri stickerUri = StickerPackLoader.buildStickerUri(packId, fileName);
            context.getContentResolver().delete(stickerUri, null, null);
            ContentValues contentValues = new ContentValues();
            contentValues.put("isIcon", Boolean.FALSE);
            contentValues.put("isSticker", Boolean.TRUE);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, fileName), contentValues);
            // Reloaded after the order update, so the count below reflects that write. Fewer than
            // three stickers triggers the refill.
            StickerPack structuredPack = loadPack(context, packId);
            int stickerCount = structuredPack.getStickers().size();
            List<String> defStickerNames = new ArrayList<>();
            if (stickerCount < 3) {
                List<String> emojis = new ArrayList();
                int existing = 0;
                // Fill the source pack back up to three stickers, skipping default names already in use
                while (stickerCount < existing + 3) {
                    // The name comes from the running count: 0 to 3 give def_sticker1.webp to
                    // def_sticker4.webp, and anything higher gets def_sticker_ plus a 10-character
                    // random suffix.
                    String defStickerFile = stickerCount != 0 ? stickerCount != 1 ? stickerCount != 2 ? stickerCount != 3 ? String.format("def_sticker_%s.webp", ImageFileUtils.randomAlphanumeric(10)) : "def_sticker4.webp" : "def_sticker3.webp" : "def_sticker2.webp" : "def_sticker1.webp";
                    Iterator<Sticker> it2 = structuredPack.getStickers().iterator();
                    boolean overwrite = false;
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        }
                        Sticker sticker = it2.next();
                        if (sticker.imageFileName.equals(defStickerFile)) {
                            overwrite = true;
                            break;
                        }
                    }
                    if (overwrite) {
                        existing++;
                    } else {
                        float order1 = stickerSortKey(defStickerFile);
                        Sticker newSticker = new Sticker(defStickerFile, emojis, false, order1);
                        // Adding to the in-memory list lets later passes see this name when
                        // checking for a clash.
                        structuredPack.getStickers().add(newSticker);
                        byte[] raw = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.STICKER);
                        database.addStickerFileBytes(raw, structuredPack.identifier, defStickerFile, 102400L, 512);
                        database.saveSticker(newSticker, structuredPack.identifier);
                        defStickerNames.add(defStickerFile);
                    }
                    stickerCount++;
                }
            }
            // Change entries for the added defaults are inserted only after all of their files and
            // records are written.
            if (defStickerNames.size() > 0) {
                ContentValues notificationContentValues = new ContentValues();
                notificationContentValues.put("isIcon", Boolean.FALSE);
                notificationContentValues.put("isSticker", Boolean.TRUE);
                Iterator<String> it3 = defStickerNames.iterator();
                while (it3.hasNext()) {
                    Uri templateUri = StickerPackLoader.buildStickerUri(structuredPack.identifier, it3.next());
                    context.getContentResolver().insert(templateUri, notificationContentValues);
                }
            }
            // Reached only when every step above finished without throwing.
            database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        // Runs after endTransaction, and is skipped if anything inside the transaction threw.
        ShortcutHelper.publishShortcut(context, pack);
    }

    public void deletePack(Context context, String packId) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.deletePack(packId);
        ShortcutHelper.removeShortcutsFor(context, packId);
    }

    public StickerPack createPack(Context context, String name, String publisher) {
        // The identifier comes from newUniqueStickerName, and the duplicate check is skipped.
        return createDefaultPack(context, name, publisher, newUniqueStickerName(context), true, false);
    }

    public StickerPack createDefaultPack(Context context, String name, String publisher, String identifier, boolean parseFolder, boolean verifyDuplicate) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        // With verifyDuplicate false no existence check is made. With it true, an existing row
        // makes the method throw SQLiteConstraintException before anything is written.
        if (!verifyDuplicate || !database.hasPackRow(identifier)) {
            StickerPack pack = new StickerPack(identifier, name, publisher, "def_icon.png", "", "", "", "", 1, false, false);
            List<Sticker> stickers = new ArrayList<>();
            List<String> emojis = new ArrayList<>();
            // The three defaults share one empty emoji list and take orders 1 to 3. These are the
            // same names the refill in addStickerAndFillDefaults uses for counts 0 to 2.
            Sticker sticker1 = new Sticker("def_sticker1.webp", emojis, false, 1.0f);
            Sticker sticker2 = new Sticker("def_sticker2.webp", emojis, false, 2.0f);
            Sticker sticker3 = new Sticker("def_sticker3.webp", emojis, false, 3.0f);
            stickers.add(sticker1);
            stickers.add(sticker2);
            stickers.add(sticker3);
            pack.setStickers(stickers);
            database.addPack(pack);
            Bitmap bitmap = BitmapTools.decodeResource(context.getResources(), ImageResources.ICON);
            database.addStickerFileFromBitmap(bitmap, pack.identifier, "def_icon.png", 51200L, 96);
            byte[] stickerBytes = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.STICKER);
            // One raw resource is written three times, once under each default name.
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker1.webp", 102400L, 512);
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker2.webp", 102400L, 512);
            database.addStickerFileBytes(stickerBytes, pack.identifier, "def_sticker3.webp", 102400L, 512);
            // Metadata is stored only when parseFolder is false, and is then marked not editable.
            // createPack passes true, so its packs get no record here.
            if (!parseFolder) {
                StickerRecord metadata = new StickerRecord(identifier);
                metadata.editable = false;
                pack.setMetadata(metadata);
                database.addPackData(metadata);
            }
            Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, "def_icon.png");
            ContentValues iconContentValues = new ContentValues();
            // The tray icon entry is flagged as icon and not sticker, the reverse of the three
            // sticker entries below.
            iconContentValues.put("isIcon", true);
            iconContentValues.put("isSticker", false);
            context.getContentResolver().insert(stickerUri, iconContentValues);
            ContentValues stickerContentValues = new ContentValues();
            stickerContentValues.put("isIcon", false);
            stickerContentValues.put("isSticker", true);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker1.webp"), stickerContentValues);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker2.webp"), stickerContentValues);
            context.getContentResolver().insert(StickerPackLoader.buildStickerUri(pack.identifier, "def_sticker3.webp"), stickerContentValues);
            ShortcutHelper.publishShortcut(context, pack);
            return pack;
        }
        throw new SQLiteConstraintException(String.format("Duplicated pack %s", identifier));
    }

    public void addTags(Context context, String packId, String fileName, String[] value) {
        // A null or empty array does nothing and opens no database.
        if (!(value == null || value.length <= 0)) {
            StickerDatabase database = new StickerDatabase(context);
            database.openWritableDatabase();
            database.beginTransaction();
            try {
                int length = value.length;
                int i = 0;
                while (i < length) {
                    String tag = value[i];
                    // Null and empty entries are skipped, so an array of only such entries commits
                    // an empty transaction.
                    if (tag != null && !tag.isEmpty()) {
                        // toLowerCase() uses the default locale, so case folding follows the
                        // device language. Tags differing only in case are stored as the same
                        // string.
                        database.addAutoTag(packId, fileName, tag.toLowerCase());
                    }
                    i++;
                }
                database.markTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    public void addStickerImage(Context context, String packId, String fileName, String stickerName, byte[] array) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        database.beginTransaction();
        try {
            // The image write and the icon change share one transaction. markTransactionSuccessful
            // is reached only if both succeed.
            database.saveStickerFileBytesAware(stickerName, array, packId, fileName, 51200L, 96);
            database.updatePackIcon(packId, fileName);
            database.markTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public void setDefaultTrayIcon(Context context, StickerPack pack, String oldIcon) {
        StickerDatabase database = new StickerDatabase(context);
        database.openWritableDatabase();
        Bitmap trayIcon = BitmapTools.decodeResource(context.getResources(), ImageResources.ICON);
        // Set before updatePackIcon so the stored icon name and the pack object both hold
        // def_icon.png.
        pack.trayImageFile = "def_icon.png";
        database.saveStickerBitmapRenamed(oldIcon, trayIcon, pack.identifier, "def_icon.png", 51200L, 96);
        database.updatePackIcon(pack.identifier, pack.trayImageFile);
        Uri stickerUri = StickerPackLoader.buildStickerUri(pack.identifier, "def_icon.png");
        ContentValues iconContentValues = new ContentValues();
        iconContentValues.put("isIcon", true);
        iconContentValues.put("isSticker", false);
        context.getContentResolver().insert(stickerUri, iconContentValues);
        ShortcutHelper.publishShortcut(context, pack);
    }

}
