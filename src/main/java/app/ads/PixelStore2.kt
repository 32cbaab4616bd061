/*
 * Records per-pixel hit/miss histories as bit strings and reads back how many hits and how many
 * records each holds. The companion's helpers encode a history as an integer seeded with 1, adding
 * one bit per record. DatabasePixelStore turns sort and filter choices into SQL order-by,
 * selection and argument strings and passes them to a PixelStore. SharedPrefsPixelStore keeps a
 * 32-bit and a 64-bit history per pixel in one preferences file, and filters and sorts them in
 * memory. In both, a filter applies only when key, operator and value are all non-null; otherwise
 * every row is kept.
 */
package app.ads

import android.content.Context
import android.content.SharedPreferences

sealed class PixelStore2 {

    // A stored value starts as 1: the highest set bit marks how many bits were shifted in,
    // the other set bits are the recorded hits.
    companion object {
        /**
         * Hit count: set bits minus the marker. For 0b1101 this gives 3 - 1 = 2 hits. A zero value
         * gives -1.
         */
        fun longBitCountMinusOne(value: Long): Int = java.lang.Long.bitCount(value) - 1
        /**
         * Number of records shifted in, read as the marker's position. For 0b1101 this is 3. A
         * zero value gives 64, because numberOfTrailingZeros(0) is 64.
         */
        fun longHighestBitPosition(value: Long): Int = java.lang.Long.numberOfTrailingZeros(java.lang.Long.highestOneBit(value))
        /**
         * Int form of the hit count. For the seed 1 it gives 0, and for 0 it gives -1.
         */
        fun intBitCountMinusOne(value: Int): Int = Integer.bitCount(value) - 1
        /**
         * Int form of the record count. Its maximum is 31, and a zero value gives 32.
         */
        fun intHighestBitPosition(value: Int): Int = Integer.numberOfTrailingZeros(Integer.highestOneBit(value))

        // Shifts the bit in at the low end; once the marker reaches the top bit it stays set there.
        fun shiftInLong(value: Long, bit: Boolean): Long {
            // The marker position must be read before the shift, because the shift can push the
            // marker out of the word.
            val pos = java.lang.Long.numberOfTrailingZeros(java.lang.Long.highestOneBit(value))
            var res = value shl 1
            if (bit) res = res or 1L
            // When the marker already sits at bit 63, the shift drops it and the former bit 62
            // moves up into its place; setting MIN_VALUE keeps bit 63 set. The oldest record is
            // thereby absorbed into the marker, so the history works as a sliding window of the
            // last 63 records.
            if (pos == 63) res = res or Long.MIN_VALUE
            return res
        }

        /**
         * Same as shiftInLong on 32 bits. From the seed 1, shifting in true gives 0b11 (1 hit, 1
         * record), then false gives 0b110 (1 hit, 2 records). Once bit 31 holds the marker, the
         * window stays at 31 records.
         */
        fun shiftInInt(value: Int, bit: Boolean): Int {
            val pos = Integer.numberOfTrailingZeros(Integer.highestOneBit(value))
            var res = value shl 1
            if (bit) res = res or 1
            if (pos == 31) res = res or Int.MIN_VALUE
            return res
        }
    }

    /**
     * Builds SQL clause strings and passes them on; all reading and writing happens in the wrapped
     * PixelStore.
     */
    open class DatabasePixelStore(private val pixelDataSourceWithOpenDatabase: PixelStore) : PixelStore2() {

        companion object

        /**
         * Passes the bit and the names to updatePixels, along with an optional filter on the
         * pixel_count column or the key column. With no complete filter, selection and args are
         * null.
         */
        fun addToAllPixels(
            pixelNamesWithValue: Set<String>,
            bit: Boolean,
            sortKey: SortKey? = null,
            operator: FilterOperator? = null,
            value: Any? = null,
            deleteEmpty: Boolean = false
        ) {
            val selection: String?
            val selectionArgs: Array<String>?
            if (sortKey != null && operator != null && value != null) {
                selectionArgs = when (sortKey) {
                    SortKey.COUNT -> arrayOf(value.toString())
                    // For a NAME key, value must be a String, or the cast throws
                    // ClassCastException. For a prefix match, a trailing % turns the argument into
                    // a LIKE pattern, e.g. "ad" becomes "ad%".
                    SortKey.NAME -> arrayOf((value as String) + (if (operator == FilterOperator.TEXT_START_WITH) "%" else ""))
                }
                // Each operator maps to a single ?-placeholder clause. The value travels only in
                // selectionArgs and is never spliced into the SQL text.
                selection = when (operator) {
                    FilterOperator.EQUAL -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count = ?"
                        SortKey.NAME -> "key = ?"
                    }
                    FilterOperator.LESS_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count < ?"
                        SortKey.NAME -> "key < ?"
                    }
                    FilterOperator.LESS_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count <= ?"
                        SortKey.NAME -> "key <= ?"
                    }
                    FilterOperator.MORE_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count > ?"
                        SortKey.NAME -> "key > ?"
                    }
                    FilterOperator.MORE_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count >= ?"
                        SortKey.NAME -> "key >= ?"
                    }
                    FilterOperator.TEXT_START_WITH -> when (sortKey) {
                        // A COUNT key with a prefix match throws IllegalStateException, and
                        // nothing reaches the data source.
                        SortKey.COUNT -> error("TEXT_START_WITH only applies for Text values")
                        SortKey.NAME -> "key LIKE ?"
                    }
                }
            } else {
                selection = null
                selectionArgs = null
            }
            pixelDataSourceWithOpenDatabase.updatePixels(pixelNamesWithValue, bit, selection, selectionArgs, deleteEmpty)
        }

        /**
         * Delegates the single-pixel write to upsertPixel on the wrapped store.
         */
        open fun addToPixel(pixelName: String, bit: Boolean) {
            pixelDataSourceWithOpenDatabase.upsertPixel(pixelName, bit)
        }

        /**
         * Filters and orders on long_pixel_count instead of pixel_count; otherwise it matches
         * getPixelCounts. The limit is passed as a string, or as null for no limit.
         */
        open fun getLongPixelCounts(
            order: SortField,
            orderType: SortDirection,
            sortKey: SortKey?,
            operator: FilterOperator?,
            value: Any?,
            limit: Int?
        ): List<LongPixelRecord> {
            val orderBy = when (order) {
                SortField.COUNT -> "long_pixel_count " + (if (orderType == SortDirection.ASC) "ASC" else "DESC")
                SortField.NAME -> "key " + (if (orderType == SortDirection.ASC) "ASC" else "DESC")
                // Random order ignores orderType.
                SortField.RANDOM -> "RANDOM()"
            }
            val selection: String?
            val selectionArgs: Array<String>?
            if (sortKey != null && operator != null && value != null) {
                selectionArgs = when (sortKey) {
                    SortKey.COUNT -> arrayOf(value.toString())
                    SortKey.NAME -> arrayOf((value as String) + (if (operator == FilterOperator.TEXT_START_WITH) "%" else ""))
                }
                selection = when (operator) {
                    FilterOperator.EQUAL -> when (sortKey) {
                        SortKey.COUNT -> "long_pixel_count = ?"
                        SortKey.NAME -> "key = ?"
                    }
                    FilterOperator.LESS_THAN -> when (sortKey) {
                        SortKey.COUNT -> "long_pixel_count < ?"
                        SortKey.NAME -> "key < ?"
                    }
                    FilterOperator.LESS_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "long_pixel_count <= ?"
                        SortKey.NAME -> "key <= ?"
                    }
                    FilterOperator.MORE_THAN -> when (sortKey) {
                        SortKey.COUNT -> "long_pixel_count > ?"
                        SortKey.NAME -> "key > ?"
                    }
                    FilterOperator.MORE_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "long_pixel_count >= ?"
                        SortKey.NAME -> "key >= ?"
                    }
                    FilterOperator.TEXT_START_WITH -> when (sortKey) {
                        SortKey.COUNT -> error("TEXT_START_WITH only applies for Text values")
                        SortKey.NAME -> "key LIKE ?"
                    }
                }
            } else {
                selection = null
                selectionArgs = null
            }
            return pixelDataSourceWithOpenDatabase.getLongPixelCounts(orderBy, selection, selectionArgs, limit?.toString())
        }

        /**
         * Same clause building as getLongPixelCounts, but on the pixel_count column, returning
         * PixelRecord rows.
         */
        open fun getPixelCounts(
            order: SortField,
            orderType: SortDirection,
            sortKey: SortKey?,
            operator: FilterOperator?,
            value: Any?,
            limit: Int?
        ): List<PixelRecord> {
            val orderBy = when (order) {
                SortField.COUNT -> "pixel_count " + (if (orderType == SortDirection.ASC) "ASC" else "DESC")
                SortField.NAME -> "key " + (if (orderType == SortDirection.ASC) "ASC" else "DESC")
                SortField.RANDOM -> "RANDOM()"
            }
            val selection: String?
            val selectionArgs: Array<String>?
            if (sortKey != null && operator != null && value != null) {
                selectionArgs = when (sortKey) {
                    SortKey.COUNT -> arrayOf(value.toString())
                    SortKey.NAME -> arrayOf((value as String) + (if (operator == FilterOperator.TEXT_START_WITH) "%" else ""))
                }
                selection = when (operator) {
                    FilterOperator.EQUAL -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count = ?"
                        SortKey.NAME -> "key = ?"
                    }
                    FilterOperator.LESS_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count < ?"
                        SortKey.NAME -> "key < ?"
                    }
                    FilterOperator.LESS_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count <= ?"
                        SortKey.NAME -> "key <= ?"
                    }
                    FilterOperator.MORE_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count > ?"
                        SortKey.NAME -> "key > ?"
                    }
                    FilterOperator.MORE_EQUAL_THAN -> when (sortKey) {
                        SortKey.COUNT -> "pixel_count >= ?"
                        SortKey.NAME -> "key >= ?"
                    }
                    FilterOperator.TEXT_START_WITH -> when (sortKey) {
                        SortKey.COUNT -> error("TEXT_START_WITH only applies for Text values")
                        SortKey.NAME -> "key LIKE ?"
                    }
                }
            } else {
                selection = null
                selectionArgs = null
            }
            return pixelDataSourceWithOpenDatabase.getPixelCounts(orderBy, selection, selectionArgs, limit?.toString())
        }
    }

    /**
     * Instances can be made only through the companion factories, each of which is handed the
     * preferences for one PixelStoreType. A pixel's 32-bit history lives under its name and its
     * 64-bit history under name + "_long".
     */
    open class SharedPrefsPixelStore private constructor(private val prefs: SharedPreferences) : PixelStore2() {
        /**
         * One lock object per pixel name, created on first use. getOrPut on a ConcurrentHashMap
         * hands every caller the same object for a name.
         */
        private val locks = java.util.concurrent.ConcurrentHashMap<String, Any>()

        companion object {
            private val defaultFactory = object : PixelStoreFactory<SharedPrefsPixelStore, SharedPreferences>(::SharedPrefsPixelStore) {}
            private val childFriendlyFactory = object : PixelStoreFactory<SharedPrefsPixelStore, SharedPreferences>(::SharedPrefsPixelStore) {}
            private val notificationFactory = object : PixelStoreFactory<SharedPrefsPixelStore, SharedPreferences>(::SharedPrefsPixelStore) {}

            // Each type keeps its own store instance on its own preferences file.
            fun provide(context: Context, type: PixelStoreType): SharedPrefsPixelStore {
                val factory = when (type) {
                    PixelStoreType.DEFAULT_SHARED_PREFERENCES -> defaultFactory
                    PixelStoreType.CHILD_FRIENDLY -> childFriendlyFactory
                    PixelStoreType.NOTIFICATION_ACTIONS -> notificationFactory
                }
                val prefsName = when (type) {
                    PixelStoreType.DEFAULT_SHARED_PREFERENCES -> "alpha.sticker.maker"
                    PixelStoreType.CHILD_FRIENDLY -> "pixel_manager.child_friendly"
                    PixelStoreType.NOTIFICATION_ACTIONS -> "pixel_manager.notification_actions"
                }
                // Each type reads a differently named private preferences file, so histories from
                // different types do not mix.
                val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                return factory.getInstance(prefs)
            }
        }

        /**
         * Appends one record to both windows, so the Int history keeps the last 31 records and the
         * Long history the last 63.
         */
        open fun record(pixelName: String, bit: Boolean) {
            val longKey = pixelName + "_long"

            // The read, shift and write run under the name's lock, so two concurrent calls on the
            // same name cannot both read the old value and lose a record. Calls on different names
            // do not block each other.
            synchronized(locks.getOrPut(pixelName) { Any() }) {
                val intCur = prefs.getInt(pixelName, 1)
                // A missing long key is seeded from the Int history, zero-extended. Int 0b101
                // therefore becomes long 5, and an Int with bit 31 set stays positive as a long.
                val longCur = prefs.getLong(longKey, intCur.toLong() and 0xFFFFFFFFL)

                val newInt = PixelStore2.shiftInInt(intCur, bit)
                val newLong = PixelStore2.shiftInLong(longCur, bit)

                // Both keys go into one editor, so they are written together. apply() updates
                // memory at once and writes to disk in the background.
                prefs.edit().putInt(pixelName, newInt).putLong(longKey, newLong).apply()
            }
        }

        fun removePixel(pixelName: String) {
            val longKey = pixelName + "_long"

            // Both keys are removed in one editor. This is not done under the per-name lock that
            // record uses.
            prefs.edit().apply {
                remove(pixelName)
                remove(longKey)
            }.apply()
        }

        open fun has(pixelName: String): Boolean {
            val longKey = pixelName + "_long"
            return prefs.contains(pixelName) || prefs.contains(longKey)
        }

        /**
         * Copies one pixel's two values from another store into this one. Missing source values
         * read as 0 and are skipped, so an absent pixel leaves this store unchanged rather than
         * clearing it.
         */
        fun migrateFrom(pixelManager: SharedPrefsPixelStore, pixelName: String) {
            val longKey = pixelName + "_long"
            val srcInt = pixelManager.prefs.getInt(pixelName, 0)
            // With no source long key, the long is derived from the source Int, so an Int-only
            // history still gets a long copy.
            val srcLong = pixelManager.prefs.getLong(longKey, pixelManager.prefs.getInt(pixelName, 0).toLong() and 0xFFFFFFFFL)

            val editor = prefs.edit()
            if (srcInt != 0) editor.putInt(pixelName, srcInt)
            if (srcLong != 0L) editor.putLong(longKey, srcLong)
            editor.apply()
        }

        open fun getPixelCount(pixelName: String): Int {
            // A missing pixel reads as the seed 1 and gives 0 hits.
            return PixelStore2.intBitCountMinusOne(prefs.getInt(pixelName, 1))
        }

        /**
         * The number of records in the long history, hits and misses.
         */
        fun getLongPixelCount(pixelName: String): Int {
            // Falls back to the zero-extended Int history, and then to the seed 1, which gives 0.
            return PixelStore2.longHighestBitPosition(prefs.getLong(pixelName + "_long", prefs.getInt(pixelName, 1).toLong() and 0xFFFFFFFFL))
        }

        /**
         * Records held in the Int window, from 0 for a missing pixel up to 31.
         */
        open fun getPixelHighestBit(pixelName: String): Int {
            return PixelStore2.intHighestBitPosition(prefs.getInt(pixelName, 1))
        }

        open fun getPixelCounts(
            order: SortField,
            orderType: SortDirection,
            sortKey: SortKey?,
            operator: FilterOperator?,
            value: Any?,
            limit: Int?
        ): List<PixelRecord> {
            val rows = ArrayList<PixelRecord>()
            // Every Int-valued entry in the file becomes a row. Long "_long" entries fail the cast
            // and are skipped.
            val all = prefs.all
            for ((k, v) in all) {
                val intVal = (v as? Int) ?: continue
                val count = PixelStore2.intBitCountMinusOne(intVal)
                val highest = PixelStore2.intHighestBitPosition(intVal)

                val keep = if (sortKey != null && operator != null && value != null) {
                    when (sortKey) {
                        SortKey.COUNT -> when (operator) {
                            // A COUNT filter needs an Int value; any other type throws
                            // ClassCastException.
                            FilterOperator.EQUAL -> count == (value as Int)
                            FilterOperator.LESS_THAN -> count < (value as Int)
                            FilterOperator.LESS_EQUAL_THAN -> count <= (value as Int)
                            FilterOperator.MORE_THAN -> count > (value as Int)
                            FilterOperator.MORE_EQUAL_THAN -> count >= (value as Int)
                            FilterOperator.TEXT_START_WITH -> error("TEXT_START_WITH only applies for Text values")
                        }
                        SortKey.NAME -> when (operator) {
                            FilterOperator.EQUAL -> k == (value as String)
                            // Names compare with String.compareTo, which is lexicographic by
                            // UTF-16 code unit and case-sensitive.
                            FilterOperator.LESS_THAN -> k < (value as String)
                            FilterOperator.LESS_EQUAL_THAN -> k <= (value as String)
                            FilterOperator.MORE_THAN -> k > (value as String)
                            FilterOperator.MORE_EQUAL_THAN -> k >= (value as String)
                            FilterOperator.TEXT_START_WITH -> k.startsWith(value as String)
                        }
                    }
                } else true

                if (keep) {
                    rows.add(PixelRecord(k, intVal, count, highest))
                }
            }

            when (order) {
                // The Kotlin sorts are stable, so rows with equal counts keep their map iteration
                // order.
                SortField.COUNT -> if (orderType == SortDirection.ASC) rows.sortBy { it.bitCountMinusOne } else rows.sortByDescending { it.bitCountMinusOne }
                SortField.NAME -> if (orderType == SortDirection.ASC) rows.sortBy { it.key } else rows.sortByDescending { it.key }
                SortField.RANDOM -> rows.shuffle()
            }

            // take throws IllegalArgumentException for a negative limit, and returns every row
            // when the limit exceeds the row count.
            limit?.let { lim -> return rows.take(lim) }
            return rows
        }
    }

    /**
     * Each constant selects its own factory and preferences file in provide.
     */
    enum class PixelStoreType { DEFAULT_SHARED_PREFERENCES, CHILD_FRIENDLY, NOTIFICATION_ACTIONS }
}
