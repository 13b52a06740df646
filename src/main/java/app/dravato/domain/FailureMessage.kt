package app.dravato.domain

import app.dravato.domain.model.Event
import app.dravato.domain.model.EventType
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Plain-language translation of server failure reasons, so no surface relays
 * the server's error string verbatim.
 */
object FailureMessage {

    /**
     * Short localized time in the device locale, so the overlapped entry's times read the way the
     * rest of the device shows times.
     */
    private val rangeFormat = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)

    // Intersection reason, e.g. "Conflicting entry: sleep (8:00 AM - 8:30 AM)".
    private val clashInReason = Regex("""Conflicting entry:\s*(.+?)\s*\(([^)]*\S)\s*-\s*(.+?)\)\s*""")
    /**
     * Keeps only the clock part of an echoed time: "8:00", "8:00:00" or "8:00 AM" in any case.
     * Anything around it, such as a date, is dropped.
     */
    private val timeToken = Regex("""\d{1,2}:\d{2}(?::\d{2})?(?:\s*[AP]M)?""", RegexOption.IGNORE_CASE)

    /**
     * Translates a server [reason] to plain language. [conflictUiPath] names
     * the kind of the entry the edit overlaps (e.g. "sleep", "feeding");
     * [conflictServerId] is that entry's server id; [clash] is that entry when
     * the caller has it locally. The time range comes from [clash] or, failing
     * that, is taken from the reason text.
     */
    fun translate(
        reason: String?,
        conflictUiPath: String? = null,
        conflictServerId: String? = null,
        clash: Event? = null,
    ): String {
        val raw = reason?.trim()?.takeIf { it.isNotEmpty() }
        // The overlap wording is used when the reason mentions an intersection or when the caller
        // supplies the overlapped entry's path or the entry itself. Otherwise the generic mapping
        // applies.
        if (raw?.contains("intersect", ignoreCase = true) == true ||
            conflictUiPath != null || clash != null
        ) {
            val kind = overlapKind(conflictUiPath, clash, raw)
            val range = overlapRange(clash, raw)
            return when {
                kind != null && range != null -> "This overlaps the $range $kind."
                kind != null -> "This overlaps an existing $kind."
                else -> "This overlaps another entry."
            }
        }
        // A null or blank reason gets fixed wording instead of an empty message.
        return raw?.let(::translateGeneric) ?: "The server rejected this entry. Edit it or try again."
    }

    /**
     * Plain-language mapping for reasons that aren't an intersection.
     * Unknown reasons pass through unchanged.
     */
    fun translateGeneric(reason: String): String = when {
        // Checked before "deleted", so a reason that contains both gets the future wording.
        reason.contains("future", ignoreCase = true) ||
            reason.contains("in the past", ignoreCase = true) ->
            "Entries can't be in the future."
        reason.contains("deleted", ignoreCase = true) ->
            "This entry was deleted on the server."
        else -> reason
    }

    /**
     * "Session expired" banner copy: states how many unsent entries are kept
     * and that they will be sent after signing in.
     */
    fun sessionExpired(unsentCount: Int): String {
        val noun = if (unsentCount == 1) "entry" else "entries"
        val verb = if (unsentCount == 1) "is" else "are"
        return "Session expired — your $unsentCount unsent $noun $verb safe. Sign in and they'll go up."
    }

    private fun plural(count: Int): String = "entries"

    // Noun for the overlapped entry's kind, from the entry, its path, or the reason text.
    private fun overlapKind(uiPath: String?, clash: Event?, reason: String?): String? {
        // Source priority is the local entry, then the path, then the reason text.
        if (clash != null) return kindLabel(clash.type)
        if (uiPath != null) {
            // A path that matches no EventType's uiPath or apiPath is shown capitalized as given,
            // e.g. "bath" becomes "Bath".
            return resolveType(uiPath)?.let { kindLabel(it) }
                ?: uiPath.replaceFirstChar { it.uppercase() }
        }
        // Group 1 of the reason is the overlapped kind. It is matched against the labels, and if
        // none matches it is capitalized as is. For example, "sleep" contains no label, so it
        // yields "Sleep".
        return reason
            ?.let(clashInReason::find)
            ?.groupValues?.get(1)
            ?.lowercase()
            ?.let { r ->
                EventType.entries.map { it to kindLabel(it) }
                    .firstOrNull { (_, l) -> r.contains(l, ignoreCase = true) }?.second
                    ?: r.replaceFirstChar { it.uppercase() }
            }
    }

    private fun resolveType(path: String): EventType? =
        EventType.entries.firstOrNull { it.uiPath == path || it.apiPath == path }

    /**
     * The when is exhaustive over EventType, so adding a type fails to compile until it has a
     * label here.
     */
    private fun kindLabel(type: EventType): String = when (type) {
        EventType.FEEDING -> "feed"
        EventType.CHANGE -> "diaper change"
        EventType.SLEEP -> "nap"
        EventType.TUMMY_TIME -> "tummy time"
        EventType.PUMPING -> "pump"
        EventType.NOTE -> "note"
    }

    // "8:00–8:30" — from the stored row in device time, or the range echoed in
    // the reason text.
    private fun overlapRange(clash: Event?, reason: String?): String? {
        // Formats the stored start and end in the device's zone and locale, with an en dash
        // between them.
        if (clash != null) return "${format(clash.startMillis)}–${format(clash.endMillis)}"
        val m = reason?.let(clashInReason::find) ?: return null
        // For example, "(8:00 AM - 8:30 AM)" becomes "8:00 AM–8:30 AM". A segment with no clock
        // time is kept whole.
        return "${timeTokenOf(m.groupValues[2])}–${timeTokenOf(m.groupValues[3])}"
    }

    private fun timeTokenOf(segment: String): String =
        timeToken.find(segment)?.value ?: segment

    private fun format(epochMillis: Long): String =
        rangeFormat.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()))
}
