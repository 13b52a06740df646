package app.dravato.domain

/** Elapsed-time renderers. Pure and Android-free. */
object ElapsedTimeFormatter {
    /** Formats a duration as `HH:MM:SS`, clamping negatives to zero. */
    fun timerCounter(millis: Long): String {
        // Sub-second remainders are dropped, e.g. 3_723_999 ms gives 01:02:03.
        val totalSeconds = millis.coerceAtLeast(0L) / 1000L
        // Hours do not wrap at 24: 90_000_000 ms gives 25:00:00.
        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d:%02d".format(hours, minutes, seconds)
    }

    /**
     * Formats sub-minute durations as `<1m`, sub-hour durations as `Xm`,
     * hour-plus durations as `Xh Ym`, and omits a zero-minute suffix.
     */
    fun durationShort(millis: Long): String {
        // Negative input clamps to zero and so reads "<1m".
        val totalSeconds = millis.coerceAtLeast(0L) / 1000L
        if (totalSeconds < 60L) return "<1m"
        if (totalSeconds < 3600L) return "${totalSeconds / 60L}m"

        val hours = totalSeconds / 3600L
        val minutes = (totalSeconds % 3600L) / 60L
        // 3_600_000 ms gives "1h", and 5_400_000 ms gives "1h 30m".
        return if (minutes == 0L) "${hours}h" else "${hours}h ${minutes}m"
    }
}
