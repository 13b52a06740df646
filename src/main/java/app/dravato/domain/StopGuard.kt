package app.dravato.domain

/** Pure predicate: the confirm dialog appears when the running elapsed exceeds 10 seconds. */
object StopGuard {
    const val THRESHOLD_MILLIS = 10_000L

    /**
     * Strictly greater: exactly 10 seconds stops without asking.
     */
    fun shouldConfirm(elapsedMillis: Long): Boolean = elapsedMillis > THRESHOLD_MILLIS

    const val DIALOG_TITLE = "Stop timer?"

    /** Body = "You've been tracking [Timer name] for [spoken elapsed]." */
    fun dialogBody(label: String, elapsedMillis: Long): String =
        "You've been tracking $label for ${spokenText(elapsedMillis)}."

    private fun spokenText(elapsedMillis: Long): String {
        // Negative elapsed reads as 0 and the part under a second is dropped. For example,
        // 3_725_999 ms gives "1 h 2 min 5 sec".
        val total = elapsedMillis.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return when {
            // Minutes still show as "0 min" when there are hours.
            h > 0 -> "$h h ${m} min $s sec"
            m > 0 -> "$m min $s sec"
            else -> "$s sec"
        }
    }
}
