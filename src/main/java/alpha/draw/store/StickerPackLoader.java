package alpha.draw.store;

import alpha.sticker.model.StickerPack;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteBlobTooBigException;
import android.net.Uri;

import java.util.List;

public abstract class StickerPackLoader {
    // Loads the stored bytes of a sticker file; an entry too big to read is deleted
    public static byte[] loadStickerFileBytes(Context context, String stickerPackIdentifier, String stickerFileName, ContentResolver contentResolver) {
        StickerDatabase stickerDatabase = new StickerDatabase(context);
        stickerDatabase.openReadableDatabase();
        try {
            return stickerDatabase.getStickerImageBytes(stickerPackIdentifier, stickerFileName, false);
        } catch (SQLiteBlobTooBigException exception) {
            // Deleting needs write access, so the database is reopened writable before removing
            // the entry.
            stickerDatabase.openWritableDatabase();
            stickerDatabase.deleteStickerFile(stickerPackIdentifier, stickerFileName);
        }
        // Null is returned after the oversized entry is removed.
        return null;
    }



    /**
     * Passes true, so an invalid pack throws IllegalStateException instead of returning disabled.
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
        StickerPack stickerPack = AppExecutors.getInstance().loadPack(context, identifier);
        if (stickerPack == null) {
            return null;
        }
        // Stickers are set before validation, so the validator sees the pack with its stickers.
        stickerPack.setStickers(StickerPackLoader.fetchStickerPackStickers(context, stickerPack));

        try {
            StickerPackValidator.validate(context, stickerPack);
            stickerPack.setEnabled(true);
        } catch (IllegalStateException e) {
            // The pack is disabled before any rethrow, so the flag is set even when the caller
            // gets the exception.
            stickerPack.setEnabled(false);
            if (throwIfInvalid) {
                throw e;
            }
        }
        return stickerPack;
    }

    /**
     * appendPath percent-encodes each segment, so a "/" inside a file name becomes %2F instead of
     * an extra path level.
     */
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
}
