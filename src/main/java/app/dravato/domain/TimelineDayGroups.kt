package app.dravato.domain

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/** Pure day grouping (local calendar days from timestamps). */
object TimelineDayGroups {
    /**
     * Day boundaries follow [zone], including daylight-saving shifts.
     */
    fun localDate(epochMillis: Long, zone: ZoneId): LocalDate =
        Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()

    /**
     * True when [millis] falls on a different local day than [prevMillis], or when there is no previous row.
     */
    fun needsNewLocalDay(
        prevMillis: Long?,
        millis: Long,
        zone: ZoneId,
    ): Boolean {
        val d = localDate(millis, zone)
        // The first row, with no previous row, always starts a group.
        return if (prevMillis == null) true else localDate(prevMillis, zone) != d
    }

    /**
     * [today] must be a date in [zone] for the Today and Yesterday matches to line up.
     */
    fun label(
        epochMillis: Long,
        zone: ZoneId,
        today: LocalDate,
    ): String {
        val d = localDate(epochMillis, zone)
        return when (d) {
            today -> "Today"
            today.minusDays(1) -> "Yesterday"
            else -> "${d.month.getDisplayName(TextStyle.FULL, Locale.getDefault())} ${d.dayOfMonth}"
        }
    }
}
