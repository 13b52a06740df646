package app.dravato.domain

import app.dravato.domain.model.EventType

/** Pure logic behind the timer-entry editor. */
object TimeEditLogic {

    /** Maximum duration of a single (timed) entry, per "Entries can't be longer than 24 hours". */
    const val MAX_DURATION_MILLIS = 24 * 60 * 60 * 1000L

    private const val ONE_DAY_MILLIS = 86_400_000L

    const val STEP_LARGE_MINUTES = 15L

    const val STEP_SMALL_MINUTES = 1L

    /** Moves the start to [newStartMillis] and shifts the end by the same amount, keeping the duration. */
    fun moveStart(startMillis: Long, endMillis: Long, newStartMillis: Long): Pair<Long, Long> =
        newStartMillis to endMillis + (newStartMillis - startMillis)

    /**
     * Validates the edited start/end.
     * [nowMillis] is the clock's current millis. Returns an error message, or null when valid.
     */
    fun validate(startMillis: Long, endMillis: Long, isTimed: Boolean, nowMillis: Long): String? {
        // End-time rules apply only to timed entries. When several rules fail, the order of checks
        // picks the message.
        if (isTimed && endMillis <= startMillis) return "End time must be after start time."
        // The start must not be in the future for any entry type.
        if (startMillis > nowMillis || (isTimed && endMillis > nowMillis)) return "Entries can't be in the future."
        // A duration of exactly 24 hours is allowed.
        if (isTimed && endMillis - startMillis > MAX_DURATION_MILLIS) {
            return "Timed entries can't be longer than 24 hours."
        }
        return null
    }

    /**
     * Resolves a dialed time that lies in the future to the previous day's reading when that one is
     * in the past and closer to [nowMillis]; otherwise the picked time is kept.
     */
    fun resolveDialedTime(pickedMillis: Long, nowMillis: Long): Long {
        // A time at or before now is kept unchanged.
        if (pickedMillis <= nowMillis) return pickedMillis
        val previousDay = pickedMillis - ONE_DAY_MILLIS
        // With now at 00:10 and a dial of 23:50 later the same day, yesterday's 23:50 (20 min ago)
        // wins. With now at 12:00 and a dial of 13:00, the pick is kept. A tie also keeps the
        // pick.
        return if (previousDay <= nowMillis && (nowMillis - previousDay) < (pickedMillis - nowMillis)) {
            previousDay
        } else {
            pickedMillis
        }
    }

    /** Steps [millis] by [minutes] for the large/small step buttons (1 and 15 minutes). */
    fun step(millis: Long, minutes: Long): Long = millis + minutes * 60_000L

    /** Validates a Change entry's required type fields: wet or solid. */
    fun validateTypeFields(type: EventType, wet: Boolean?, solid: Boolean?): String? {
        // A null flag counts as off.
        if (type == EventType.CHANGE && wet != true && solid != true) return "Turn on Wet or Solid first."
        return null
    }
}
