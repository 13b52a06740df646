package app.dravato.domain

import app.dravato.domain.model.Event
import app.dravato.domain.model.EventType

/**
 * The 4-minute double-tap guard.
 *
 * Flags a new event that falls within [WINDOW_MILLIS] of the end of the last
 * event, producing a confirm message:
 *   "`<Event>` logged `<N> min` ago. Add anyway?"
 *
 * Pure function → Android-free. Window boundaries are inclusive: exactly
 * `WINDOW_MILLIS` apart IS a dupe.
 */
object DuplicateGuard {
    data class Hit(
        /** Pre-formatted message, e.g. `Feeding logged 2 min ago. Add anyway?` */
        val message: String,
        /** The prior [Event] that triggered the hit. */
        val lastEvent: Event,
    )

    /** 4 minutes in milliseconds. */
    const val WINDOW_MILLIS: Long = 4 * 60_000L

    /**
     * Run the guard. Returns a [Hit] only when [last] is non-null AND the gap
     * `nowMillis - last.end` lies within `[0, windowMillis]` (inclusive).
     */
    fun check(
        nowMillis: Long,
        last: Event?,
        windowMillis: Long = WINDOW_MILLIS,
    ): Hit? {
        val prev = last ?: return null
        // The gap runs from the end of the last event, so a long sleep that just ended still
        // counts.
        val gap = nowMillis - prev.endMillis
        // A negative gap, where last ends after now, is never a dupe. With the default window,
        // 240_000 ms is a hit and 240_001 is not.
        return if (gap in 0..windowMillis) Hit(message(prev, gap), prev) else null
    }

    /**
     * Pre-formatted `"Noun logged N min ago. Add anyway?"` message. Sub-minute
     * gaps read `"just now"` rather than "0 min ago".
     */
    fun message(last: Event, elapsedMillis: Long): String {
        // Integer division floors, so 119_999 ms reads "1 min ago" and anything under 60_000 reads
        // "just now".
        val mins = elapsedMillis / 60_000L
        val ago = if (mins < 1) "just now" else "$mins min ago"
        return "${nounFor(last)} logged $ago. Add anyway?"
    }

    /** Plain event-type nouns, with diaper refined by its wet/solid flags. */
    fun nounFor(event: Event): String = when (event.type) {
        EventType.CHANGE -> when {
            // Null flags count as unset. Both true, or neither true, falls through to "Diaper
            // change".
            event.wet == true && event.solid != true -> "Wet diaper"
            event.solid == true && event.wet != true -> "Solid diaper"
            else -> "Diaper change"
        }
        EventType.FEEDING -> "Feeding"
        EventType.SLEEP -> "Sleep"
        EventType.NOTE -> "Note"
        EventType.PUMPING -> "Pumping"
        EventType.TUMMY_TIME -> "Tummy time"
    }
}
