package app.dravato.widget

import app.dravato.domain.model.Event
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure mappers from Dravato domain models to what the home-screen widgets render.
 */
object WidgetStateMapper {

    /** Short widget-facing label for each event type in one shared place. */
    fun slotLabel(type: EventType): String = when (type) {
        EventType.FEEDING -> "Bottle"
        EventType.CHANGE -> "Diaper"
        EventType.SLEEP -> "Sleep"
        EventType.NOTE -> "Note"
        EventType.PUMPING -> "Pump"
        EventType.TUMMY_TIME -> "Tummy"
    }

    /**
     * Builds one [QuickActionSlot] per configured type, in the configured order, marking
     * the slots whose type has a running timer for [childId].
     */
    fun quickActionSlots(
        configured: List<EventType>,
        timers: List<RunningTimer>,
        childId: String,
        nowMillis: Long,
        latest: Map<EventType, Event> = emptyMap(),
    ): List<QuickActionSlot> = configured.map { type ->
        val running = timers.firstOrNull { it.kind == type && it.childId == childId }
        // Only the first matching timer counts if the list holds several of the same type for this
        // child.
        val elapsedText = running?.let { elapsedMinutesText(nowMillis - it.startedAtMillis) }
        // For a type that is NOT currently running, show how long ago it last happened
        // (compact "2h05m" form) so the tile still carries useful info. A running timed
        // slot shows its live elapsed instead, so it gets no "since" line.
        val lastText = if (running != null) null
        else latest[type]?.let { compactSince(nowMillis - it.endMillis) }
        QuickActionSlot(
            type = type,
            label = slotLabel(type),
            running = running != null,
            elapsedText = elapsedText,
            lastText = lastText,
        )
    }

    /**
     * Compact "time since" with zero-padded minutes once past the hour: `47m`, `2h03m`,
     * `5h30m`, then `Nd` past a day.
     */
    fun compactSince(elapsedMillis: Long): String {
        // Integer division floors, and a negative elapsed (an end time in the future) clamps to
        // "0m". Example: 125 min gives "2h05m" and 1500 min (25 h) gives "1d".
        val totalMinutes = (elapsedMillis / 60_000L).coerceAtLeast(0L)
        val hours = totalMinutes / 60
        val days = hours / 24
        return when {
            hours >= 24 -> "${days}d"
            hours >= 1 -> "${hours}h" + (totalMinutes % 60).toString().padStart(2, '0') + "m"
            else -> "${totalMinutes}m"
        }
    }

    /** A type's row label on the care-dashboard widget ("Last feed"). */
    fun rowLabel(type: EventType): String = when (type) {
        EventType.FEEDING -> "Last feed"
        EventType.CHANGE -> "Last diaper"
        EventType.SLEEP -> "Last nap"
        EventType.NOTE -> "Last note"
        EventType.PUMPING -> "Last pump"
        EventType.TUMMY_TIME -> "Last tummy time"
    }

    /**
     * Builds the care-dashboard widget's state: for each visible type that has ever been
     * logged for [childId], a row for its most recent entry, in the order of [visible].
     * A type with no entry yet is skipped. The running-since list holds [childId]'s own
     * timers, oldest first.
     */
    fun careDashboard(
        events: List<Event>,
        timers: List<RunningTimer>,
        childId: String,
        nowMillis: Long,
        visible: Set<EventType>,
        childName: String? = null,
    ): CareDashboardState {
        // Insertion order follows the iteration order of visible, which is what keeps the rows in
        // that order. A type with no entry for this child is stored as null rather than left out.
        val latest = LinkedHashMap<EventType, Event?>()
        visible.forEach { type ->
            latest[type] = events
                .filter { it.type == type && it.childId == childId }
                .maxByOrNull { it.endMillis }
        }
        // A null from the map, meaning the type was never logged for this child, drops that row.
        val rows = visible.mapNotNull { type ->
            val event = latest[type] ?: return@mapNotNull null
            CareRow(
                type = type,
                label = rowLabel(type),
                timeText = entryTimeText(event, nowMillis),
                detailText = detailText(event),
                feedingMethod = event.feedingMethod,
            )
        }
        // Only this child's timers appear here, ascending by start so the oldest comes first.
        // Other children's timers come from crossChildTimers.
        val runningSince = timers
            .filter { it.childId == childId }
            .sortedBy { it.startedAtMillis }
            .map { timer ->
                RunningSinceState(
                    kind = timer.kind,
                    sinceText = clockTime(timer.startedAtMillis),
                    elapsedText = elapsedMinutesText(nowMillis - timer.startedAtMillis),
                )
            }
        // crossChild keeps its empty default here, since this function never fills it.
        return CareDashboardState(
            childName = childName,
            runningSince = runningSince,
            rows = rows,
        )
    }

    /**
     * What the care-dashboard widget shows: the running timers of the active child,
     * then a row per visible care type that has a logged entry for that child.
     */
    data class CareDashboardState(
        val childName: String? = null,
        val runningSince: List<RunningSinceState> = emptyList(),
        val rows: List<CareRow> = emptyList(),
        /** Other children's running timers (see [crossChildTimers]). */
        val crossChild: List<CrossChildTimerState> = emptyList(),
    )

    /**
     * Another child's in-flight timer, named by that child's own first name.
     */
    data class CrossChildTimerState(
        val kind: EventType,
        val childFirstName: String,
        /** Elapsed so far, "47m" / "2h 05m" form. */
        val elapsedText: String,
    )

    /**
     * One "currently running" row in the care-dashboard widget, showing since when and
     * how long a timer has been running.
     */
    data class RunningSinceState(
        val kind: EventType,
        /** Clock-time the timer started, "10:57" form. */
        val sinceText: String,
        /** Elapsed so far, "2m" / "2h 05m" form. */
        val elapsedText: String,
    )

    /**
     * One row in the care-dashboard widget — a single care type's most recent entry.
     */
    data class CareRow(
        val type: EventType,
        /** "Last feed", "Last diaper", etc. — see [rowLabel]. */
        val label: String,
        val timeText: String,
        /**
         * A short second line under the timestamp — "Amount: 4.5" for a feeding, the
         * "Wet + Solid" description for a diaper change — or `null` when the type
         * being shown has no detail worth surfacing (sleep, note, tummy time).
         */
        val detailText: String?,
        /** The entry's feeding method, if it has one. */
        val feedingMethod: String? = null,
    )

    /** One quick-action tile: its type, label, and running or last-logged text. */
    data class QuickActionSlot(
        val type: EventType,
        val label: String,
        val running: Boolean,
        val elapsedText: String?,
        val lastText: String?,
    )

    /** A short description of a type's most-recent entry's own notable fields — see
     *  [CareRow.detailText]'s doc on which types get one and which don't. */
    fun detailText(event: Event): String? = when (event.type) {
        EventType.FEEDING, EventType.PUMPING ->
            event.amount?.takeIf { it > 0.0 }?.let { "Amount: ${trimNumber(it)}" }
        EventType.CHANGE -> when {
            // wet and solid are nullable, and null counts the same as false.
            event.wet == true && event.solid == true -> "Wet + Solid"
            event.wet == true -> "Wet"
            event.solid == true -> "Solid"
            else -> null
        }
        EventType.SLEEP, EventType.NOTE, EventType.TUMMY_TIME -> null
    }

    /**
     * An entry's timestamp: a "start–end" range for a timed type that lasted more than
     * five minutes or crossed midnight, otherwise just the clock-time of its end.
     */
    fun entryTimeText(event: Event, nowMillis: Long): String {
        // Dates and clock times use the device's current zone, so the same entry can render
        // differently after a zone change.
        val zone = ZoneId.systemDefault()
        val endDate = Instant.ofEpochMilli(event.endMillis).atZone(zone).toLocalDate()
        val startDate = Instant.ofEpochMilli(event.startMillis).atZone(zone).toLocalDate()
        val sameDay = startDate == endDate
        return when {
            // Example: a timed entry from 23:58 to 00:02 lasts four minutes but crosses midnight,
            // so it shows "23:58–00:02". One lasting exactly five minutes on one day shows only
            // its end time, because the test is strictly greater than five minutes.
            event.type.isTimed &&
                (event.endMillis - event.startMillis > 5 * 60_000L || !sameDay) ->
                "${clockTime(event.startMillis)}–${clockTime(event.endMillis)}"
            else -> clockTime(event.endMillis)
        }
    }

    /** Lower-case noun for an event type ("feed", "diaper change"). */
    fun friendlyNoun(type: EventType): String = when (type) {
        EventType.FEEDING -> "feed"
        EventType.CHANGE -> "diaper change"
        EventType.SLEEP -> "nap"
        EventType.NOTE -> "note"
        EventType.PUMPING -> "pump"
        EventType.TUMMY_TIME -> "tummy time"
    }

    /**
     * Maps the running timers of every child other than the active one to renderable
     * tiles, oldest first. Tiles are named by that child's first name from
     * [otherChildFirstNames]; a missing or blank name falls back to "Another child".
     */
    fun crossChildTimers(
        timers: List<RunningTimer>,
        childId: String,
        otherChildFirstNames: Map<String, String>,
        nowMillis: Long,
    ): List<CrossChildTimerState> = timers
        .filter { it.childId != childId }
        .sortedBy { it.startedAtMillis }
        .map { timer ->
            CrossChildTimerState(
                kind = timer.kind,
                childFirstName = otherChildFirstNames[timer.childId]?.ifBlank { null }
                    ?: "Another child",
                elapsedText = elapsedMinutesText(nowMillis - timer.startedAtMillis),
            )
        }

    /** Whole minutes since [elapsedMillis], higher units only once they're full (same
     *  convention as [compactSince] — never a "1h" that's really 59m 59s). */
    fun sinceText(elapsedMillis: Long): String {
        val totalMinutes = (elapsedMillis / 60_000L).coerceAtLeast(0L)
        val hours = totalMinutes / 60
        val days = hours / 24
        return when {
            // Unlike compactSince, there are no leftover minutes past the hour: 119 min gives
            // "1h".
            hours >= 24 -> "${days}d"
            hours >= 1 -> "${hours}h"
            else -> "${totalMinutes}m"
        }
    }

    /**
     * "HH" is the 24-hour clock, so 22:57 never appears as "10:57".
     */
    fun clockTime(epochMillis: Long): String =
        DateTimeFormatter.ofPattern("HH:mm").format(
            Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()),
        )

    /** Elapsed time rounded down to whole minutes, formatted by [durationMinutesText]. */
    fun elapsedMinutesText(elapsedMillis: Long): String =
        durationMinutesText((elapsedMillis / 60_000L).coerceAtLeast(0L) * 60_000L)

    /** Whole-minute duration: "47m" under an hour, otherwise "2h 05m" (no days). */
    fun durationMinutesText(durationMillis: Long): String {
        val totalMinutes = (durationMillis / 60_000L).coerceAtLeast(0L)
        val hours = totalMinutes / 60
        val minutes = totalMinutes % 60
        // Locale.US keeps ASCII digits whatever the device locale is. Example: 125 min gives "2h
        // 05m". Hours never roll into days, so 1500 min gives "25h 00m".
        return if (hours > 0) String.format(Locale.US, "%dh %02dm", hours, minutes)
        else "${minutes}m"
    }

    /**
     * A whole-valued double prints without a trailing ".0", while any fractional value prints as
     * Double.toString does.
     */
    private fun trimNumber(value: Double): String =
        if (value == value.toLong().toDouble()) value.toLong().toString() else value.toString()
}
