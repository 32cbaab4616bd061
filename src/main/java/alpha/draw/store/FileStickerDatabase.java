/*
 * Opens a sticker database from a given file path with SQLiteDatabase.openDatabase instead of
 * through a helper. It guards that database with a lock of its own in place of the inherited one.
 */
package alpha.draw.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

public class FileStickerDatabase extends StickerDatabase {
  /**
   * Static, so all file-backed instances share one lock.
   */
  private static final ReentrantLock FILE_DB_LOCK = new ReentrantLock();
  private File file;

  public FileStickerDatabase(final Context context, File file) {
    super(context);
    this.file = file;
    this.lock = FILE_DB_LOCK;
  }

  public void closeDatabase() {
    database.close();
  }

  /**
   * Passes the opened file's stored version as the old version, so a database must be open before
   * this is called.
   */
  public void upgradeDatabase(final int newVersion) {
    dbHelper.onUpgrade(database, database.getVersion(), newVersion);
  }

  @Override
  public void openReadableDatabase() {
    database = SQLiteDatabase.openDatabase(file.getAbsolutePath(),
        null,
        SQLiteDatabase.OPEN_READONLY);
  }

  @Override
  public void openWritableDatabase() {
    database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
  }
}
