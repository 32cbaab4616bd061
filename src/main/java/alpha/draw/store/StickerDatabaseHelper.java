/*
 * Defines the SQLite schema of the sticker store in "stickers.db" and brings older databases up to
 * version 12. A fresh database runs onCreate, which creates six tables tied together by the
 * sticker_pack_identifier text column. An existing database runs onUpgrade, where each block is
 * applied for every version the database is behind. One shared instance is handed out through
 * getInstance.
 */
package alpha.draw.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class StickerDatabaseHelper extends SQLiteOpenHelper {
    /**
     * volatile lets threads that skip the lock see a fully constructed instance.
     */
    private static volatile StickerDatabaseHelper instance;

    private static final Object LOCK = new Object();

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; a schema change
     * must go both into onCreate and into a new oldVersion < N block.
     */
    private static final int DATABASE_VERSION = 12;

    private StickerDatabaseHelper(Context context) {
        super(context, "stickers.db", null, DATABASE_VERSION);
    }

    /**
     * The application context is kept so the long-lived singleton does not hold the caller's
     * Activity or Service.
     */
    protected static synchronized StickerDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new StickerDatabaseHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // One row per pack with its metadata; the flags are INTEGER 0/1 because SQLite has no
        // boolean type.
        sqLiteDatabase.execSQL("create table packs ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "sticker_pack_name text not null, "
                + "sticker_pack_publisher text not null, "
                + "sticker_pack_icon text not null, "
                + "android_play_store_link text not null, "
                + "ios_app_download_link text not null, "
                + "sticker_pack_publisher_email text not null, "
                + "sticker_pack_publisher_website text not null, "
                + "sticker_pack_privacy_policy_website text not null, "
                + "sticker_pack_license_agreement_website text not null, "
                + "image_data_version text not null DEFAULT '1', "
                + "whatsapp_will_not_cache_stickers INTEGER DEFAULT 0, "
                + "animated_sticker_pack INTEGER DEFAULT 0 "
                + " ); ");

        // Per-pack extras; nothing enforces one row per sticker_pack_identifier.
        sqLiteDatabase.execSQL("create table packs_data ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "payment_reference TEXT not null DEFAULT '', "
                + "firestore_reference TEXT, "
                + "firestore_process_reference TEXT, "
                + "firestore_shared_link_reference TEXT, "
                + "is_editable INTEGER DEFAULT 1, "
                + "custom_tags TEXT "
                + " ); ");

        // The emoji column holds a comma-joined list, which StickerPackLoader splits back into
        // entries.
        sqLiteDatabase.execSQL("create table stickers ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "sticker_file_name text not null, "
                + "sticker_emoji text not null, "
                + "is_animated_sticker INTEGER DEFAULT 0, "
                + "sticker_order FLOAT DEFAULT 0 "
                + " ); ");

        sqLiteDatabase.execSQL("create table stickers_data ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "filename text not null, "
                + "data text not null, "
                + "data_source text not null, "
                + "loops INTEGER DEFAULT 0, "
                + "dirty_loop INTEGER DEFAULT 0, "
                + "dirty_duration INTEGER DEFAULT 0, "
                + "dirty_frames INTEGER DEFAULT 0, "
                + "is_fake_animated INTEGER DEFAULT 0 "
                + " ); ");

        // One row per animation frame of a sticker file, ordered by frame_nr.
        sqLiteDatabase.execSQL("create table frames_data ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "filename text not null, "
                + "frame_duration INTEGER, "
                + "frame_nr INTEGER, "
                + "data TEXT not null "
                + " ); ");

        // The UNIQUE constraint makes a second insert of the same pack, file and tag triple fail
        // under SQLite's default ABORT conflict handling.
        sqLiteDatabase.execSQL("create table stickers_auto_tags ( "
                + "_id INTEGER primary key autoincrement, "
                + "sticker_pack_identifier text not null, "
                + "filename text not null, "
                + "tag_name text not null, "
                + "UNIQUE(sticker_pack_identifier,filename,tag_name) "
                + " ); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(StickerDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        // Blocks are independent ifs, not else-ifs, so a database at version 3 runs every block
        // from 4 to 12 in order; reordering them would run steps against columns that do not yet
        // exist.
        if (oldVersion < 2) {
            // SQLite only accepts adding a NOT NULL column when it has a non-null default;
            // existing rows receive '1'.
            db.execSQL("ALTER TABLE packs ADD COLUMN image_data_version text not null DEFAULT " + "'" +
                    1 + "'");
            db.execSQL("ALTER TABLE packs ADD COLUMN whatsapp_will_not_cache_stickers INTEGER DEFAULT 0");
        }
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE packs ADD COLUMN animated_sticker_pack INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE stickers ADD COLUMN is_animated_sticker INTEGER DEFAULT 0");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN loops INTEGER DEFAULT 0");
            // Created keyed by pack_id, not sticker_pack_identifier; the version 9 block adds and
            // fills the identifier.
            db.execSQL("create table frames_data ( _id INTEGER primary key autoincrement, pack_id integer, filename text not null, frame_duration INTEGER, frame_nr INTEGER, data TEXT not null  ); ");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN dirty_loop INTEGER DEFAULT 0 ");
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN dirty_duration INTEGER DEFAULT 0 ");
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN dirty_frames INTEGER DEFAULT 0 ");
        }
        if (oldVersion < 6) {
            // Also keyed by pack_id and later converted by the version 9 block.
            db.execSQL("create table packs_data ( _id integer primary key autoincrement, pack_id integer, payment_reference TEXT not null DEFAULT '', firestore_reference TEXT   ); ");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE packs_data ADD COLUMN firestore_process_reference TEXT ");
        }
        if (oldVersion < 8) {
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN is_fake_animated INTEGER DEFAULT 0 ");
        }
        if (oldVersion < 9) {
            // Add sticker_pack_identifier field to each relation and fill it with the pack_id values.
            db.execSQL("ALTER TABLE stickers ADD COLUMN sticker_pack_identifier TEXT NOT NULL DEFAULT '' ");
            // Each of these four tables is expected to already have a pack_id column for the copy
            // below.
            db.execSQL("ALTER TABLE stickers_data ADD COLUMN sticker_pack_identifier TEXT NOT NULL DEFAULT '' ");
            db.execSQL("ALTER TABLE frames_data ADD COLUMN sticker_pack_identifier TEXT NOT NULL DEFAULT '' ");
            db.execSQL("ALTER TABLE packs_data ADD COLUMN sticker_pack_identifier TEXT NOT NULL DEFAULT '' ");

            // Example: a row with pack_id 7 gets sticker_pack_identifier '7', so rows stay linked
            // to their pack through the text key.
            db.execSQL("UPDATE stickers SET sticker_pack_identifier = CAST( pack_id AS TEXT) ");
            db.execSQL("UPDATE stickers_data SET sticker_pack_identifier = CAST( pack_id AS TEXT) ");
            db.execSQL("UPDATE frames_data SET sticker_pack_identifier = CAST( pack_id AS TEXT) ");
            db.execSQL("UPDATE packs_data SET sticker_pack_identifier = CAST( pack_id AS TEXT) ");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE packs_data ADD COLUMN firestore_shared_link_reference TEXT ");
            db.execSQL("ALTER TABLE packs_data ADD COLUMN is_editable INTEGER DEFAULT 1 ");
        }
        if (oldVersion < 11) {
            db.execSQL("ALTER TABLE stickers ADD COLUMN sticker_order FLOAT DEFAULT 0 ");
            // Existing stickers keep their insertion order because _id increases with each insert.
            db.execSQL("UPDATE stickers SET sticker_order = _id");
        }
        if(oldVersion < 12) {
            db.execSQL("ALTER TABLE packs_data ADD COLUMN custom_tags TEXT ");
            // Must stay identical to the definition in onCreate so upgraded and fresh databases
            // match.
            db.execSQL("create table stickers_auto_tags ( "
                    + "_id INTEGER primary key autoincrement, "
                    + "sticker_pack_identifier text not null, "
                    + "filename text not null, "
                    + "tag_name text not null, "
                    + "UNIQUE(sticker_pack_identifier,filename,tag_name) "
                    + " ); ");
        }
    }
}
