/*
 * Owns the SQLite file community.db and its schema, shared through one process-wide instance.
 * onCreate builds the blocked_packs and search_history tables, and onUpgrade adds search_history
 * to an older database while leaving blocked_packs and its rows in place. The column-name
 * constants are what the data-access code uses to build its queries.
 */
package alpha.draw.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CommunityDatabaseHelper extends SQLiteOpenHelper {
  private static final int DATABASE_VERSION = 2;
  private static final Object INSTANCE_LOCK = new Object();
  /**
   * volatile, so a thread that sees a non-null value also sees a fully built helper under the
   * double-checked locking below.
   */
  private static volatile CommunityDatabaseHelper INSTANCE;
  public static final String BLOCKED_PACKS_TABLE = "blocked_packs";
  public static final String BLOCKED_PACK_SHARED_LINK_ID = "shared_link_id";
  public static final String BLOCKED_PACK_DATE_UTC = "blocked_date_utc";
  public static final String SEARCH_HISTORY_TABLE = "search_history";
  public static final String SEARCH_HISTORY_TEXT = "text";
  public static final String SEARCH_HISTORY_TYPE = "type";
  public static final String SEARCH_HISTORY_TIMESTAMP_UTC = "timestamp_utc";
  protected static final String _ID = "_id";
  private static final String DATABASE_NAME = "community.db";

  private CommunityDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  static synchronized protected CommunityDatabaseHelper getInstance(Context context) {
    if (INSTANCE == null) {
      synchronized (INSTANCE_LOCK) {
        if (INSTANCE == null) {
          // Keeps the application context instead of the caller's, so the singleton does not hold
          // on to a shorter-lived context such as an activity.
          INSTANCE = new CommunityDatabaseHelper(context.getApplicationContext());
        }
      }
    }

    return INSTANCE;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Both id columns autoincrement, so newer rows get higher ids, which the blocked-link trimming
    // uses to break ties between equal dates.
    db.execSQL("create table blocked_packs ( "
        + _ID + " INTEGER primary key autoincrement, "
        + BLOCKED_PACK_SHARED_LINK_ID + " TEXT not null"
        + ", " + BLOCKED_PACK_DATE_UTC + " INTEGER not null "
        + " ); ");

    db.execSQL("create table search_history ( "
        + _ID + " INTEGER primary key autoincrement, "
        + SEARCH_HISTORY_TEXT + " TEXT not null"
        + ", " + SEARCH_HISTORY_TYPE + " INTEGER not null"
        + ", " + SEARCH_HISTORY_TIMESTAMP_UTC + " INTEGER not null "
        + " ); ");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(CommunityDatabaseHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    // Runs for any old version below 2; a database already at version 2 gets no changes here.
    if (oldVersion < 2) {
      db.execSQL("create table search_history ( "
          + _ID + " INTEGER primary key autoincrement, "
          + SEARCH_HISTORY_TEXT + " TEXT not null"
          + ", " + SEARCH_HISTORY_TYPE + " INTEGER not null"
          + ", " + SEARCH_HISTORY_TIMESTAMP_UTC + " INTEGER not null "
          + " ); ");
    }
  }

}
