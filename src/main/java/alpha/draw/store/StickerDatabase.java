/*
 * Stores sticker packs, their stickers, encoded image blobs, per-frame images and generated tags
 * in an SQLite database reached through StickerDatabaseHelper.getInstance, and reads them back as
 * cursors or assembled objects. A caller first opens a readable or writable handle. It then uses
 * save* methods, which check for an existing row and pick an update or an insert, or the narrower
 * add*, update*, query* and delete* methods. Most public writers build ContentValues on the
 * calling thread and run the insert, update or delete inside runLocked, a process-wide reentrant
 * lock that beginTransaction and endTransaction also hold for a whole transaction. Image writers
 * compress bitmaps or WebP bytes to a byte budget and store both the compressed copy and the
 * source, while readers decode frame blobs into BitmapCache and return cache keys. Rows in
 * stickers, stickers_data, frames_data and stickers_auto_tags are linked here only by the pair of
 * pack identifier and file name.
 */
package alpha.draw.store;

import alpha.sticker.model.Sticker;
import alpha.sticker.model.StickerPack;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.facebook.animated.webp.WebPFrame;
import com.facebook.animated.webp.WebPImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Instances hold only a context and a database handle. The constructor points lock at the static
 * GLOBAL_LOCK, so every instance serializes its writes on the same lock.
 */
public class StickerDatabase {
    /**
     * Used to read the raw placeholder resources, to look up a sticker for the placeholder choice,
     * and to reach BitmapCache and the WebP encoder.
     */
    private Context context;
    protected StickerDatabaseHelper dbHelper;
    /**
     * Null until openWritableDatabase or openReadableDatabase runs. Every query and write
     * dereferences it, so calling any of them earlier throws NullPointerException; opening again
     * replaces the handle.
     */
    protected SQLiteDatabase database;
    /**
     * Static, so all StickerDatabase objects in the process share it. Because it is reentrant, a
     * thread inside beginTransaction can still call runLocked without blocking on itself.
     */
    private static final ReentrantLock GLOBAL_LOCK = new ReentrantLock();
    protected ReentrantLock lock;
    private static final String[] PACK_COLUMNS_WITH_PUBLISHER_TEXT;
    private static final String[] PACK_COLUMNS;
    private static final String[] PACK_COLUMNS_WITH_ID;
    private static final String[] JOINED_PACK_COLUMNS;
    private static final String[] JOINED_PACK_COLUMNS_WITH_MAX_ID;
    private static final String[] PACK_DATA_COLUMNS;
    private static final String[] STICKER_COLUMNS;
    private static final String[] STICKER_COLUMNS_ORDERED;
    private static final String[] STICKER_DATA_COLUMNS;
    private static final String[] AUTO_TAG_COLUMNS;
    private static final String[] TAG_COUNT_COLUMNS;
    private static final String[] FRAME_COLUMNS;
    private static final String[] ID_COLUMN;
    private static final String[] DATA_COLUMN;
    private static final String[] DATA_SOURCE_COLUMN;
    private static final String[] IMAGE_DATA_VERSION_COLUMN;
    private static final String[] STICKER_DATA_DIRTY_COLUMNS;
    private static final String[] DIRTY_FLAG_COLUMNS;
    private static final String[] LOOPS_COLUMN;
    private static final String[] FAKE_ANIMATED_COLUMN;
    private static final String[] FRAME_ROW_COLUMNS;

    /**
     * Compresses one frame bitmap to a resolution-square image within the quality budget and
     * inserts it into frames_data. It returns the new row id, or -1 when the insert fails with a
     * constraint violation. frame_duration is raised to at least 10: 0 or 5 is stored as 10, while
     * 40 stays 40.
     */
    public long insertFrameBitmap(Bitmap source, String packIdentifier, String stickerFileName, int frameDuration, int frameNumber, long quality, int resolution) {
        // The AtomicLong is a mutable holder the lambda can write into, because a lambda captures
        // only effectively final locals. It starts at -1, so a failed insert leaves that value to
        // be returned.
        AtomicLong rowId = new AtomicLong(-1L);
        final ByteArrayOutputStream frameStream = BitmapTools.compressToSize(source, quality, resolution, resolution);
        ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", packIdentifier);
        values.put("filename", stickerFileName);
        values.put("frame_duration", Integer.max(frameDuration, 10));
        values.put("frame_nr", frameNumber);
        values.put("data", frameStream.toByteArray());
        try {
            // A constraint exception leaves runLocked after its finally has released the lock, so
            // it is caught here with the lock already free. Closing a ByteArrayOutputStream has no
            // effect, so skipping it on that path loses nothing.
            runLocked(() -> insertFrameWithId(rowId, values));
            frameStream.close();
        } catch (SQLiteConstraintException constraint) {
            constraint.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rowId.get();
    }

    /**
     * Inserts one tag row for a sticker. A row that violates a table constraint is printed and
     * dropped rather than thrown to the caller.
     */
    public void addAutoTag(final String packIdentifier, final String stickerFileName, final String tag) {
        final ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", packIdentifier);
        values.put("filename", stickerFileName);
        values.put("tag_name", tag);
        try {
            runLocked(() -> insertAutoTag(values));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the image blobs of an existing stickers_data row. data gets a copy scaled to
     * resolution x resolution within the quality budget, and data_source gets a full-size copy
     * compressed with 1024000 as its budget. is_fake_animated is reset to 0, while loops and the
     * dirty flags are not in the values and keep their stored contents. If no row matches, the
     * update changes nothing.
     */
    public void replaceStickerBitmap(Bitmap source, String oldPackIdentifier, String oldStickerFileName, long quality, int resolution) {
        // Both encodings finish before the lock is taken, so the slow compression does not block
        // other writers.
        final ByteArrayOutputStream sourceStream = BitmapTools.compressToSize(source, 1024000L, source.getWidth(), source.getHeight());
        final ByteArrayOutputStream scaledStream = BitmapTools.compressToSize(source, quality, resolution, resolution);
        ContentValues values = new ContentValues();
        values.put("data", scaledStream.toByteArray());
        values.put("data_source", sourceStream.toByteArray());
        values.put("is_fake_animated", 0);
        try {
            runLocked(() -> updateStickerDataBlob(values, oldPackIdentifier, oldStickerFileName));
            sourceStream.close();
            scaledStream.close();
        } catch (SQLiteConstraintException constraint) {
            constraint.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acquires the lock, runs the action on the calling thread and always releases the lock in
     * finally. A RuntimeException from the action, such as SQLiteConstraintException, therefore
     * reaches the caller with the lock free. Nested calls from the same thread re-enter the lock.
     */
    public void runLocked(Runnable r) {
        lock.lock();
        try {
            r.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes the lock before starting the SQLite transaction and holds it until endTransaction, so
     * other threads' runLocked writes wait for the whole transaction. Calls must be paired on one
     * thread: begin, then optionally markTransactionSuccessful, then end.
     */
    public void beginTransaction() {
        lock.lock();
        database.beginTransaction();
    }

    public void endTransaction() {
        // The transaction ends before the lock is released, so other threads stay out until it has
        // committed or rolled back. Android commits only if setTransactionSuccessful ran since
        // begin and otherwise rolls back. unlock from a thread that does not hold the lock throws
        // IllegalMonitorStateException.
        database.endTransaction();
        lock.unlock();
    }

    /**
     * Only marks the transaction on the current thread. The commit itself happens in
     * endTransaction, so this must be called between beginTransaction and endTransaction.
     */
    public void markTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    /**
     * Upsert on stickers_data keyed by pack and file name. An existing row gets new blobs and
     * loops through replaceStickerFileWithLoops; otherwise addStickerFile inserts one.
     */
    public void saveStickerFile(StickerPayload payload, String packIdentifier, String stickerFileName, long quality, int resolution) {
        if(hasStickerFile(packIdentifier, stickerFileName)) {
            replaceStickerFileWithLoops(payload, packIdentifier, stickerFileName, quality, resolution);
        } else {
            addStickerFile(payload, packIdentifier, stickerFileName, quality, resolution);
        }
    }

    /**
     * Looks up the row under the old name. If found, the row is rewritten and renamed to
     * newStickerFileName; if not, a fresh row is inserted under the new name. Example: with "a"
     * missing and new name "b", a row for "b" is inserted and no row for "a" is created.
     */
    public void saveStickerFileRenamed(String oldStickerFileName, StickerPayload payload, String packIdentifier, String newStickerFileName, long quality, int resolution) {
        if(hasStickerFile(packIdentifier, oldStickerFileName)) {
            replaceStickerFileNamed(payload, packIdentifier, newStickerFileName, oldStickerFileName, quality, resolution);
        } else {
            addStickerFile(payload, packIdentifier, newStickerFileName, quality, resolution);
        }
    }

    /**
     * Same old-name/new-name choice as saveStickerFileRenamed, but from raw bytes with no loop
     * count. The loops column is neither written on update nor set on insert.
     */
    public void saveStickerFileBytesAware(String oldStickerFileName, byte[] data, String packIdentifier, String newStickerFileName, long quality, int resolution) {
        if(hasStickerFile(packIdentifier, oldStickerFileName)) {
            replaceStickerFileBytesByName(data, packIdentifier, newStickerFileName, oldStickerFileName, quality, resolution);
        } else {
            insertStickerFileBytes(data, packIdentifier, newStickerFileName, quality, resolution);
        }
    }

    /**
     * On update the file name stays and only the blobs and the fake-animated flag change. On
     * insert the row is created with both blobs.
     */
    public void saveStickerBitmap(Bitmap source, String packIdentifier, String stickerFileName, long quality, int resolution) {
        if(hasStickerFile(packIdentifier, stickerFileName)) {
            replaceStickerBitmap(source, packIdentifier, stickerFileName, quality, resolution);
        } else {
            addStickerFileFromBitmap(source, packIdentifier, stickerFileName, quality, resolution);
        }
    }

    /**
     * The existing row under the old name is renamed while its blobs are replaced. A missing old
     * row leads to an insert under the new name.
     */
    public void saveStickerBitmapRenamed(String oldStickerFileName, Bitmap source, String packIdentifier, String newStickerFileName, long quality, int resolution) {
        if(hasStickerFile(packIdentifier, oldStickerFileName)) {
            renameStickerFileBitmap(source, packIdentifier, newStickerFileName, oldStickerFileName, quality, resolution);
        } else {
            addStickerFileFromBitmap(source, packIdentifier, newStickerFileName, quality, resolution);
        }
    }

    /**
     * Works on the stickers table, not stickers_data, and is keyed by the old file name. An update
     * can change the name to sticker.imageFileName together with emojis, animated flag and order.
     */
    public void saveStickerRecord(String oldStickerFileName, Sticker sticker, String packIdentifier) {
        if(hasStickerByFile(oldStickerFileName, packIdentifier)) {
            updateStickerByName(oldStickerFileName, sticker, packIdentifier);
        } else {
            addSticker(sticker, packIdentifier);
        }
    }

    /**
     * Keyed by sticker.imageFileName, so this path never renames. An existing row only has its
     * emojis, animated flag and order replaced.
     */
    public void saveSticker(Sticker sticker, String packIdentifier) {
        if(hasStickerRow(sticker, packIdentifier)) {
            updateStickerEmoji(sticker, packIdentifier);
        } else {
            addSticker(sticker, packIdentifier);
        }
    }

    /**
     * packs_data upsert keyed only by the pack identifier.
     */
    public void savePackData(StickerEntities.StickerPackData packData) {
        if(hasPackDataRow(packData.packIdentifier)) {
            updatePackDataFields(packData);
        } else {
            addPackData(packData);
        }
    }

    /**
     * stickers_data upsert from a full StickerFileData. The update path writes every blob, loop
     * and flag column but keeps the pack and file name.
     */
    public void saveStickerFileData(StickerEntities.StickerFileData fileData) {
        if(hasStickerDataRow(fileData.fileName, fileData.packIdentifier)) {
            updateStickerFileRecord(fileData);
        } else {
            addStickerFileData(fileData);
        }
    }

    /**
     * Reports the schema version of the handle in database, so one of the open methods must have
     * run first.
     */
    public int getDatabaseVersion() {
        return database.getVersion();
    }

    /**
     * Comes from the helper and needs no open handle.
     */
    public String getDatabaseName() {
        return dbHelper.getDatabaseName();
    }

    /**
     * Only stores references and picks the shared lock; the database is not opened here.
     */
    public StickerDatabase(Context context) {
        lock = GLOBAL_LOCK;
        this.context = context;
        dbHelper = StickerDatabaseHelper.getInstance(context);
    }

    /**
     * One of the two open methods must run before any other method that uses database.
     * getWritableDatabase may create or upgrade the file through the helper.
     */
    public void openWritableDatabase() {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Replaces the handle in database. Later writes go through whatever handle getReadableDatabase
     * returned.
     */
    public void openReadableDatabase() {
        database = dbHelper.getReadableDatabase();
    }

    /**
     * Returns the compressed data blob, or the data_source blob when getSourceData is set, for one
     * sticker. When no stickers_data row exists it returns a bundled placeholder instead: the
     * animated one if the sticker lookup reports an animated sticker, otherwise the static one. It
     * returns null only when reading fails with IllegalStateException.
     */
    public byte[] getStickerImageBytes(String stickerPackIdentifier, String stickerFileName, boolean getSourceData) {
        Cursor cursor = null;
        byte[] bytes = null;
        try {
            // The projection holds only the requested column. The same flag is passed to
            // readDataBlob so it reads that column by name.
            cursor = database.query(
                "stickers_data",
                getSourceData?DATA_SOURCE_COLUMN:DATA_COLUMN,
                "sticker_pack_identifier =? AND filename =? ",
                new String[] {stickerPackIdentifier,stickerFileName}, null, null, null
            );
            bytes = readDataBlob(cursor, getSourceData);
            // Null here means the query matched no row.
            if(bytes == null) {
                // The sticker record is fetched only to choose between the two placeholders. A
                // null result selects the static one.
                Sticker sticker = AppExecutors.getInstance().getSticker(context, stickerPackIdentifier, stickerFileName);
                if(sticker != null && sticker.animated) {
                    bytes = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.ANIMATED_PLACEHOLDER);
                } else {
                    bytes = WebPUtils.readRawResourceBytes(context.getResources(), ImageResources.PLACEHOLDER);
                }
            }
        } catch (IllegalStateException exception) {
            exception.printStackTrace();
            bytes = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bytes;
    }

    /**
     * Reads only the first row and returns null for an empty cursor. The blob is copied through a
     * ByteArrayOutputStream, and the IOException its write declares is rethrown as an unchecked
     * IllegalStateException.
     */
    private byte[] readDataBlob(Cursor cursor, boolean withSourceData) {
        try {
            if(cursor.moveToFirst()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                os.write(cursor.getBlob(cursor.getColumnIndex(withSourceData?"data_source":"data")));
                byte[] bytes = os.toByteArray();
                os.close();
                return bytes;
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException();
        }
    }

    static {
        // In the publisher-text projection, SQL appends a fixed suffix to the stored publisher and
        // keeps the column name, so readers need no change. In every pack projection,
        // android_play_store_link is a constant string literal aliased to that name, so these
        // queries never return the value stored in that column.
        PACK_COLUMNS_WITH_PUBLISHER_TEXT = new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher || ' - FSM ' AS sticker_pack_publisher", "sticker_pack_icon", "'https://play.google.com/store/apps/details?id=com.example.stickers' AS android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
        PACK_COLUMNS = new String[]{"sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "'https://play.google.com/store/apps/details?id=com.example.stickers' AS android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
        // Adds _id. queryPackRow and the unjoined branch of queryPacksFiltered need it.
        PACK_COLUMNS_WITH_ID = new String[]{"_id", "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon", "'https://play.google.com/store/apps/details?id=com.example.stickers' AS android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email", "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website", "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers", "animated_sticker_pack"};
        // Joined projections qualify every pack column with packs. and alias it back to its plain
        // name, because packs_data also has _id and sticker_pack_identifier and bare names would
        // be ambiguous. is_editable and custom_tags come from packs_data and are NULL for packs
        // without a packs_data row under the LEFT JOIN.
        JOINED_PACK_COLUMNS = new String[]{"packs._id AS _id", "packs.sticker_pack_identifier AS sticker_pack_identifier", "packs.sticker_pack_name AS sticker_pack_name", "packs.sticker_pack_publisher AS sticker_pack_publisher", "packs.sticker_pack_icon AS sticker_pack_icon", "'https://play.google.com/store/apps/details?id=com.example.stickers' AS android_play_store_link", "packs.ios_app_download_link AS ios_app_download_link", "packs.sticker_pack_publisher_email AS sticker_pack_publisher_email", "packs.sticker_pack_publisher_website AS sticker_pack_publisher_website", "packs.sticker_pack_privacy_policy_website AS sticker_pack_privacy_policy_website", "packs.sticker_pack_license_agreement_website AS sticker_pack_license_agreement_website", "packs.image_data_version AS image_data_version", "packs.whatsapp_will_not_cache_stickers AS whatsapp_will_not_cache_stickers", "packs.animated_sticker_pack AS animated_sticker_pack", "packs_data.is_editable AS is_editable", "packs_data.custom_tags AS custom_tags"};
        // Adds MAX(stickers._id) AS max_sticker_id. It is only meaningful with the grouping by
        // packs._id used for LAST_STICKER_ID sorting.
        JOINED_PACK_COLUMNS_WITH_MAX_ID = new String[]{"packs._id AS _id", "packs.sticker_pack_identifier AS sticker_pack_identifier", "packs.sticker_pack_name AS sticker_pack_name", "packs.sticker_pack_publisher AS sticker_pack_publisher", "packs.sticker_pack_icon AS sticker_pack_icon", "'https://play.google.com/store/apps/details?id=com.example.stickers' AS android_play_store_link", "packs.ios_app_download_link AS ios_app_download_link", "packs.sticker_pack_publisher_email AS sticker_pack_publisher_email", "packs.sticker_pack_publisher_website AS sticker_pack_publisher_website", "packs.sticker_pack_privacy_policy_website AS sticker_pack_privacy_policy_website", "packs.sticker_pack_license_agreement_website AS sticker_pack_license_agreement_website", "packs.image_data_version AS image_data_version", "packs.whatsapp_will_not_cache_stickers AS whatsapp_will_not_cache_stickers", "packs.animated_sticker_pack AS animated_sticker_pack", "packs_data.is_editable AS is_editable", "packs_data.custom_tags AS custom_tags", "MAX(stickers._id) AS max_sticker_id"};
        PACK_DATA_COLUMNS = new String[]{"_id", "sticker_pack_identifier", "payment_reference", "firestore_reference", "firestore_process_reference", "firestore_shared_link_reference", "is_editable", "custom_tags"};
        // Sticker projections put a fixed default emoji in place of a NULL or empty sticker_emoji,
        // so readers always get a non-empty emoji string.
        STICKER_COLUMNS = new String[]{"sticker_file_name", "CASE WHEN sticker_emoji IS NULL OR LENGTH(sticker_emoji) == 0 THEN '\u2764' ELSE sticker_emoji END AS sticker_emoji", "is_animated_sticker"};
        STICKER_COLUMNS_ORDERED = new String[]{"_id", "sticker_pack_identifier", "sticker_file_name", "CASE WHEN sticker_emoji IS NULL OR LENGTH(sticker_emoji) == 0 THEN '\u2764' ELSE sticker_emoji END AS sticker_emoji", "is_animated_sticker", "sticker_order"};
        STICKER_DATA_COLUMNS = new String[]{"_id", "sticker_pack_identifier", "filename", "data", "data_source", "loops", "dirty_loop", "dirty_duration", "dirty_frames", "is_fake_animated"};
        AUTO_TAG_COLUMNS = new String[]{"_id", "sticker_pack_identifier", "filename", "tag_name"};
        // count_tag_name is an aggregate, valid only with the tag_name grouping that
        // queryAutoTagCounts applies.
        TAG_COUNT_COLUMNS = new String[]{"sticker_pack_identifier", "tag_name", "COUNT (tag_name) AS count_tag_name"};
        FRAME_COLUMNS = new String[]{"_id", "sticker_pack_identifier", "filename", "frame_duration", "frame_nr", "data"};
        ID_COLUMN = new String[]{"_id"};
        DATA_COLUMN = new String[]{"data"};
        DATA_SOURCE_COLUMN = new String[]{"data_source"};
        IMAGE_DATA_VERSION_COLUMN = new String[]{"image_data_version"};
        STICKER_DATA_DIRTY_COLUMNS = new String[]{"data", "loops", "dirty_duration", "dirty_frames", "dirty_loop"};
        DIRTY_FLAG_COLUMNS = new String[]{"dirty_duration", "dirty_frames", "dirty_loop"};
        LOOPS_COLUMN = new String[]{"loops"};
        FAKE_ANIMATED_COLUMN = new String[]{"is_fake_animated"};
        // Leaves out pack and file name, because the frame readers already have them from their
        // arguments or need only the id.
        FRAME_ROW_COLUMNS = new String[]{"_id", "frame_duration", "frame_nr", "data"};
    }

    /**
     * Inserts a stickers_data row with the compressed image, the original payload bytes as
     * data_source, and the payload's loop count. When compression returns null because decoding or
     * encoding failed, nothing is written and the caller gets no signal.
     */
    public void addStickerFile(StickerPayload payload, String packIdentifier, String stickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(payload.data, quality, resolution);
        if(compressedData != null) {
            final ContentValues values = new ContentValues();
            values.put("sticker_pack_identifier", packIdentifier);
            values.put("filename", stickerFileName);
            values.put("data", compressedData);
            values.put("data_source", payload.data);
            values.put("loops", payload.loops);
            try {
                runLocked(() -> insertStickerDataRow(values));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    public void addStickerFileFromBitmap(Bitmap source, String packIdentifier, String stickerFileName, long quality, int resolution) {
        // Same two encodings as replaceStickerBitmap: full-size with a 1024000 budget for
        // data_source, and resolution-square within quality for data.
        final ByteArrayOutputStream sourceStream = BitmapTools.compressToSize(source, 1024000L, source.getWidth(), source.getHeight());
        final ByteArrayOutputStream scaledStream = BitmapTools.compressToSize(source, quality, resolution, resolution);
        ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", packIdentifier);
        values.put("filename", stickerFileName);
        values.put("data", scaledStream.toByteArray());
        values.put("data_source", sourceStream.toByteArray());
        values.put("is_fake_animated", 0);
        try {
            runLocked(() -> insertStickerDataFile(values));
            sourceStream.close();
            scaledStream.close();
        } catch (SQLiteConstraintException constraint) {
            constraint.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies every remaining row of the cursor into frames_data with pack, file name, duration,
     * number and blob unchanged. Reading starts from the cursor's current position, and the cursor
     * is neither reset nor closed. Each row takes and releases the lock separately, so a failing
     * row is skipped while the rest continue.
     */
    public void addFramesFromCursor(Cursor cursor) {
        while(cursor.moveToNext()) {
            ContentValues values = new ContentValues();
            values.put("sticker_pack_identifier", cursor.getString(cursor.getColumnIndex("sticker_pack_identifier")));
            values.put("filename", cursor.getString(cursor.getColumnIndex("filename")));
            values.put("frame_duration", cursor.getInt(cursor.getColumnIndex("frame_duration")));
            values.put("frame_nr", cursor.getInt(cursor.getColumnIndex("frame_nr")));
            values.put("data", cursor.getBlob(cursor.getColumnIndex("data")));
            try {
                runLocked(() -> insertFrame(values));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies only tag_name from each remaining row and files it under newPackIdentifier and
     * stickerFileName, so tags read for one sticker can be attached to another. A cursor without a
     * tag_name column throws IllegalArgumentException from getColumnIndexOrThrow before anything
     * is inserted for that row.
     */
    public void addAutoTagsFromCursor(String newPackIdentifier, String stickerFileName, Cursor cursor) {
        while(cursor.moveToNext()) {
            final ContentValues values = new ContentValues();
            values.put("sticker_pack_identifier", newPackIdentifier);
            values.put("filename", stickerFileName);
            values.put("tag_name", cursor.getString(cursor.getColumnIndexOrThrow("tag_name")));
            try {
                runLocked(() -> insertAutoTagRow(values));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates data, data_source and loops of an existing row. There is no catch here, so an
     * SQLiteConstraintException reaches the caller after runLocked has released the lock.
     */
    public void replaceStickerFileWithLoops(StickerPayload payload, String oldPackIdentifier, String oldStickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(payload.data, quality, resolution);
        if(compressedData != null) {
            ContentValues values = new ContentValues();
            values.put("data", compressedData);
            values.put("data_source", payload.data);
            values.put("loops", payload.loops);
            runLocked(() -> updateStickerDataLoops(values, oldPackIdentifier, oldStickerFileName));
        }
    }

    /**
     * Raw-byte replacement. loops and is_fake_animated keep their stored values, and a null
     * compression result skips the update.
     */
    public void replaceStickerFileBytes(byte[] gifBytes, String oldPackIdentifier, String oldStickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(gifBytes, quality, resolution);
        if(compressedData != null) {
            ContentValues values = new ContentValues();
            values.put("data", compressedData);
            values.put("data_source", gifBytes);
            try {
                runLocked(() -> updateStickerDataRow(values, oldPackIdentifier, oldStickerFileName));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Unlike insertStickerFileBytes, this insert runs directly on database and not through
     * runLocked, so holding the lock is up to the caller.
     */
    public void addStickerFileBytes(byte[] gifBytes, String packIdentifier, String stickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(gifBytes, quality, resolution);
        if(compressedData != null) {
            final ContentValues values = new ContentValues();
            values.put("sticker_pack_identifier", packIdentifier);
            values.put("filename", stickerFileName);
            values.put("data", compressedData);
            values.put("data_source", gifBytes);
            values.put("is_fake_animated", 0);
            try {
                database.insertOrThrow("stickers_data", null, values);
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts a new row with is_fake_animated set to 0 and no loops value, so loops takes the
     * column's default.
     */
    public void insertStickerFileBytes(byte[] gifBytes, String packIdentifier, String stickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(gifBytes, quality, resolution);
        if(compressedData != null) {
            final ContentValues values = new ContentValues();
            values.put("sticker_pack_identifier", packIdentifier);
            values.put("filename", stickerFileName);
            values.put("data", compressedData);
            values.put("data_source", gifBytes);
            values.put("is_fake_animated", 0);
            try {
                runLocked(() -> insertStickerData(values));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the bytes to store in the data column. That is the input unchanged when it already
     * fits within quality bytes, a re-encoded image sized to resolution otherwise, or null when
     * decoding or encoding fails. Example: quality 100000 with an 80000-byte input returns the
     * same array, so data and data_source end up identical; a 300000-byte input is decoded and
     * re-encoded.
     */
    private byte[] compressStickerImage(byte[] gifBytes, long quality, int resolution) {
        if(gifBytes.length <= quality) {
            return gifBytes;
        }
        // Decoding as WebP also tells single-frame input from multi-frame input through
        // getFrameCount.
        WebPImage webPImage = WebPUtils.decodeWebP(gifBytes);
        byte[] outputBytes = null;
        // Takes the multi-part path only when getFrameCount() exceeds 1. Each index from 0 up to getFrameCount() is
        // rendered into its own resolution x resolution bitmap and registered in BitmapCache.
        if(webPImage.getFrameCount() > 1) {
            ArrayList<AppExecutors.FrameHolder> frames = new ArrayList<>();
            try {
                for(int i = 0; i < webPImage.getFrameCount(); ++i) {
                    WebPFrame webPFrame = webPImage.getFrame(i);
                    try {
                        AppExecutors.FrameHolder frameHolder = new AppExecutors.FrameHolder();
                        frameHolder.duration = webPFrame.getDurationMs();
                        // The target bitmap is a 1x1 ARGB_8888 bitmap scaled up to resolution x
                        // resolution. renderFrame then draws the frame at that final size.
                        Bitmap frame = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                        frame = Bitmap.createScaledBitmap(frame, resolution, resolution, true);
                        webPFrame.renderFrame(frame.getWidth(), frame.getHeight(), frame);
                        // The bitmap lives in BitmapCache, and the holder keeps only its key;
                        // buildWebP receives the holders and works from those keys.
                        frameHolder.data = BitmapCache.getInstance(context).putNew(frame);
                        frames.add(frameHolder);
                    } finally {
                        // Each WebPFrame is disposed right after rendering, even when rendering
                        // throws, so frame resources do not pile up across the loop.
                        webPFrame.dispose();
                    }
                }
                // leave some room below the size limit for the encoder
                outputBytes = AppExecutors.getInstance().buildWebP(context, frames, true, quality - 5, null);
            } catch (AppExecutors.StickerException encodingException) {
                // An encoder failure or an out-of-memory error leaves outputBytes null, which
                // every caller reads as a reason to store nothing.
                encodingException.printStackTrace();
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
            } finally {
                // Every cached frame bitmap is recycled whether encoding succeeded or not. After
                // this the keys in frames refer to recycled bitmaps and must not be drawn again.
                for(AppExecutors.FrameHolder frameHolder:frames) {
                    Bitmap bitmap = BitmapCache.getInstance(context).get(frameHolder.data);
                    if(bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
            }
        } else {
            Bitmap outputBitmap = null;
            try {
                ByteArrayOutputStream imageOutputStream;
                // Single-frame input is decoded with BitmapTools and scaled to a resolution
                // square, which stretches non-square images. It is then compressed within quality
                // bytes at that size.
                outputBitmap = BitmapTools.decodeByteArray(gifBytes, 0, gifBytes.length);
                outputBitmap = Bitmap.createScaledBitmap(outputBitmap, resolution, resolution, true);
                imageOutputStream = BitmapTools.compressToSize(outputBitmap, quality, outputBitmap.getWidth(), outputBitmap.getHeight());
                outputBytes = imageOutputStream.toByteArray();
                imageOutputStream.close();
            } catch (IOException | BitmapTools.BitmapException ioException) {
                ioException.printStackTrace();
            } finally {
                // Recycles the scaled bitmap on success and on failure. If decoding failed,
                // outputBitmap is still null and nothing is recycled.
                if(outputBitmap != null && !outputBitmap.isRecycled()) {
                    outputBitmap.recycle();
                }
            }
        }
        // Runs after both paths, so the decoded WebPImage is always released before returning.
        webPImage.dispose();
        return outputBytes;
    }

    /**
     * Emojis are stored comma-joined, so ["x","y"] becomes "x,y". An empty list gives an empty
     * string, which the sticker projections read back as the default emoji. weight becomes
     * sticker_order, the column every sticker query sorts by.
     */
    public void addSticker(Sticker sticker, String packIdentifier) {
        final ContentValues stickerValues = new ContentValues();
        stickerValues.put("sticker_pack_identifier", packIdentifier);
        stickerValues.put("sticker_file_name", sticker.imageFileName);
        stickerValues.put("sticker_emoji", TextUtils.join(",", sticker.emojis));
        stickerValues.put("is_animated_sticker", sticker.animated ?1:0);
        stickerValues.put("sticker_order", sticker.weight);
        try {
            runLocked(() -> insertSticker(stickerValues));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the packs row, then each sticker through addSticker, each under its own lock
     * acquisition. A failed pack insert does not stop the sticker inserts, and the whole is not
     * atomic unless the caller wraps it in beginTransaction and endTransaction.
     */
    public void addPack(StickerPack stickerPack) {
        ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", stickerPack.identifier);
        values.put("sticker_pack_name", stickerPack.name);
        values.put("sticker_pack_publisher", stickerPack.publisher);
        values.put("sticker_pack_icon", stickerPack.trayImageFile);
        values.put("android_play_store_link", stickerPack.androidPlayStoreLink);
        values.put("ios_app_download_link", stickerPack.imageDataVersion);
        values.put("sticker_pack_publisher_email", stickerPack.publisherEmail);
        values.put("sticker_pack_publisher_website", stickerPack.publisherWebsite);
        values.put("sticker_pack_privacy_policy_website", stickerPack.privacyPolicyWebsite);
        values.put("sticker_pack_license_agreement_website", stickerPack.licenseAgreementWebsite);
        // image_data_version is stored as text; getImageDataVersion parses it back with
        // Integer.valueOf.
        values.put("image_data_version", String.valueOf(stickerPack.version));
        values.put("whatsapp_will_not_cache_stickers", stickerPack.animated?1:0);
        values.put("animated_sticker_pack", stickerPack.licensed?1:0);
        try {
            runLocked(() -> insertPack(values));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        if(stickerPack.getStickers() != null) {
            for(Sticker sticker :stickerPack.getStickers()) {
                addSticker(sticker, stickerPack.identifier);
            }
        }
    }

    /**
     * Creates the packs_data row that carries the reference columns, the editable flag and the
     * custom tags.
     */
    public void addPackData(StickerEntities.StickerPackData packData) {
        final ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", packData.packIdentifier);
        values.put("payment_reference", packData.paymentReference);
        values.put("firestore_reference", packData.firestoreReference);
        values.put("firestore_process_reference", packData.firestoreProcessReference);
        values.put("firestore_shared_link_reference", packData.firestoreSharedLinkReference);
        values.put("is_editable", packData.editable);
        // An empty tag list is stored as NULL, and ["cat","dog"] as "cat,dog", which is the shape
        // the tag search patterns in queryPacksFiltered expect.
        values.put("custom_tags", packData.customTags.isEmpty()?null:String.join(",", packData.customTags));
        try {
            runLocked(() -> insertPackData(values));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Booleans are stored as 1 or 0; getStickerFileData reads them back by comparing with 0.
     */
    public void addStickerFileData(StickerEntities.StickerFileData stickerData) {
        final ContentValues stickerValues = new ContentValues();
        stickerValues.put("sticker_pack_identifier", stickerData.packIdentifier);
        stickerValues.put("filename", stickerData.fileName);
        stickerValues.put("data", stickerData.data);
        stickerValues.put("data_source", stickerData.dataSource);
        stickerValues.put("loops", stickerData.loops);
        stickerValues.put("dirty_loop", stickerData.dirtyLoop?1:0);
        stickerValues.put("dirty_duration", stickerData.dirtyDuration?1:0);
        stickerValues.put("dirty_frames", stickerData.dirtyFrames?1:0);
        stickerValues.put("is_fake_animated", stickerData.fakeAnimated?1:0);
        try {
            runLocked(() -> insertStickerFileData(stickerValues));
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the stickers table, not stickers_data, under the sticker's own file name. Any row
     * count above zero counts, so duplicates still give true.
     */
    public boolean hasStickerRow(Sticker sticker, String packIdentifier) {
        Cursor cursor = database.query("stickers", ID_COLUMN, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{packIdentifier, sticker.imageFileName}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The limit of "1" stops at the first match, since only presence matters.
     */
    public boolean hasStickerFile(String packIdentifier, String stickerFileName) {
        Cursor cursor = database.query("stickers_data", ID_COLUMN, "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null, "1");
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when at least one packs row has this identifier.
     */
    public boolean hasPackRow(String packIdentifier) {
        Cursor cursor = database.query("packs", ID_COLUMN, "sticker_pack_identifier =? ", new String[]{packIdentifier}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when a packs_data row exists; savePackData uses it to choose between update and insert.
     */
    public boolean hasPackDataRow(String packIdentifier) {
        Cursor cursor = database.query("packs_data", ID_COLUMN, "sticker_pack_identifier =? ", new String[]{packIdentifier}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The file name comes first and the pack second, the opposite order from hasStickerFile.
     */
    public boolean hasStickerByFile(String stickerFileName, String packIdentifier) {
        Cursor cursor = database.query("stickers", ID_COLUMN, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Same swapped parameter order as hasStickerByFile, but this one checks stickers_data.
     */
    public boolean hasStickerDataRow(String stickerFileName, String packIdentifier) {
        Cursor cursor = database.query("stickers_data", ID_COLUMN, "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads only the first matching row; a missing row reads as false.
     */
    public boolean isFakeAnimated(String packIdentifier, String stickerFileName) {
        Cursor cursor = database.query("stickers_data", FAKE_ANIMATED_COLUMN, "sticker_pack_identifier =?  AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
        try {
            if(cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("is_fake_animated")) != 0;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * True when any of the three dirty flags is set. A missing row leaves all three false and
     * returns false.
     */
    public boolean hasDirtyFlags(String packIdentifier, String stickerFileName) {
        Cursor cursor = database.query("stickers_data", DIRTY_FLAG_COLUMNS, "sticker_pack_identifier =?  AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
        boolean dirtyDuration = false, dirtyFrames = false, dirtyLoop = false;
        try {
            if(cursor.moveToNext()) {
                dirtyDuration = cursor.getInt(cursor.getColumnIndex("dirty_duration")) != 0;
                dirtyFrames = cursor.getInt(cursor.getColumnIndex("dirty_frames")) != 0;
                dirtyLoop = cursor.getInt(cursor.getColumnIndex("dirty_loop")) != 0;
            }
        } finally {
            cursor.close();
        }
        return dirtyDuration || dirtyFrames || dirtyLoop;
    }

    /**
     * Replaces the blobs and sets the new filename in the matching stickers_data row. The
     * stickers, frames_data and stickers_auto_tags rows are not touched here and keep the old
     * name.
     */
    public void renameStickerFileBitmap(Bitmap bitmap, String packIdentifier, String newStickerFileName, String oldStickerFileName, long quality, int resolution) {
        final ByteArrayOutputStream sourceStream = BitmapTools.compressToSize(bitmap, 1024000L, bitmap.getWidth(), bitmap.getHeight());
        final ByteArrayOutputStream scaledStream = BitmapTools.compressToSize(bitmap, quality, resolution, resolution);
        final ContentValues values = new ContentValues();
        values.put("filename", newStickerFileName);
        values.put("data", scaledStream.toByteArray());
        values.put("data_source", sourceStream.toByteArray());
        values.put("is_fake_animated", 0);
        try {
            runLocked(() -> updateStickerDataRenamed(values, packIdentifier, oldStickerFileName));
            sourceStream.close();
            scaledStream.close();
        } catch(SQLiteConstraintException e){
            e.printStackTrace();
        } catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Like renameStickerFileBitmap but from a payload, also writing its loop count. Only
     * stickers_data is renamed.
     */
    public void replaceStickerFileNamed(StickerPayload payload, String packIdentifier, final String newStickerFileName, String oldStickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(payload.data, quality, resolution);
        if(compressedData != null) {
            final ContentValues values = new ContentValues();
            values.put("filename", newStickerFileName);
            values.put("data", compressedData);
            values.put("data_source", payload.data);
            values.put("loops", payload.loops);
            try {
                runLocked(() -> updateStickerDataNamed(values, packIdentifier, oldStickerFileName));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Byte-array rename without loops. A null compression result leaves the row unchanged,
     * including its old name.
     */
    public void replaceStickerFileBytesByName(byte[] gifBytes, String packIdentifier, final String newStickerFileName, String oldStickerFileName, long quality, int resolution) {
        byte[] compressedData = compressStickerImage(gifBytes, quality, resolution);
        if(compressedData != null) {
            ContentValues values = new ContentValues();
            values.put("filename", newStickerFileName);
            values.put("data", compressedData);
            values.put("data_source", gifBytes);
            try {
                runLocked(() -> updateStickerDataBytes(values, packIdentifier, oldStickerFileName));
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds an editable payload. Every frames_data row for the sticker is decoded, in frame_nr
     * order, into a cached bitmap, and the stored data blob, loop count and dirty flags are added.
     * BitmapException from decoding propagates; OutOfMemoryError is thrown when decoding still
     * runs out of memory at sample size 16.
     */
    public StickerPayload getStickerPayload(String packIdentifier, String stickerFileName) throws BitmapTools.BitmapException {
        ArrayList<StickerPayload.Chunk> chunks = new ArrayList<>();
        Cursor cursor = database.query("frames_data", FRAME_ROW_COLUMNS, "sticker_pack_identifier =?  AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, "frame_nr");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 1 decodes at full size. Each retry doubles it, so attempts run at 1, 2,
            // 4, 8 and 16, and a 512-pixel frame decodes at 512, 256, 128, 64 and 32 pixels.
            options.inSampleSize = 1;
            boolean decoded = false;
            // on OutOfMemoryError drop the decoded frames and retry with a doubled sample size
            while(!decoded && options.inSampleSize <= 16) {
                try {
                    // Each attempt restarts from the first row, so frames decoded before the
                    // failure are decoded again at the smaller size. For an empty cursor
                    // moveToFirst fails and isAfterLast is true, so decoded becomes true with no
                    // chunks.
                    cursor.moveToFirst();
                    while(!cursor.isAfterLast()) {
                        byte[] frameBytes = cursor.getBlob(cursor.getColumnIndex("data"));
                        // The key comes from the frames_data row id, so row 42 gives
                        // "stickers_data_42". getFrameById builds the same key for the same row.
                        String frameCacheKey = stickerDataKey(cursor.getLong(cursor.getColumnIndex("_id")));
                        Bitmap bitmap = BitmapTools.decodeByteArray(frameBytes, 0, frameBytes.length, options);
                        chunks.add(new StickerPayload.Chunk(
                            BitmapCache.getInstance(context).put(frameCacheKey, bitmap),
                            cursor.getInt(cursor.getColumnIndex("frame_duration")),
                            cursor.getInt(cursor.getColumnIndex("frame_nr")),
                            cursor.getLong(cursor.getColumnIndex("_id"))
                        ));
                        cursor.moveToNext();
                    }
                    decoded = true;
                } catch (OutOfMemoryError error) {
                    // After a failure at 16 the size becomes 32 and the loop ends with decoded
                    // still false.
                    options.inSampleSize *= 2;
                    // Bitmaps from the failed attempt are recycled to free memory before retrying,
                    // and clearing chunks keeps one decode size in the list.
                    for(StickerPayload.Chunk chunk:chunks) {
                        Bitmap bitmap = BitmapCache.getInstance(context).get(chunk.bitmapKey);
                        if(bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    chunks.clear();
                }
            }
            if(!decoded) {
                throw new OutOfMemoryError("Error creating bitmaps from byte[]");
            }
        } finally {
            cursor.close();
        }
        // A second query reads the sticker-level blob, loop count and flags from stickers_data.
        Cursor dataCursor = database.query("stickers_data", STICKER_DATA_DIRTY_COLUMNS, "sticker_pack_identifier =?  AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
        byte[] data;
        int loops;
        boolean dirtyDuration;
        boolean dirtyFrames;
        boolean dirtyLoop;
        try {
            if(dataCursor.moveToNext()) {
                data = dataCursor.getBlob(dataCursor.getColumnIndex("data"));
                loops = dataCursor.getInt(dataCursor.getColumnIndex("loops"));
                dirtyDuration = dataCursor.getInt(dataCursor.getColumnIndex("dirty_duration")) != 0;
                dirtyFrames = dataCursor.getInt(dataCursor.getColumnIndex("dirty_frames")) != 0;
                dirtyLoop = dataCursor.getInt(dataCursor.getColumnIndex("dirty_loop")) != 0;
            } else {
                // Without a stickers_data row the payload still carries its frames, with null
                // data, zero loops and all flags false.
                data = null;
                loops = 0;
                dirtyDuration = false;
                dirtyLoop = false;
                dirtyFrames = false;
            }
        } finally {
            dataCursor.close();
        }
        StickerPayload payload = new StickerPayload(loops, chunks, data);
        payload.dirtyDuration = dirtyDuration;
        payload.dirtyFrames = dirtyFrames;
        payload.dirtyLoop = dirtyLoop;
        return payload;
    }

    /**
     * Decodes one frame at full size with no retry. It returns null when no row has that id or
     * decoding throws BitmapException; an OutOfMemoryError propagates.
     */
    public StickerPayload.Chunk getFrameById(long id) {
        Cursor cursor = database.query("frames_data", FRAME_ROW_COLUMNS, "_id =? ", new String[]{String.valueOf(id)}, null, null, null);
        StickerPayload.Chunk chunk = null;
        try {
            if(cursor.moveToFirst()) {
                byte[] frameBytes = cursor.getBlob(cursor.getColumnIndex("data"));
                String frameCacheKey = stickerDataKey(cursor.getLong(cursor.getColumnIndex("_id")));
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapTools.decodeByteArray(frameBytes, 0, frameBytes.length, options);
                chunk = new StickerPayload.Chunk(
                    BitmapCache.getInstance(context).put(frameCacheKey, bitmap),
                    cursor.getInt(cursor.getColumnIndex("frame_duration")),
                    cursor.getInt(cursor.getColumnIndex("frame_nr")),
                    cursor.getLong(cursor.getColumnIndex("_id"))
                );
            }
        } catch (BitmapTools.BitmapException exception) {
            chunk = null;
            exception.printStackTrace();
        } finally {
            cursor.close();
        }
        return chunk;
    }

    /**
     * Locale.US fixes the number format, so keys stay the same under any device locale.
     */
    private static String stickerDataKey(long id) {
        return String.format(Locale.US, "%s_%d", "stickers_data", id);
    }

    /**
     * Rewrites every column of one frames_data row, pack and file name included, so the row can
     * also be moved to another sticker. The duration is raised to at least 10. Unlike
     * insertFrameBitmap, nothing is caught here.
     */
    public void updateFrame(Bitmap frame, String stickerPackIdentifier, String stickerFileName, int duration, int number, long quality, int resolution, long frameId) {
        final ByteArrayOutputStream bos = BitmapTools.compressToSize(frame, quality, resolution, resolution);
        final ContentValues values = new ContentValues();
        values.put("sticker_pack_identifier", stickerPackIdentifier);
        values.put("filename", stickerFileName);
        values.put("frame_duration", Integer.max(duration, 10));
        values.put("frame_nr", number);
        values.put("data", bos.toByteArray());
        runLocked(() -> updateFrameByRowId(values, frameId));
        try {
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs inside runLocked and stores the row id that insertOrThrow returns.
     */
    private void insertFrameWithId(AtomicLong rowId, ContentValues values) {
        rowId.set(database.insertOrThrow("frames_data", null, values));
    }

    /**
     * Removes all sticker-level rows of a pack under one lock acquisition.
     */
    private void clearStickerPack(final String stickerPackIdentifier) {
        runLocked(() -> deleteStickerPackRows(stickerPackIdentifier));
    }

    /**
     * Every insert helper uses insertOrThrow, which throws SQLException, or
     * SQLiteConstraintException on a constraint violation, instead of returning -1. The callers'
     * catch blocks depend on that. Each helper expects to run inside runLocked.
     */
    private void insertPack(ContentValues values) {
        database.insertOrThrow("packs", null, values);
    }

    private void insertPackData(ContentValues values) {
        database.insertOrThrow("packs_data", null, values);
    }

    private void insertSticker(ContentValues values) {
        database.insertOrThrow("stickers", null, values);
    }

    /**
     * The four stickers_data insert helpers are identical; their callers differ only in the values
     * they build.
     */
    private void insertStickerData(ContentValues values) {
        database.insertOrThrow("stickers_data", null, values);
    }

    private void insertStickerDataRow(ContentValues values) {
        database.insertOrThrow("stickers_data", null, values);
    }

    private void insertStickerDataFile(ContentValues values) {
        database.insertOrThrow("stickers_data", null, values);
    }

    private void insertStickerFileData(ContentValues values) {
        database.insertOrThrow("stickers_data", null, values);
    }

    private void insertFrame(ContentValues values) {
        database.insertOrThrow("frames_data", null, values);
    }

    private void insertAutoTag(ContentValues values) {
        database.insertOrThrow("stickers_auto_tags", null, values);
    }

    private void insertAutoTagRow(ContentValues values) {
        database.insertOrThrow("stickers_auto_tags", null, values);
    }

    /**
     * Update helpers match by pack identifier, or by pack and file name, and ignore the returned
     * row count. Updating a row that does not exist does nothing.
     */
    private void updatePackFields(ContentValues values, StickerPack pack) {
        database.update("packs", values, "sticker_pack_identifier =? ", new String[]{pack.identifier});
    }

    private void updatePackAnimatedFlag(ContentValues values, StickerPack pack) {
        database.update("packs", values, "sticker_pack_identifier =? ", new String[]{pack.identifier});
    }

    private void updatePackImageVersionRow(ContentValues values, StickerPack pack) {
        database.update("packs", values, "sticker_pack_identifier =? ", new String[]{pack.identifier});
    }

    private void updatePackDataRow(ContentValues values, StickerEntities.StickerPackData packData) {
        database.update("packs_data", values, "sticker_pack_identifier =? ", new String[]{packData.packIdentifier});
    }

    private void updatePackIconRow(ContentValues values, String stickerPackIdentifier) {
        database.update("packs", values, "sticker_pack_identifier =? ", new String[]{stickerPackIdentifier});
    }

    /**
     * The stickers table names its column sticker_file_name, while the other tables use filename,
     * and each selection must follow its table.
     */
    private void updateStickerByFileName(ContentValues values, String packIdentifier, String stickerFileName) {
        database.update("stickers", values, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{packIdentifier, stickerFileName});
    }

    private void updateStickerRow(ContentValues values, String stickerPackIdentifier, Sticker sticker) {
        database.update("stickers", values, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{stickerPackIdentifier, sticker.imageFileName});
    }

    private void updateStickerFileRow(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers", values, "sticker_pack_identifier =?  AND sticker_file_name =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    /**
     * Used by updateDirtyFlags, whose values may hold one, three or no flags.
     */
    private void updateStickerDataInfo(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =?  AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataRow(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataRecord(ContentValues values, StickerEntities.StickerFileData fileData) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{fileData.packIdentifier, fileData.fileName});
    }

    private void updateStickerDataBlob(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataBytes(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataLoops(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataNamed(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataFake(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =?  AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void updateStickerDataRenamed(ContentValues values, String oldPackIdentifier, String oldStickerFileName) {
        database.update("stickers_data", values, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    /**
     * Matches a single frame by its row id; updateFrameById below does the same.
     */
    private void updateFrameByRowId(ContentValues values, long rowId) {
        database.update("frames_data", values, "_id =? ", new String[]{String.valueOf(rowId)});
    }

    private void updateFrameById(ContentValues values, long frameId) {
        database.update("frames_data", values, "_id =? ", new String[]{String.valueOf(frameId)});
    }

    /**
     * BETWEEN includes both ends, so 2 to 4 updates frames 2, 3 and 4. A start above the end
     * matches nothing.
     */
    private void updateFrameRange(ContentValues values, String oldPackIdentifier, String oldStickerFileName, int fromNumber, int toNumber) {
        database.update(
            "frames_data",
            values,
            "sticker_pack_identifier =?  AND filename =?  AND frame_nr BETWEEN ? AND ? ",
            new String[]{oldPackIdentifier, oldStickerFileName, String.valueOf(fromNumber), String.valueOf(toNumber)}
        );
    }

    /**
     * Adds delta to frame_nr for every frame at or after fromNumber. Delta 1 from 3 turns 3, 4, 5
     * into 4, 5, 6 and frees slot 3, while a negative delta shifts the frames down. execSQL is
     * used because ContentValues cannot express an update relative to the column's own value.
     */
    private void incrementFrameNumbers(int delta, String oldPackIdentifier, String oldStickerFileName, int fromNumber) {
        database.execSQL(
            "UPDATE frames_data SET frame_nr = frame_nr + ? WHERE sticker_pack_identifier =?  AND filename =?  AND frame_nr >= ? ",
            new String[]{String.valueOf(delta), oldPackIdentifier, oldStickerFileName, String.valueOf(fromNumber)}
        );
    }

    /**
     * Runs three updates keyed by the old pack and file name: stickers, stickers_data and
     * frames_data. stickers_auto_tags is not part of it. Calling it inside one runLocked keeps
     * other locked writers from running between the tables.
     */
    private void updateStickerAll(ContentValues stickerValues, String oldPackIdentifier, String oldStickerFileName, ContentValues stickerDataValues, ContentValues frameValues) {
        database.update("stickers", stickerValues, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{oldPackIdentifier, oldStickerFileName});
        database.update("stickers_data", stickerDataValues, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
        database.update("frames_data", frameValues, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    /**
     * Overwrites blobs, loops and all flags of the existing row named by fileData; pack and file
     * name stay as they are.
     */
    public void updateStickerFileRecord(StickerEntities.StickerFileData fileData) {
        final ContentValues values = new ContentValues();
        values.put("data", fileData.data);
        values.put("data_source", fileData.dataSource);
        values.put("loops", fileData.loops);
        values.put("dirty_loop", fileData.dirtyLoop?1:0);
        values.put("dirty_duration", fileData.dirtyDuration?1:0);
        values.put("dirty_frames", fileData.dirtyFrames?1:0);
        values.put("is_fake_animated", fileData.fakeAnimated?1:0);
        try {
            runLocked(() -> {
                updateStickerDataRecord(values, fileData);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the pack columns, then saves each sticker. saveSticker updates stickers that exist
     * and inserts new ones, while stickers missing from pack.getStickers() keep their rows.
     */
    public void updatePack(StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put("sticker_pack_name", pack.name);
        values.put("sticker_pack_publisher", pack.publisher);
        values.put("sticker_pack_icon", pack.trayImageFile);
        values.put("android_play_store_link", pack.androidPlayStoreLink);
        values.put("ios_app_download_link", pack.imageDataVersion);
        values.put("sticker_pack_publisher_email", pack.publisherEmail);
        values.put("sticker_pack_publisher_website", pack.publisherWebsite);
        values.put("sticker_pack_privacy_policy_website", pack.privacyPolicyWebsite);
        values.put("sticker_pack_license_agreement_website", pack.licenseAgreementWebsite);
        values.put("image_data_version", String.valueOf(pack.version));
        values.put("whatsapp_will_not_cache_stickers", pack.animated?1:0);
        values.put("animated_sticker_pack", pack.licensed?1:0);
        try {
            runLocked(() -> {
                updatePackFields(values, pack);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        if(pack.getStickers() != null) {
            for(Sticker sticker:pack.getStickers()) {
                saveSticker(sticker, pack.identifier);
            }
        }

    }

    /**
     * Writes only animated_sticker_pack, taking its value from pack.licensed as addPack and
     * updatePack also do.
     */
    public void updatePackAnimated(StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put("animated_sticker_pack", pack.licensed?1:0);
        try {
            runLocked(() -> {
                updatePackAnimatedFlag(values, pack);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the packs_data columns for the pack; the identifier itself is never changed.
     */
    public void updatePackDataFields(StickerEntities.StickerPackData packData) {
        ContentValues values = new ContentValues();
        values.put("payment_reference", packData.paymentReference);
        values.put("firestore_reference", packData.firestoreReference);
        values.put("firestore_process_reference", packData.firestoreProcessReference);
        values.put("firestore_shared_link_reference", packData.firestoreSharedLinkReference);
        values.put("is_editable", packData.editable);
        values.put("custom_tags", packData.customTags.isEmpty()?null:String.join(",", packData.customTags));
        try {
            runLocked(() -> {
                updatePackDataRow(values, packData);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes only sticker_pack_icon of the matching packs row.
     */
    public void updatePackIcon(String stickerPackIdentifier, String iconFileName) {
        ContentValues values = new ContentValues();
        values.put("sticker_pack_icon", iconFileName);
        try {
            runLocked(() -> {
                updatePackIconRow(values, stickerPackIdentifier);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the version, as text, for getImageDataVersion to parse.
     */
    public void updatePackImageVersion(StickerPack pack) {
        ContentValues values = new ContentValues();
        values.put("image_data_version", String.valueOf(pack.version));
        try {
            runLocked(() -> {
                updatePackImageVersionRow(values, pack);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves a sticker to targetPackIdentifier, which may be its current pack, and sets its float
     * order. The pack identifier is updated in stickers, stickers_data and frames_data under one
     * lock. When replacedStickerFileName is given, that sticker's rows in the target pack are
     * deleted afterwards in a second lock acquisition.
     */
    public void updateStickerOrder(
        String sourcePackIdentifier,
        final String stickerFileName,
        final String targetPackIdentifier,
        float order,
        final String replacedStickerFileName)
    {
        final ContentValues stickerValues = new ContentValues();
        stickerValues.put("sticker_pack_identifier", targetPackIdentifier);
        stickerValues.put("sticker_order", order);
        final ContentValues stickerDataValues = new ContentValues();
        stickerDataValues.put("sticker_pack_identifier", targetPackIdentifier);
        final ContentValues frameValues = new ContentValues();
        frameValues.put("sticker_pack_identifier", targetPackIdentifier);
        runLocked(() -> updateStickerAll(stickerValues, sourcePackIdentifier, stickerFileName, stickerDataValues, frameValues));
        if(replacedStickerFileName != null) {
            deleteStickerFile(targetPackIdentifier, replacedStickerFileName);
        }
    }

    /**
     * Keyed by sticker.imageFileName; updates emojis, animated flag and order but never the file
     * name.
     */
    public void updateStickerEmoji(Sticker sticker, String packIdentifier) {
        ContentValues values = new ContentValues();
        values.put("sticker_emoji", TextUtils.join(",", sticker.emojis));
        values.put("is_animated_sticker", sticker.animated ?1:0);
        values.put("sticker_order", sticker.weight);
        try {
            runLocked(() -> {
                updateStickerRow(values, packIdentifier, sticker);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Can rename the stickers row to sticker.imageFileName. Rows in the other tables keep the old
     * name.
     */
    public void updateStickerByName(String oldStickerFileName, Sticker sticker, String packIdentifier) {
        ContentValues values = new ContentValues();
        values.put("sticker_file_name", sticker.imageFileName);
        values.put("sticker_emoji", TextUtils.join(",", sticker.emojis));
        values.put("is_animated_sticker", sticker.animated ?1:0);
        values.put("sticker_order", sticker.weight);
        try {
            runLocked(() -> {
                updateStickerByFileName(values, packIdentifier, oldStickerFileName);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stored as 1 or 0 in stickers_data; isFakeAnimated reads it back.
     */
    public void updateStickerFakeAnimated(String stickerPackIdentifier, String stickerFileName, boolean fakeAnimated) {
        ContentValues values = new ContentValues();
        values.put("is_fake_animated", fakeAnimated?1:0);
        try {
            runLocked(() -> {
                updateStickerDataFake(values, stickerPackIdentifier, stickerFileName);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * This flag lives in the stickers table, unlike is_fake_animated, which is in stickers_data.
     */
    public void updateStickerAnimated(String packIdentifier, String stickerFileName, boolean isAnimated) {
        ContentValues values = new ContentValues();
        values.put("is_animated_sticker", isAnimated ?1:0);
        try {
            runLocked(() -> {
                updateStickerFileRow(values, packIdentifier, stickerFileName);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
    }

    /**
     * dirtyState 0 clears all three flags. 1 sets dirty_frames, 2 sets dirty_duration and 3 sets
     * dirty_loop, each leaving the other two unchanged. Any other value builds empty values and no
     * update runs.
     */
    public void updateDirtyFlags(String packIdentifier, String fileName, int dirtyState) {
        final ContentValues values = new ContentValues();
        switch(dirtyState) {
            case 0:
                values.put("dirty_frames", false);
                values.put("dirty_duration", false);
                values.put("dirty_loop", false);
                break;
            case 1:
                values.put("dirty_frames", true);
                break;
            case 2:
                values.put("dirty_duration", true);
                break;
            case 3:
                values.put("dirty_loop", true);
                break;
        }
        // Android's update rejects empty ContentValues with IllegalArgumentException, so this
        // check makes unknown states a no-op.
        if(values.size() > 0) {
            try {
                runLocked(() -> {
                    updateStickerDataInfo(values, packIdentifier, fileName);
                });
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets one duration for the inclusive frame range, raised to at least 10, so 5 becomes 10.
     * Nothing is caught here.
     */
    public void updateFrameDuration(String stickerPackIdentifier, String stickerFileName, int fromFrame, int toFrame, int duration) {
        final ContentValues values = new ContentValues();
        values.put("frame_duration", Integer.max(duration, 10));
        runLocked(() -> {
            updateFrameRange(values, stickerPackIdentifier, stickerFileName, fromFrame, toFrame);
        });
    }

    /**
     * Sets the number of one frame by row id without touching its neighbors. Callers renumbering a
     * sequence must avoid leaving duplicates.
     */
    public void updateFrameNumber(long id, int number) {
        ContentValues values = new ContentValues();
        values.put("frame_nr", number);
        runLocked(() -> {
            updateFrameById(values, id);
        });
    }

    /**
     * Takes offset last, while incrementFrameNumbers takes delta first; the lambda maps them
     * across.
     */
    public void shiftFrameNumbers(String stickerPackIdentifier, String stickerFileName, int fromFrame, int offset) {
        runLocked(() -> {
            incrementFrameNumbers(offset, stickerPackIdentifier, stickerFileName, fromFrame);
        });
    }

    /**
     * Returns a one-row cursor holding the count; the caller must close it.
     */
    public Cursor countPacks() {
        return database.query("packs", new String[]{"COUNT(*)"}, null, null, null, null, null);
    }

    public Cursor queryPacks(boolean localize) {
        return database.query("packs", localize?PACK_COLUMNS_WITH_PUBLISHER_TEXT:PACK_COLUMNS, null, null, null, null, null);
    }

    /**
     * EDITABLE counts packs whose is_editable is 1 or NULL. NO_EDITABLE requires an explicit 0,
     * and any other filter counts every pack without a join.
     */
    public Cursor queryPackCount(AppExecutors.PackFilter filter) {
        String selection = null;
        String arg = null;
        switch(filter) {
            case EDITABLE:
                selection = "(is_editable IS NULL OR is_editable = ?)";
                arg = "1";
                break;
            case NO_EDITABLE:
                selection = "is_editable = ?";
                arg = "0";
                break;
            default:
                break;
        }
        // The LEFT JOIN keeps packs with no packs_data row. Their is_editable is NULL, so EDITABLE
        // counts them and NO_EDITABLE does not.
        boolean filterByData = arg != null;
        String tableName = filterByData
            ?"packs LEFT JOIN packs_data ON packs.sticker_pack_identifier = packs_data.sticker_pack_identifier"
            :"packs";
        String[] args = null;
        if(selection != null) {
            selection = "" + selection;
            args = new String[] {arg};
        }
        return database.query(tableName, new String[]{"COUNT(*)"}, selection, args, null, null, null);
    }

    /**
     * Every pack, unjoined, ordered by _id ascending, with no limit.
     */
    public Cursor queryAllPacks() {
        return queryPacksFiltered(null, null, AppExecutors.PackFilter.ALL, AppExecutors.PackSortKey.ID, AppExecutors.SortDirection.ASC, null);
    }

    /**
     * Builds one query from four optional parts: editable filter, search terms, sort key and
     * paging. The choice of table and projection depends on whether any part needs packs_data or
     * stickers. The returned cursor is owned by the caller.
     */
    public Cursor queryPacksFiltered(
        Long offset,
        Integer limit,
        AppExecutors.PackFilter filter,
        AppExecutors.PackSortKey sortKey,
        AppExecutors.SortDirection sortDirection,
        List<String> queries)
    {
        String filterSelection;
        String filterArg;
        switch(filter) {
            case EDITABLE:
                filterSelection = "(is_editable IS NULL OR is_editable = ?)";
                filterArg = "1";
                break;
            case NO_EDITABLE:
                filterSelection = "is_editable = ?";
                filterArg = "0";
                break;
            default:
                filterSelection = null;
                filterArg = null;
                break;
        }
        boolean sortByLastSticker = sortKey.equals(AppExecutors.PackSortKey.LAST_STICKER_ID);
        // LAST_STICKER_ID sorting, an editable filter or a non-null queries list, even an empty
        // one, switches to the joined table and joined projections.
        boolean selectionByData = sortByLastSticker || filterArg != null || queries != null;
        String tableName = selectionByData
            ?(
                sortByLastSticker
                ?"packs LEFT JOIN packs_data ON packs.sticker_pack_identifier = packs_data.sticker_pack_identifier INNER JOIN stickers ON packs.sticker_pack_identifier = stickers.sticker_pack_identifier"
                :"packs LEFT JOIN packs_data ON packs.sticker_pack_identifier = packs_data.sticker_pack_identifier"
            ):"packs";
        String limitOffsetString = null;
        // SQLite's "offset,count" limit form: offset 20 with limit 10 gives "20,10", skipping 20
        // rows and returning 10. An offset without a limit is ignored.
        if(limit != null) {
            String offsetString = "";
            if(offset != null) {
                offsetString = offset + ",";
            }
            limitOffsetString = offsetString + limit.toString();
        }
        // Pack columns are qualified whenever a join is used, because packs_data shares some
        // column names.
        String packsPrefix = selectionByData?"packs.":"";
        // Grouping by pack id turns the one-row-per-sticker join back into one row per pack, so
        // MAX(stickers._id) is computed per pack.
        String groupBy = sortByLastSticker?packsPrefix+"_id":null;
        String selection = null;
        String[] args = null;
        if(queries != null) {
            if (!queries.isEmpty()) {
                List<String> queryStrings = new ArrayList<>();
                List<String> qArgs = new ArrayList<>();
                // Each non-blank term becomes one parenthesized OR group, and the groups are
                // joined with AND, so every term must match somewhere. Blank terms are skipped,
                // and a list of only blank terms adds no search condition.
                for(String query:queries) {
                    if(!query.trim().isEmpty()) {
                        List<String> nameAndCreatorConditions = new ArrayList<>();
                        nameAndCreatorConditions.add(packsPrefix + "sticker_pack_name" + " LIKE ?");
                        nameAndCreatorConditions.add((selectionByData?"packs.":"") + "sticker_pack_publisher" + " LIKE ?");
                        // Args are appended in placeholder order: two name and publisher patterns,
                        // then four tag patterns.
                        qArgs.add("%" + query + "%");
                        qArgs.add("%" + query + "%");
                        // selectionByData is already true whenever queries is non-null, so the tag
                        // conditions are added for every term.
                        if(selectionByData) {
                            List<String> tagsConditions = new ArrayList<>();
                            tagsConditions.add("packs_data.custom_tags LIKE ?");
                            tagsConditions.add("packs_data.custom_tags LIKE ?");
                            tagsConditions.add("packs_data.custom_tags LIKE ?");
                            tagsConditions.add("packs_data.custom_tags = ?");
                            // Tag patterns match the term as a whole comma-separated entry. With
                            // custom_tags "cat,dog,fox", "cat" matches "cat,%", "dog" matches
                            // "%,dog,%" and "fox" matches "%,fox", while a lone tag "dog" matches
                            // by equality. "do" matches none of these, though name and publisher
                            // still match substrings.
                            qArgs.add(query + ",%");
                            qArgs.add("%," + query + ",%");
                            qArgs.add("%," + query);
                            qArgs.add(query);
                            nameAndCreatorConditions.addAll(tagsConditions);
                        }
                        queryStrings.add("(" + String.join(" OR ", nameAndCreatorConditions) + ")");
                    }
                }
                if(!queryStrings.isEmpty()) {
                    selection = "(" + String.join(" AND ", queryStrings) + ")";
                    args = qArgs.toArray(new String[0]);
                }
            }
        }
        // The filter goes after any search condition, so its argument is appended last to keep
        // placeholder order.
        if(filterSelection != null) {
            selection = (selection == null ? "" : selection + " AND ") + filterSelection;
            if(args == null) {
                args = new String[]{filterArg};
            } else {
                String[] tmp = new String[args.length+1];
                tmp[args.length] = filterArg;
                System.arraycopy(args, 0, tmp, 0, args.length);
                args = tmp;
            }
        }
        String sortField;
        switch(sortKey) {
            case NAME:
                // SQLite's NOCASE collation folds only ASCII letters when comparing.
                sortField = packsPrefix+"sticker_pack_name" + " COLLATE NOCASE ";
                break;
            case AUTHOR:
                sortField = packsPrefix+"sticker_pack_publisher" + " COLLATE NOCASE ";
                break;
            case LAST_STICKER_ID:
                sortField = "max_sticker_id";
                break;
            default:
                sortField = packsPrefix+"_id";
                break;
        }
        // Any direction other than DESC sorts ascending.
        String sortOrder = sortField + " " + (sortDirection.equals(AppExecutors.SortDirection.DESC)?"DESC":"ASC");
        return database.query(
            tableName,
            selectionByData
                ?(
                sortByLastSticker
                    ?JOINED_PACK_COLUMNS_WITH_MAX_ID
                    :JOINED_PACK_COLUMNS
                ):PACK_COLUMNS_WITH_ID,
            selection,
            args,
            groupBy,
            null,
            sortOrder,
            limitOffsetString
        );
    }

    /**
     * Returns packs_data rows whose shared-link reference is neither NULL nor empty, ordered by
     * _id.
     */
    public Cursor queryPacksWithSharedLink() {
        return database.query("packs_data", PACK_DATA_COLUMNS, "firestore_shared_link_reference IS NOT NULL AND firestore_shared_link_reference !=? ", new String[]{""}, null, null, "_id");
    }

    /**
     * At most one row, the lowest _id for the identifier.
     */
    public Cursor queryPackFirst(String stickerPackIdentifier, boolean useLocalizedName) {
        return database.query(
            "packs",
            useLocalizedName?PACK_COLUMNS_WITH_PUBLISHER_TEXT:PACK_COLUMNS,
            "sticker_pack_identifier =? ",
            new String[]{stickerPackIdentifier},
            null,
            null,
            "_id",
            "1"
        );
    }

    /**
     * Like queryPackFirst but always with the plain projection plus _id.
     */
    public Cursor queryPackRow(String stickerPackIdentifier) {
        return database.query("packs", PACK_COLUMNS_WITH_ID, "sticker_pack_identifier =? ", new String[]{stickerPackIdentifier}, null, null, "_id", "1");
    }

    /**
     * Package-private; returns at most one row, the lowest sticker_order for that name.
     */
    Cursor queryFirstSticker(String stickerPackIdentifier, String fileName) {
        return database.query("stickers", STICKER_COLUMNS_ORDERED, "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{stickerPackIdentifier, fileName}, null, null, "sticker_order", "1");
    }

    /**
     * Capped at StickerPackValidator.MAX_STICKERS rows, lowest order first; stickers beyond the
     * cap are not returned.
     */
    public Cursor queryStickers(String stickerPackIdentifier) {
        return database.query("stickers", STICKER_COLUMNS, "sticker_pack_identifier =? ", new String[]{stickerPackIdentifier}, null, null, "sticker_order", String.valueOf(StickerPackValidator.MAX_STICKERS));
    }

    public Cursor queryStickerPreview(String stickerPackIdentifier) {
        return database.query("stickers", STICKER_COLUMNS_ORDERED, "sticker_pack_identifier =? ", new String[]{stickerPackIdentifier}, null, null, "sticker_order", String.valueOf(StickerPackValidator.MAX_STICKERS));
    }

    /**
     * Newest tags first by _id; a null maxResults means no limit.
     */
    public Cursor queryAutoTags(String oldPackIdentifier, String oldStickerFileName, Integer maxResults) {
        return database.query(
            "stickers_auto_tags",
            AUTO_TAG_COLUMNS,
            "sticker_pack_identifier =? AND filename =? ",
            new String[]{oldPackIdentifier, oldStickerFileName},
            null,
            null,
            "_id DESC",
            maxResults != null?maxResults.toString():null
        );
    }

    /**
     * One row per tag name with its count, most frequent first.
     */
    public Cursor queryAutoTagCounts(String oldPackIdentifier, Integer maxResults) {
        return database.query(
            "stickers_auto_tags",
            TAG_COUNT_COLUMNS,
            "sticker_pack_identifier =? ",
            new String[]{oldPackIdentifier},
            "tag_name",
            null,
            "count_tag_name DESC",
            maxResults != null?maxResults.toString():null
        );
    }

    /**
     * No ORDER BY is given, so row order is unspecified; readers that need sequence must use
     * frame_nr.
     */
    public Cursor queryFrames(String stickerFileName, String packIdentifier) {
        return database.query("frames_data", FRAME_COLUMNS, "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName}, null, null, null);
    }

    /**
     * Removes every tag row for one sticker.
     */
    public void deleteAutoTagsByFile(String stickerPackIdentifier, String stickerFileName) {
        runLocked(() -> {
            deleteAutoTags(stickerPackIdentifier, stickerFileName);
        });
    }

    public void deleteFramesByFile(String stickerPackIdentifier, String stickerFileName) {
        runLocked(() -> {
            deleteFrames(stickerPackIdentifier, stickerFileName);
        });
    }

    /**
     * Deletes frames numbered fromNumber through toNumber, both included.
     */
    public void deleteFrameRangeByFile(String stickerPackIdentifier, String stickerFileName, int fromNumber, int toNumber) {
        runLocked(() -> {
            deleteFrameRange(stickerPackIdentifier, stickerFileName, fromNumber, toNumber);
        });
    }

    /**
     * Two separate lock acquisitions: first the packs and packs_data rows, then every
     * sticker-level row. A constraint failure in the first step is printed and the second still
     * runs.
     */
    public void deletePack(final String stickerPackIdentifier) {
        try {
            runLocked(() -> {
                deletePackRows(stickerPackIdentifier);
            });
        } catch (SQLiteConstraintException e) {
            e.printStackTrace();
        }
        clearStickerPack(stickerPackIdentifier);
    }

    /**
     * Removes the sticker from all four sticker tables under one lock acquisition.
     */
    public void deleteStickerFile(final String stickerPackIdentifier, final String stickerFileName) {
        runLocked(() -> {
            deleteStickerFileRows(stickerPackIdentifier, stickerFileName);
        });
    }

    /**
     * A missing pack gives 1. Stored text that is NULL or not numeric makes Integer.valueOf throw
     * NumberFormatException.
     */
    public int getImageDataVersion(String stickerPackIdentifier) {
        Cursor cursor = database.query("packs", IMAGE_DATA_VERSION_COLUMN, "sticker_pack_identifier =?  ", new String[]{stickerPackIdentifier}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return Integer.valueOf((cursor.getString(cursor.getColumnIndexOrThrow("image_data_version"))));
            }
            return 1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no packs_data row exists. Otherwise it fills the references, the editable
     * flag and tags parsed from the comma-joined custom_tags column.
     */
    public StickerEntities.StickerPackData getPackData(String packIdentifier) {
        StickerEntities.StickerPackData packData = new StickerEntities.StickerPackData(packIdentifier);
        Cursor cursor = database.query("packs_data", PACK_DATA_COLUMNS, "sticker_pack_identifier =? ", new String[]{packIdentifier}, null, null, null);
        boolean found = false;
        try {
            if(cursor.moveToNext()) {
                packData.firestoreReference = cursor.getString(cursor.getColumnIndex("firestore_reference"));
                packData.paymentReference = cursor.getString(cursor.getColumnIndex("payment_reference"));
                packData.firestoreProcessReference = cursor.getString(cursor.getColumnIndex("firestore_process_reference"));
                packData.firestoreSharedLinkReference = cursor.getString(cursor.getColumnIndex("firestore_shared_link_reference"));
                packData.editable = cursor.getInt(cursor.getColumnIndex("is_editable")) != 0;
                String tagsString = cursor.getString(cursor.getColumnIndex("custom_tags"));
                packData.parseCustomTags(tagsString);
                found = true;
            }
        } finally {
            cursor.close();
        }
        return found?packData:null;
    }

    /**
     * Returns null when no stickers_data row matches. On a match the arguments are written back as
     * pack and file name.
     */
    public StickerEntities.StickerFileData getStickerFileData(String oldStickerFileName, String oldPackIdentifier) {
        StickerEntities.StickerFileData stickerFileData = new StickerEntities.StickerFileData(oldStickerFileName, oldPackIdentifier);
        Cursor cursor = database.query("stickers_data", STICKER_DATA_COLUMNS, "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName}, null, null, null);
        boolean found = false;
        try {
            if(cursor.moveToNext()) {
                stickerFileData.packIdentifier = oldPackIdentifier;
                stickerFileData.fileName = oldStickerFileName;
                stickerFileData.data = cursor.getBlob(cursor.getColumnIndex("data"));
                stickerFileData.dataSource = cursor.getBlob(cursor.getColumnIndex("data_source"));
                stickerFileData.loops = cursor.getInt(cursor.getColumnIndex("loops"));
                stickerFileData.dirtyLoop = cursor.getInt(cursor.getColumnIndex("dirty_loop")) != 0;
                stickerFileData.dirtyDuration = cursor.getInt(cursor.getColumnIndex("dirty_duration")) != 0;
                stickerFileData.dirtyFrames = cursor.getInt(cursor.getColumnIndex("dirty_frames")) != 0;
                stickerFileData.fakeAnimated = cursor.getInt(cursor.getColumnIndex("is_fake_animated")) != 0;
                found = true;
            }
        } finally {
            cursor.close();
        }
        return found?stickerFileData:null;
    }

    /**
     * Clears the four sticker tables for a pack; packs and packs_data are handled by
     * deletePackRows.
     */
    private void deleteStickerPackRows(String packIdentifier) {
        database.delete("stickers", "sticker_pack_identifier =? ", new String[]{packIdentifier});
        database.delete("stickers_data", "sticker_pack_identifier =? ", new String[]{packIdentifier});
        database.delete("frames_data", "sticker_pack_identifier =? ", new String[]{packIdentifier});
        database.delete("stickers_auto_tags", "sticker_pack_identifier =? ", new String[]{packIdentifier});
    }

    private void deletePackRows(String packIdentifier) {
        database.delete("packs", "sticker_pack_identifier =? ", new String[]{packIdentifier});
        database.delete("packs_data", "sticker_pack_identifier =? ", new String[]{packIdentifier});
    }

    /**
     * stickers is matched on sticker_file_name, the other three tables on filename.
     */
    private void deleteStickerFileRows(String packIdentifier, String stickerFileName) {
        database.delete("stickers", "sticker_pack_identifier =? AND sticker_file_name =? ", new String[]{packIdentifier, stickerFileName});
        database.delete("stickers_data", "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName});
        database.delete("frames_data", "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName});
        database.delete("stickers_auto_tags", "sticker_pack_identifier =? AND filename =? ", new String[]{packIdentifier, stickerFileName});
    }

    private void deleteAutoTags(String oldPackIdentifier, String oldStickerFileName) {
        database.delete("stickers_auto_tags", "sticker_pack_identifier =? AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    private void deleteFrames(String oldPackIdentifier, String oldStickerFileName) {
        database.delete("frames_data", "sticker_pack_identifier =?  AND filename =? ", new String[]{oldPackIdentifier, oldStickerFileName});
    }

    /**
     * BETWEEN is inclusive, so 3 to 3 deletes exactly frame 3.
     */
    private void deleteFrameRange(String oldPackIdentifier, String oldStickerFileName, int fromNumber, int toNumber) {
        database.delete("frames_data", "sticker_pack_identifier =?  AND filename =?  AND frame_nr BETWEEN ? AND ? ", new String[]{oldPackIdentifier, oldStickerFileName, String.valueOf(fromNumber), String.valueOf(toNumber)});
    }
}
