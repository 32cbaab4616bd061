/*
 * Exercises the pixel stores, which keep each key's history as bits behind a leading marker bit,
 * with each record shifting in a 1 for a hit or a 0 for a miss. The shared-preferences store is
 * checked for recording, reading, migrating and filtered, sorted listing. The shift helpers are
 * checked for their 31- and 63-record windows, and the database store for per-key and all-key
 * updates.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PixelStoreTest {

    @Test
    public void sharedPrefsStoreRecordsReadsAndMigratesHits() {
        Context ctx = RuntimeEnvironment.getApplication();
        PixelStore2.SharedPrefsPixelStore store = PixelStore2.SharedPrefsPixelStore.Companion
                .provide(ctx, PixelStore2.PixelStoreType.CHILD_FRIENDLY);
        assertFalse(store.has("report"));
        store.record("report", true);
        store.record("report", false);
        store.record("report", true);
        // marker plus three records: 0b1101
        assertTrue(store.has("report"));
        // With 0b1101 the count is the hits, two, with the marker left out. The highest bit
        // position, three, equals the number of records.
        assertEquals(2, store.getPixelCount("report"));
        assertEquals(3, store.getPixelHighestBit("report"));
        assertEquals(3, store.getLongPixelCount("report"));

        PixelStore2.SharedPrefsPixelStore other = PixelStore2.SharedPrefsPixelStore.Companion
                .provide(ctx, PixelStore2.PixelStoreType.NOTIFICATION_ACTIONS);
        // The same history arrives in the other store, bits included, and the source still lists
        // "report" in the name-sorted listing below.
        other.migrateFrom(store, "report");
        assertEquals(2, other.getPixelCount("report"));
        List<PixelRecord> rows = other.getPixelCounts(SortField.COUNT, SortDirection.DESC,
                SortKey.NAME, FilterOperator.TEXT_START_WITH, "rep", null);
        assertEquals(1, rows.size());
        assertEquals(new PixelRecord("report", 0b1101, 2, 3), rows.get(0));
        // by name, not by the length of the history: "apple" has five records, "report" three
        for (int i = 0; i < 5; i++) store.record("apple", true);
        List<PixelRecord> byName = store.getPixelCounts(SortField.NAME, SortDirection.ASC, null, null, null, null);
        assertEquals("apple", byName.get(0).getKey());
        assertEquals("report", byName.get(1).getKey());
    }

    @Test
    public void bitHistoryKeepsTheLast31And63Records() {
        int v = 1;
        // Forty shifts are nine more than the window holds, so the checks also show that the
        // surplus records fall off.
        for (int i = 0; i < 40; i++) v = PixelStore2.Companion.shiftInInt(v, true);
        // the marker stays in the top bit under a full window of 31 hits
        assertEquals(31, PixelStore2.Companion.intHighestBitPosition(v));
        assertEquals(31, PixelStore2.Companion.intBitCountMinusOne(v));
        // A miss shifts in a 0 and pushes out the oldest hit, so the count drops from 31 to 30.
        v = PixelStore2.Companion.shiftInInt(v, false);
        assertEquals(30, PixelStore2.Companion.intBitCountMinusOne(v));

        long l = 1L;
        // Seventy shifts also overrun the long's 63-record window, so the count and the marker
        // position both stop at 63.
        for (int i = 0; i < 70; i++) l = PixelStore2.Companion.shiftInLong(l, true);
        assertEquals(63, PixelStore2.Companion.longBitCountMinusOne(l));
        assertEquals(63, PixelStore2.Companion.longHighestBitPosition(l));
    }

    @Test
    public void databaseStoreAddsToOnePixelAndToAllPixels() {
        PixelStore source = new PixelStore(RuntimeEnvironment.getApplication(), FilterSubject.TAGS);
        // The wrapped store reads and writes through the database opened here.
        source.openWritableDatabase();
        PixelStore2.DatabasePixelStore store = new PixelStore2.DatabasePixelStore(source);
        store.addToPixel("cat", true);
        // Two hits on a new key give 0b111: the marker and two ones.
        store.addToPixel("cat", true);
        Set<String> hit = new HashSet<>();
        hit.add("dog");
        // "cat" exists and is not in the set, so it gets a miss; "dog" is new and gets a hit
        store.addToAllPixels(hit, true, null, null, null, false);

        List<PixelRecord> rows = store.getPixelCounts(SortField.NAME, SortDirection.ASC, null, null, null, null);
        assertEquals(2, rows.size());
        // Tracing "cat": 0b111 with the miss shifted in becomes 0b1110, two hits over three
        // records. "dog" is the marker plus one hit, 0b11.
        assertEquals(new PixelRecord("cat", 0b1110, 2, 3), rows.get(0));
        assertEquals(new PixelRecord("dog", 0b11, 1, 1), rows.get(1));

        List<PixelRecord> many = store.getPixelCounts(SortField.COUNT, SortDirection.DESC,
                SortKey.COUNT, FilterOperator.MORE_EQUAL_THAN, 2, 1);
        assertEquals(1, many.size());
        assertEquals("cat", many.get(0).getKey());
        assertEquals(1, store.getLongPixelCounts(SortField.NAME, SortDirection.ASC, SortKey.NAME,
                FilterOperator.EQUAL, "dog", null).size());
    }
}
