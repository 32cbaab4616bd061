/*
 * Stores and reads two kinds of community data in SQLite: blocked shared-link ids with the date
 * each was blocked, and search history text grouped by an integer type. A caller must open the
 * database with openReadableDatabase or openWritableDatabase before any query, because every
 * method reads the db field. Writes go through runLocked, which holds a lock shared by all
 * instances, while reads run without it. fetchBlockedLinks first drops expired rows and trims the
 * table to a size cap, then returns the remaining ids. addSearchHistory can likewise trim each
 * type to its 50 newest entries.
 */
package alpha.draw.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import community.BlockedLink;
import community.SearchEntry;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class CommunityDao {
  /**
   * Static, so every instance serializes its writes on the same lock. It is reentrant, so a thread
   * inside beginTransaction can still call the runLocked writers without blocking itself.
   */
  private static final ReentrantLock DB_LOCK = new ReentrantLock();
  private static final String[] ID_COLUMNS = {CommunityDatabaseHelper._ID};
  private static final String[] BLOCKED_COLUMNS =
      {CommunityDatabaseHelper._ID,
          CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID,
          CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC};
  private static final String[] LINK_COLUMNS =
      {CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID};
  private static final String[] HISTORY_COLUMNS =
      {CommunityDatabaseHelper._ID,
          CommunityDatabaseHelper.SEARCH_HISTORY_TEXT,
          CommunityDatabaseHelper.SEARCH_HISTORY_TYPE,
          CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC};
  protected CommunityDatabaseHelper helper;
  protected SQLiteDatabase db;
  /**
   * Starts as the shared lock, but it is a protected field, so a subclass can swap in its own.
   */
  protected ReentrantLock lock = DB_LOCK;


  /**
   * Only fetches the shared helper; no database is opened until one of the open methods is called.
   */
  public CommunityDao(final Context context) {
    helper = CommunityDatabaseHelper.getInstance(context);
  }

  public void openReadableDatabase() {
    db = helper.getReadableDatabase();
  }

  public void openWritableDatabase() {
    db = helper.getWritableDatabase();
  }

  public void removeBlockedLink(final String sharedLinkId) {
    runLocked(() -> deleteBlockedLink(sharedLinkId));
  }

  public void clearBlockedPacks() {
    runLocked(() -> deleteAllBlockedPacks());
  }

  /**
   * Example: with maxEntries 100 and 120 rows left after expiry, the trim keeps the 100 newest and
   * the set holds their ids. Repeated ids collapse into one entry.
   */
  public HashSet fetchBlockedLinks(int maxEntries, Date expirationTime) {
    expireBlockedPacks(expirationTime);

    // Counts and trims only after the expiry delete, so rows just removed do not count toward the
    // cap.
    if (countBlockedLinks() > maxEntries) {
      trimBlockedPacks(maxEntries);
    }
    HashSet fetchedLinks = new HashSet();
    try (Cursor cursor = db.query(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        LINK_COLUMNS,
        null,
        null,
        null,
        null,
        null)) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          String sharedLinkId =
              cursor.getString(cursor.getColumnIndex(CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID));
          fetchedLinks.add(sharedLinkId);
          cursor.moveToNext();
        }
      }
    }
    return fetchedLinks;
  }

  /**
   * Must be paired with endTransaction on the same thread, because the lock taken here is released
   * only there.
   */
  public void beginTransaction() {
    // The lock stays held until endTransaction() is called.
    lock.lock();
    db.beginTransaction();
  }

  /**
   * Rows come newest first, with the id breaking ties among equal dates, so the order is stable
   * and paging by offset is repeatable.
   */
  public List queryBlockedLinks(Long offset, Integer limit) {
    List blockedLinks = new ArrayList();
    // SQLite reads a limit of "offset,count" as skipping offset rows, so offset 20 with limit 10
    // gives "20,10". The offset is ignored when limit is null, and a null string means no limit.
    String limitWithOffset = null;
    if (limit != null) {
      limitWithOffset = "";

      if (offset != null) {
        limitWithOffset += offset + ",";
      }
      limitWithOffset += limit.toString();
    }
    final String orderBy = CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC + " DESC, "
        + CommunityDatabaseHelper._ID + " DESC";

    try (Cursor result = db.query(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        BLOCKED_COLUMNS,
        null,
        null,
        null,
        null,
        orderBy,
        limitWithOffset)) {
      if (result.moveToFirst()) {
        while (!result.isAfterLast()) {
          final BlockedLink link = new BlockedLink();
          final long rowId = result.getLong(result.getColumnIndex(CommunityDatabaseHelper._ID));
          final String sharedLinkId = result.getString(result.getColumnIndex(CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID));
          final long blockedDateUtc = result.getLong(result.getColumnIndex(CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC));
          link.id = rowId;
          link.sharedLinkId = sharedLinkId;
          link.blockedDate = new Date(blockedDateUtc);
          blockedLinks.add(link);
          result.moveToNext();
        }
      }
    }

    return blockedLinks;
  }

  /**
   * Ends the database transaction before releasing the lock, so no other writer can start until it
   * is committed or rolled back.
   */
  public void endTransaction() {
    db.endTransaction();
    lock.unlock();
  }

  /**
   * Without this call before endTransaction, the changes made in the transaction are rolled back.
   */
  public void markTransactionSuccessful() {
    db.setTransactionSuccessful();
  }

  /**
   * The finally block releases the lock even when the runnable throws, so a failed write does not
   * leave every other writer blocked.
   */
  public void runLocked(final Runnable runnable) {
    lock.lock();
    try {
      runnable.run();
    } finally {
      lock.unlock();
    }
  }

  /**
   * Updates the existing row when the id is already present, so blocking the same link twice
   * refreshes its date instead of adding a second row.
   */
  public void blockLink(final BlockedLink blockedLink) {
    if (isLinkBlocked(blockedLink.sharedLinkId)) {
      saveBlockedLink(blockedLink);
    } else {
      insertBlockedLink(blockedLink);
    }
  }

  /**
   * A constraint failure, such as a null link id against the not-null column, is printed and
   * dropped; other SQLite errors still reach the caller. A null blockedDate throws before anything
   * is written.
   */
  public void insertBlockedLink(final BlockedLink blocked) {
    final ContentValues insert = new ContentValues();
    insert.put(CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID, blocked.sharedLinkId);
    insert.put(CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC, blocked.blockedDate.getTime());
    try {
      runLocked(() -> insertBlockedPack(insert));
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    }
  }

  /**
   * The query is limited to one row, so the count is either 0 or 1.
   */
  public boolean isLinkBlocked(final String sharedLinkId) {
    int count;
    try (Cursor existingLinkResult = db.query(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        ID_COLUMNS,
        CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID + " =? ",
        new String[]{sharedLinkId},
        null,
        null,
        null,
        "1")) {
      count = existingLinkResult.getCount();
    }
    return count > 0;
  }

  private void expireBlockedPacks(final Date expirationTime) {
    runLocked(() -> deleteBlockedBefore(expirationTime));
  }

  // Deletes everything from the entry just past the newest maxEntries onwards.
  private void trimBlockedPacks(final int maxEntries) {
    // Offset maxEntries with limit 1 reads the single row just past the newest maxEntries.
    // Example: with maxEntries 100 and 105 rows, it fetches the 101st newest, and deleting that
    // row and every older one leaves 100. An empty result means the table is already within the
    // cap.
    List results = queryBlockedLinks((long) maxEntries, 1);
    if (!results.isEmpty()) {
      final BlockedLink link = (BlockedLink) results.get(0);
      runLocked(() -> deleteBlockedUpTo(link));
    }
  }

  /**
   * Rewrites the date on every row with this shared link id, and also writes the id back with the
   * same value.
   */
  public void saveBlockedLink(final BlockedLink blockedLink) {
    final ContentValues values = new ContentValues();
    values.put(CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID, blockedLink.sharedLinkId);
    values.put(CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC, blockedLink.blockedDate.getTime());
    try {
      runLocked(() -> updateBlockedRow(values, blockedLink));
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    }
  }

  /**
   * Trimming still runs when the insert failed with a constraint error, because that error is
   * caught here.
   */
  public void addSearchHistory(final SearchEntry searchEntry, final boolean trim) {
    final ContentValues insert = new ContentValues();
    insert.put(CommunityDatabaseHelper.SEARCH_HISTORY_TEXT, searchEntry.text);
    insert.put(CommunityDatabaseHelper.SEARCH_HISTORY_TYPE, searchEntry.type);
    insert.put(CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC, searchEntry.date.getTime());
    try {
      runLocked(() -> insertSearchHistory(insert));
    } catch (SQLiteConstraintException e) {
      e.printStackTrace();
    }
    // Trims only the type of the entry just added; other types keep their length.
    if (trim) {
      trimHistory(searchEntry.type);
    }
  }

  // Deletes the entries of this type that are not among the 50 newest.
  public void trimHistory(final int searchType) {
    // Newest first with offset 50 and limit 1 picks the 51st newest entry of this type. Example:
    // with 53 entries, that row's timestamp becomes the cut-off, and it and the two older rows are
    // deleted; newer entries sharing that exact timestamp go as well. With 50 or fewer entries the
    // cursor is empty and nothing is deleted.
    try (Cursor oldSearchHistory = db.query(CommunityDatabaseHelper.SEARCH_HISTORY_TABLE,
        new String[]{CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC},
        CommunityDatabaseHelper.SEARCH_HISTORY_TYPE + " =? ",
        new String[]{String.valueOf(searchType)},
        null,
        null,
        CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC + " DESC ",
        "50,1")) {
      if (oldSearchHistory.moveToFirst()) {
        final long timestamp =
            oldSearchHistory.getLong(oldSearchHistory.getColumnIndex(
                CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC));
        runLocked(() -> deleteHistoryBefore(searchType, timestamp));
      }
    }
  }

  /**
   * COUNT(*) returns one row, so the zero fallback applies only if the cursor comes back empty.
   */
  public long countBlockedLinks() {
    try (Cursor result = db.query(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        new String[]{"COUNT(*)"},
        null,
        null,
        null,
        null,
        null)) {
      long count = 0;
      if (result.moveToFirst()) {
        count = result.getLong(0);
      }
      return count;
    }
  }

  /**
   * Same read as the end of fetchBlockedLinks, without expiring or trimming first.
   */
  public HashSet getBlockedLinkIds() {
    HashSet fetchedLinks = new HashSet();
    try (Cursor cursor = db.query(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        LINK_COLUMNS,
        null,
        null,
        null,
        null,
        null)) {
      if (cursor.moveToFirst()) {
        while (!cursor.isAfterLast()) {
          String sharedLinkId =
              cursor.getString(cursor.getColumnIndex(CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID));
          fetchedLinks.add(sharedLinkId);
          cursor.moveToNext();
        }
      }
    }
    return fetchedLinks;
  }

  /**
   * Each null argument drops its clause, giving no type filter, the database's own order, or no
   * limit.
   */
  public List queryHistory(final Integer searchType,
      final SortOrder sortOrder,
      final Integer limit) {
    List history = new ArrayList();
    String whereClause = null;
    String[] whereArgs = null;
    String limitStr = null;
    String orderBy = null;
    if (searchType != null) {
      whereClause = CommunityDatabaseHelper.SEARCH_HISTORY_TYPE
          + " =? ";
      whereArgs = new String[]{String.valueOf(searchType)};
    }

    if (sortOrder != null) {
      orderBy = CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC;
      // TIMESTAMP sorts newest first. Any other value replaces the column with RANDOM(), which
      // gives a new shuffle on each call.
      if (sortOrder.equals(SortOrder.TIMESTAMP)) {
        orderBy += " DESC ";
      } else {
        orderBy = "RANDOM() ";
      }
    }
    if (limit != null) {
      limitStr = String.valueOf(limit);
    }

    try (Cursor cursor = db.query(CommunityDatabaseHelper.SEARCH_HISTORY_TABLE,
        HISTORY_COLUMNS,
        whereClause,
        whereArgs,
        null,
        null,
        orderBy,
        limitStr)) {

      // A fresh cursor sits before the first row, so moveToNext both starts and advances the loop,
      // and the loop ends at once on an empty result.
      while (cursor.moveToNext()) {
        final String text = cursor.getString(cursor.getColumnIndex(CommunityDatabaseHelper.SEARCH_HISTORY_TEXT));
        final int type = cursor.getInt(cursor.getColumnIndex(CommunityDatabaseHelper.SEARCH_HISTORY_TYPE));
        final long timestamp = cursor.getLong(cursor.getColumnIndex(CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC));
        final Date date = new Date(timestamp);
        SearchEntry searchEntry = new SearchEntry(text, type, date);
        searchEntry.id = cursor.getLong(cursor.getColumnIndex(CommunityDatabaseHelper._ID));
        history.add(searchEntry);
      }
    }
    return history;
  }


  /**
   * Removes every row with this id, so duplicates from earlier inserts go too.
   */
  private void deleteBlockedLink(final String sharedLinkId) {
    db.delete(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID + " =? ",
        new String[]{sharedLinkId});
  }


  private void updateBlockedRow(final ContentValues values, final BlockedLink blockedLink) {
    db.update(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        values,
        CommunityDatabaseHelper.BLOCKED_PACK_SHARED_LINK_ID + " =? ",
        new String[]{blockedLink.sharedLinkId});
  }

  /**
   * insertOrThrow raises an exception on failure instead of returning -1, which lets the callers
   * catch constraint errors.
   */
  private void insertBlockedPack(final ContentValues insert) {
    db.insertOrThrow(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE, null, insert);
  }

  private void insertSearchHistory(final ContentValues insert) {
    db.insertOrThrow(CommunityDatabaseHelper.SEARCH_HISTORY_TABLE, null, insert);
  }

  /**
   * Deletes rows strictly earlier than the cut-off, compared as epoch milliseconds, so a row
   * blocked at exactly expirationTime is kept.
   */
  private void deleteBlockedBefore(final Date expirationTime) {
    db.delete(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC + " < ? ",
        new String[]{String.valueOf(expirationTime.getTime())});
  }

  /**
   * Follows the newest-first order: a row is deleted if it is older than the given link, or has
   * the same date and an id no higher.
   */
  private void deleteBlockedUpTo(final BlockedLink link) {
    db.delete(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE,
        CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC
            + " < ? OR ("
            + CommunityDatabaseHelper.BLOCKED_PACK_DATE_UTC
            + " = ? AND "
            + CommunityDatabaseHelper._ID
            + " <= ? )",
        new String[]{String.valueOf(link.blockedDate.getTime()),
            String.valueOf(link.blockedDate.getTime()), String.valueOf(link.id)});
  }


  /**
   * Uses <=, so the row holding the cut-off timestamp is deleted along with the older ones.
   */
  private void deleteHistoryBefore(final int searchType, final long timestamp) {
    db.delete(CommunityDatabaseHelper.SEARCH_HISTORY_TABLE,
        CommunityDatabaseHelper.SEARCH_HISTORY_TYPE + " =? AND "
            + CommunityDatabaseHelper.SEARCH_HISTORY_TIMESTAMP_UTC + " <=? ",
        new String[]{String.valueOf(searchType), String.valueOf(timestamp)});
  }

  private void deleteAllBlockedPacks() {
    db.delete(CommunityDatabaseHelper.BLOCKED_PACKS_TABLE, null, null);
  }

  /**
   * Ordering choices for queryHistory.
   */
  public enum SortOrder {
    TIMESTAMP,
    RANDOM
  }
}
