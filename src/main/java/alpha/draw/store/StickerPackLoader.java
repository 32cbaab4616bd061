/*
 * Reads sticker packs and their stickers from StickerDatabase and builds StickerPack model
 * objects. readStickerPacks walks a cursor over all packs and, for each pack, a second cursor over
 * its stickers. loadStickerPack instead fetches one pack and its stickers through AppExecutors,
 * then validates it and records the outcome in the pack's enabled flag. buildStickerUri forms the
 * content URI under which a sticker file is addressed.
 */
package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class StickerPackLoader {
    // Loads the stored bytes of a sticker file; an entry too big to read is deleted
    public static byte[] loadStickerFileBytes(Context context, String stickerPackIdentifier, String stickerFileName, ContentResolver contentResolver) {
        // A new StickerDatabase is created on every call and opened for reading first.
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        try {
            return stickerDatabase.getStickerImageBytes(stickerPackIdentifier, stickerFileName, false);
        } catch (SQLiteBlobTooBigException exception) {
            stickerDatabase.openWritableDatabase();
            stickerDatabase.deleteStickerFile(stickerPackIdentifier, stickerFileName);
        }
        // Null is returned after the oversized entry is removed.
        return null;
    }



    /**
     * Strict variant: a pack that fails validation makes this throw.
     */
    public static StickerPack getStickerPack(Context context, String identifier) {
        return StickerPackLoader.loadStickerPack(context, identifier, true);
    }

    /**
     * Fetches a sticker pack object from the loaded sticker packs, attaches its stickers and validates it
     *
     * @param context the context used to load the pack
     * @param identifier the id of the sticker pack
     * @param throwIfInvalid whether a failed validation is rethrown
     * @return the sticker pack, or null if none has this identifier
     */
    public static StickerPack loadStickerPack(Context context, String identifier, boolean throwIfInvalid) {
        // An unknown identifier yields null here, before any stickers are fetched.
        StickerPack stickerPack = AppExecutors.getInstance().loadPack(context, identifier);
        if (stickerPack == null) {
            return null;
        }
        stickerPack.setStickers(StickerPackLoader.fetchStickerPackStickers(context, stickerPack));

        // Validation runs after the stickers are attached, so it sees the full pack; with
        // throwIfInvalid false, an invalid pack is still returned, marked disabled.
        try {
            StickerPackValidator.validate(context, stickerPack);
            stickerPack.setEnabled(true);
        } catch (IllegalStateException e) {
            stickerPack.setEnabled(false);
            if (throwIfInvalid) {
                throw e;
            }
        }
        return stickerPack;
    }

    public static Uri buildStickerUri(String packIdentifier, String fileName) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority("alpha.sticker.maker.stickercontentprovider")
                .appendPath("stickers_asset")
                .appendPath(packIdentifier)
                .appendPath(fileName)
                .build();
    }

    /**
     * Gets the list of stickers of a sticker pack
     */
    private static List fetchStickerPackStickers(Context context, StickerPack pack) {
        return AppExecutors.getInstance().getStickersForPack(context, pack.identifier);
    }

    public static List loadStickerPacks(final Context context) {
        StickerDatabase dbHelper = new StickerDatabase(context);
        // Opened for reading before the cursors in readStickerPacks are queried.
        dbHelper.openReadableDatabase();
        return readStickerPacks(dbHelper);
    }

    public static List readStickerPacks(StickerDatabase dbHelper) {
        List<StickerPack> stickerPackList = new ArrayList<>();
        // Every pack row triggers a second query for its stickers; both cursors are closed in
        // finally blocks, even when reading a row throws.
        final Cursor c = dbHelper.queryAllPacks();
        try {
            if (c.moveToFirst()) {
                do {
                    String identifier =
                            c.getString(c.getColumnIndex("sticker_pack_identifier"));
                    String name = c.getString(c.getColumnIndex("sticker_pack_name"));
                    String publisher = c.getString(c.getColumnIndex("sticker_pack_publisher"));
                    String trayIcon = c.getString(c.getColumnIndex("sticker_pack_icon"));
                    String publisherEmail =
                            c.getString(c.getColumnIndex("sticker_pack_publisher_email"));
                    String publisherWebsite =
                            c.getString(c.getColumnIndex("sticker_pack_publisher_website"));
                    String privacyPolicyWebsite =
                            c.getString(c.getColumnIndex("sticker_pack_privacy_policy_website"));
                    String licenseAgreementWebsite =
                            c.getString(c.getColumnIndex("sticker_pack_license_agreement_website"));
                    String imageDataVersion =
                            c.getString(c.getColumnIndexOrThrow("image_data_version"));
                    int willNotCacheStickers =
                            c.getInt(c.getColumnIndexOrThrow("whatsapp_will_not_cache_stickers"));
                    int animatedStickers =
                            c.getInt(c.getColumnIndexOrThrow("animated_sticker_pack"));
                    List<Sticker> stickerList = new ArrayList<>();
                    final Cursor stickerCursor = dbHelper.queryStickerPreview(identifier);
                    try {
                        if (stickerCursor.moveToFirst()) {
                            do {
                                final String imageFile =
                                        stickerCursor.getString(stickerCursor.getColumnIndex("sticker_file_name"));
                                final String emojisConcat =
                                        stickerCursor.getString(stickerCursor.getColumnIndex("sticker_emoji"));
                                int isAnimated =
                                        stickerCursor.getInt(stickerCursor.getColumnIndexOrThrow("is_animated_sticker"));
                                List<String> emojis = new ArrayList<>(2);
                                // Example: "a,b" gives [a, b], an empty string gives one empty
                                // entry, and split drops trailing empties, so "a,," gives [a].
                                for (String em : emojisConcat.split(",")) {
                                    emojis.add(em);
                                }
                                float order = stickerCursor.getFloat(stickerCursor.getColumnIndexOrThrow("sticker_order"));
                                final Sticker sticker =
                                        new Sticker(imageFile, emojis, isAnimated != 0, order);
                                stickerList.add(sticker);
                            } while (stickerCursor.moveToNext());
                        }
                    } finally {
                        stickerCursor.close();
                    }
                    // Integer.valueOf throws NumberFormatException if image_data_version is not
                    // numeric; the column defaults to '1'.
                    final StickerPack stickerPack = new StickerPack(
                            identifier,
                            name,
                            publisher,
                            trayIcon,
                            publisherEmail,
                            publisherWebsite,
                            privacyPolicyWebsite,
                            licenseAgreementWebsite,
                            Integer.valueOf(imageDataVersion),
                            willNotCacheStickers != 0,
                            animatedStickers != 0);
                    // The stickers come from the preview query, so the list holds whatever rows
                    // that query returns.
                    stickerPack.setStickers(stickerList);
                    stickerPackList.add(stickerPack);
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }
        return stickerPackList;
    }
}
