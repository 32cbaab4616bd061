/*
 * Keeps per-key pixel rows in a SQLite table chosen by FilterSubject, each holding an int pixel, a
 * long pixel and a stored count for each, recomputed through PixelStore2 on every write. A caller
 * first opens the database with openReadDatabase or openWritableDatabase; the other methods
 * dereference database with !! and throw until then. updatePixels rewrites all rows matched by a
 * selection and creates missing keys, upsertPixel touches a single key, and getPixelCounts and
 * getLongPixelCounts read rows back as records. All instances share one ReentrantLock, and
 * beginWrite, markTransactionSuccessful and endWrite bracket a transaction while holding it.
 */
package app.ads

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.concurrent.locks.ReentrantLock

open class PixelStore (context: Context, pixelType: FilterSubject) {

    private var database: SQLiteDatabase? = null
    private val helper: PixelDbHelper
    /**
     * The when has no else branch, so each FilterSubject value must map to a table here or the
     * code does not compile.
     */
    private val tableName : String =  when (pixelType) {
        FilterSubject.TAGS -> "pixel_manager"
        FilterSubject.APP_ACCESS -> "app_access"
    }
    /**
     * lock lives in the companion object, so every PixelStore, for either table, waits on the same
     * ReentrantLock; reentrancy lets a thread that already holds it through beginWrite or an outer
     * runLocked enter runLocked again.
     */
    private var writeLock = lock

    init {
        helper = PixelDbHelper.getInstance(context)
    }

    /**
     * One of the two open methods must run before any query or write below; calling either again
     * just replaces the handle.
     */
    fun openReadDatabase () {
        database =  helper.readableDatabase
    }

    fun openWritableDatabase () {
        database =  helper.writableDatabase
    }

    /**
     * The unlock sits in finally so the shared lock is released even when runnable throws;
     * otherwise every other store would block.
     */
    fun runLocked(runnable: () -> Unit) {
        try {
            writeLock.lock()
            runnable()
        } finally {
            writeLock.unlock()
        }
    }

    /**
     * The lock is taken before the transaction starts and endWrite releases it after the
     * transaction ends, so both must run on the same thread or unlock throws
     * IllegalMonitorStateException. Unless markTransactionSuccessful is called in between,
     * endTransaction rolls the changes back.
     */
    fun beginWrite () {
        writeLock.lock()
        database!!.beginTransaction()
    }

    fun endWrite () {
        database!!.endTransaction()
        writeLock.unlock()
    }

    fun markTransactionSuccessful () {
        database!!.setTransactionSuccessful()
    }

    /**
     * Every row matched by selection and selectionArgs (all rows when selection is null) is
     * rewritten: keys in pixelNamesWithValue are shifted with value, all others with !value, and
     * names with no matching row are inserted afterwards from the seeds 1 and 1L. For example,
     * names {a, b}, value true and matched rows a and c: a is shifted with true, c with false, and
     * b is inserted. An empty set inserts nothing and shifts every matched row with !value.
     */
    fun updatePixels (pixelNamesWithValue: Set<String>, value: Boolean,
                        selection: String?, selectionArgs: Array<String>?, deleteEmpty: Boolean) {

        val namesWritten = HashSet<String>()

        // Query existing rows
        val cursor = database!!.query(
            tableName,
            arrayOf("key", "pixel",
                "long_pixel"),
            selection, selectionArgs, null, null, null)

        runLocked {
            cursor.use {
                // For each row found: apply the value if its key is in the set, else the negated value.
                while (cursor.moveToNext()) {
                    val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
                    val currentPixelValue = cursor.getInt(cursor.getColumnIndexOrThrow("pixel"))
                    val currentLongPixelValue = cursor.getLong(cursor.getColumnIndexOrThrow("long_pixel"))

                    val pixes: Int
                    val longPixes: Long
                    if (pixelNamesWithValue.contains(key)) {
                        namesWritten.add(key)
                        pixes = PixelStore2.shiftInInt(currentPixelValue, value)
                        longPixes = PixelStore2.shiftInLong(currentLongPixelValue, value)
                    } else {
                        pixes = PixelStore2.shiftInInt(currentPixelValue, !value)
                        longPixes = PixelStore2.shiftInLong(currentLongPixelValue, !value)
                    }

                    // Obtain the count of the long pixel value
                    val longPixelCount = PixelStore2.longBitCountMinusOne(longPixes)

                    // A deleted row is not recreated below, because its key was already added to
                    // namesWritten before this check.
                    if (deleteEmpty && longPixelCount == 0) {
                        // Remove the row when asked to and its long pixel count is zero
                        database!!.delete(
                            tableName,
                            "key =? ",
                            arrayOf(key))
                    } else {

                        val itemValues = ContentValues()
                        val whereArgs = arrayOf(key)
                        itemValues.put("pixel", pixes)
                        itemValues.put("long_pixel", longPixes)
                        itemValues.put("pixel_count",
                            PixelStore2.intBitCountMinusOne(pixes))
                        itemValues.put("long_pixel_count",
                            longPixelCount)

                        database!!.update(
                            tableName,
                            itemValues,
                            "key =? ",
                            whereArgs
                        )
                    }
                }
            }
            // Create a new row for each name that had no row yet
            val namesToCreate = pixelNamesWithValue subtract namesWritten
            val defaultPixel = PixelStore2.shiftInInt(1, value)
            val defaultLongPixel = PixelStore2.shiftInLong(1L, value)
            for (key in namesToCreate) {
                val itemValues = ContentValues()
                itemValues.put("key", key)
                itemValues.put("pixel", defaultPixel)
                itemValues.put("long_pixel", defaultLongPixel)
                itemValues.put("pixel_count",
                    PixelStore2.intBitCountMinusOne(defaultPixel))
                itemValues.put("long_pixel_count",
                    PixelStore2.longBitCountMinusOne(defaultLongPixel))
                database!!.insert(tableName, null, itemValues)
            }
        }
    }

    /**
     * The whole body runs under the shared lock, and the inner runLocked re-enters it, which
     * ReentrantLock allows on the same thread. The query is limited to one row; if none comes
     * back, newEntry stays true and the defaults 1 and 1L are shifted and inserted with the key,
     * otherwise the existing row is updated in place.
     */
    fun upsertPixel (pixelName: String, value: Boolean) = runLocked {

        // Query existing rows
        val cursor = database!!.query(
            tableName,
            arrayOf("key", "pixel", "long_pixel"),
            "key =? ",
            arrayOf(pixelName),
            null,null,
            null, "1"
        )

        // These defaults match the seeds updatePixels uses for new rows, so a key starts from the
        // same values on either path.
        var currentPixelValue = 1
        var currentLongPixelValue: Long = 1
        var newEntry = true

        cursor.use { cursor ->
            while (cursor.moveToNext()) {
                currentPixelValue = cursor.getInt(cursor.getColumnIndexOrThrow("pixel"))
                currentLongPixelValue = cursor.getLong(cursor.getColumnIndexOrThrow("long_pixel"))
                newEntry = false
            }
        }

        // Apply the value to both pixel fields
        val pixes = PixelStore2.shiftInInt(currentPixelValue,value)
        val longPixes = PixelStore2.shiftInLong(currentLongPixelValue, value)

        val itemValues = ContentValues()
        itemValues.put("pixel", pixes)
        itemValues.put("long_pixel", longPixes)
        itemValues.put("pixel_count", PixelStore2.intBitCountMinusOne(pixes))
        itemValues.put("long_pixel_count", PixelStore2.longBitCountMinusOne(longPixes))

        runLocked {
            if (newEntry) {
                itemValues.put("key", pixelName)
                database!!.insert(tableName, null, itemValues)
            } else {
                database!!.update(
                    tableName,
                    itemValues,
                    "key =? ",
                    arrayOf(pixelName)
                )
            }
        }
    }

    /**
     * orderBy, selection, selectionArgs and limit go straight to SQLiteDatabase.query, where null
     * means no clause. Each record also carries the set built by PixelStore2.longHighestBitPosition.
     */
    fun getLongPixelCounts (orderBy: String?, selection: String?,
                            selectionArgs: Array<String>?, limit: String?): List<LongPixelRecord> {

        val records = ArrayList<LongPixelRecord>()

        val cursor = database!!.query(
            tableName,
            arrayOf("key", "long_pixel",
                "pixel_count"),
            selection, selectionArgs, null, null, orderBy, limit)

        // use closes the cursor even when getColumnIndexOrThrow throws IllegalArgumentException
        // for a missing column.
        cursor.use {
            while (cursor.moveToNext()) {
                val longPixel = cursor.getLong(cursor.getColumnIndexOrThrow("long_pixel"))
                val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
                val pixelCount = cursor.getInt(cursor.getColumnIndexOrThrow("pixel_count"))
                val highestBitPosition = PixelStore2.longHighestBitPosition(longPixel)
                records.add(LongPixelRecord(key, longPixel,  pixelCount, highestBitPosition))
            }
        }

        return records
    }

    /**
     * Same shape as getLongPixelCounts, but reads the int pixel column and builds its set with
     * PixelStore2.intHighestBitPosition.
     */
    fun getPixelCounts (orderBy: String?, selection: String?,
                            selectionArgs: Array<String>?, limit: String?): List<PixelRecord>{

        val records = ArrayList<PixelRecord>()

        // orderBy and limit are passed as raw SQL fragments, for example "pixel_count DESC" with
        // "10" for the ten highest counts.
        val cursor = database!!.query(
            tableName,
            arrayOf("key", "pixel",
                "pixel_count"),
            selection, selectionArgs, null, null, orderBy, limit)

        cursor.use {
            while (cursor.moveToNext()) {
                val pixel = cursor.getInt(cursor.getColumnIndexOrThrow("pixel"))
                val key = cursor.getString(cursor.getColumnIndexOrThrow("key"))
                val pixelCount = cursor.getInt(cursor.getColumnIndexOrThrow("pixel_count"))
                val highestBitPosition = PixelStore2.intHighestBitPosition(pixel)
                records.add(PixelRecord(key, pixel,  pixelCount, highestBitPosition))
            }
        }

        return records
    }

    companion object {
        private val lock = ReentrantLock()
    }
}
