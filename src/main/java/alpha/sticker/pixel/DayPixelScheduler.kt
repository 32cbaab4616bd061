package alpha.sticker.pixel

import android.content.Context
import app.ads.FilterOperator
import app.ads.FilterSubject
import app.ads.PixelStore
import app.ads.PixelStore2
import app.ads.SortDirection
import app.ads.SortField
import app.ads.SortKey
import java.time.DayOfWeek
import java.time.LocalDateTime

/**
 * The hours of each weekday at which the app is used, kept in the app_access pixels under
 * "<day>-<hour>" (e.g. "1-09" for Monday 09:xx). Each access shifts a hit into that hour and a miss
 * into the day's other hours, so the counts follow recent habits.
 */
object DayPixelScheduler {

    /** The hour of a day with no recorded access. */
    private const val DEFAULT_HOUR = 18

    private fun store(context: Context, writable: Boolean): PixelStore2.DatabasePixelStore {
        val pixelStore = PixelStore(context, FilterSubject.APP_ACCESS)
        if (writable) pixelStore.openWritableDatabase() else pixelStore.openReadDatabase()
        return PixelStore2.DatabasePixelStore(pixelStore)
    }

    private fun dayPrefix(day: DayOfWeek) = "${day.value}-"

    private fun hourOf(key: String) = key.substringAfter('-').toInt()

    fun recordAccess(context: Context, time: LocalDateTime = LocalDateTime.now()) {
        val key = dayPrefix(time.dayOfWeek) + time.hour.toString().padStart(2, '0')
        store(context, true).addToAllPixels(setOf(key), true, SortKey.NAME, FilterOperator.TEXT_START_WITH, dayPrefix(time.dayOfWeek))
    }

    /**
     * The day's most used hour.
     */
    fun findHour(context: Context, day: DayOfWeek): Int {
        val top = store(context, false).getLongPixelCounts(SortField.COUNT, SortDirection.DESC,
            SortKey.NAME, FilterOperator.TEXT_START_WITH, dayPrefix(day), 1)
        return top.firstOrNull { PixelStore2.longBitCountMinusOne(it.value) > 0 }?.let { hourOf(it.key) } ?: DEFAULT_HOUR
    }

    /**
     * The day's used hours, earliest first; the default hour when none is recorded.
     */
    fun listHours(context: Context, day: DayOfWeek): List<Int> {
        val hours = store(context, false).getLongPixelCounts(SortField.NAME, SortDirection.ASC,
            SortKey.NAME, FilterOperator.TEXT_START_WITH, dayPrefix(day), null)
            .filter { PixelStore2.longBitCountMinusOne(it.value) > 0 }
            .map { hourOf(it.key) }
        return hours.ifEmpty { listOf(DEFAULT_HOUR) }
    }
}
