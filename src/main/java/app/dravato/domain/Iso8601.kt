package app.dravato.domain

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * ISO 8601 conversions. Formatting emits UTC truncated to seconds, so
 * milliseconds never reach the wire.
 */
object Iso8601 {

    /**
     * Drops the sub-second part before formatting. For example, a value ending in 123 ms is
     * printed without it, and the UTC offset is written as "Z".
     */
    fun format(epochMillis: Long): String =
        OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.UTC)
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * The input must carry an offset. A string without one, or otherwise malformed, throws
     * DateTimeParseException.
     */
    fun parse(value: String): Long =
        OffsetDateTime.parse(value).toInstant().toEpochMilli()
}
