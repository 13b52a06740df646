package app.dravato.ui.dashboard

import androidx.lifecycle.ViewModel
import app.dravato.data.backend.Backend
import app.dravato.data.prefs.PanelDraft
import app.dravato.data.prefs.Session
import app.dravato.domain.model.Child
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer

class DashboardViewModel : ViewModel(), QuickActionCallbacks {

    // New-entry panel draft → EventDraft ending at `now`.
    private fun PanelDraft.toEventDraft(type: EventType, childId: String, now: Long): EventDraft {
        // Accepts a comma as the decimal separator and clamps negatives to zero, so " 1,5 " gives
        // 1.5 and "-3" gives 0.0; unparseable or blank text gives null.
        val amt = amountText.trim().replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0)
        // Backdates the start by whole minutes, so 15 minutes ago is now minus 900_000 ms; the end
        // is always `now`.
        val startMs = now - startedMinutesAgo * 60_000L
        return EventDraft(
            type = type,
            childId = childId,
            startTime = startMs,
            endTime = now,
            feedingType = feedingType,
            feedingMethod = feedingMethod,
            amount = when (type) {
                EventType.FEEDING -> amt
                EventType.CHANGE -> amt
                // Pumping always carries an amount, falling back to 0.0 when the text is blank or
                // unparseable.
                EventType.PUMPING -> amt ?: 0.0
                else -> null
            },
            wet = if (type == EventType.CHANGE) wet else null,
            solid = if (type == EventType.CHANGE) solid else null,
            color = if (type == EventType.CHANGE) color?.takeIf { it.isNotBlank() } else null,
            note = if (type == EventType.NOTE) text.trim()
            else noteText.trim().takeIf { it.isNotBlank() },
            milestone = if (type == EventType.TUMMY_TIME) milestone.trim().takeIf { it.isNotBlank() } else null,
            // How far the start was backdated from `now`.
            timeOffsetMillis = startedMinutesAgo * 60_000L,
        )
    }

    /** Identity of the event being edited as `Type localUuid`, or "none". */
    private fun currentLogId(): String {
        // With no edit in progress this is null, which yields "none".
        val event = editState.value?.event
        return when {
            event != null -> "${event.type.name} ${event.localUuid}"
            else -> "none"
        }
    }

    internal data class Combined(
        val children: List<Child>,
        val timers: List<RunningTimer>,
        val failedCount: Int,
        val unsentCount: Int,
        val drainActive: Boolean,
    )

    internal data class Combined2(
        val session: Session,
        val isOnline: Boolean,
        val refreshing: Boolean,
        val loadingOlder: Boolean,
        val allSynced: Boolean,
    )

    private data class FailurePresentation(
        val reason: String,
        val clashLocalUuid: String?,
    )

    internal data class UiTail(
        val panel: OpenPanel?,
        val prompt: DuplicatePrompt?,
        val edit: EditState?,
        val failure: FailureDialogState?,
        val window: Int,
    )

    companion object {
        // Sign-out confirmation text describing what sign-out clears for each backend.
        fun signOutCopyFor(backend: Backend): String = when (backend) {
            Backend.BABYBUDDY ->
                "This clears the stored key and local data on this device. Data on the server is untouched."
            Backend.LOCAL ->
                "This permanently clears all data on this device. There is no server copy."
            Backend.CLOUD ->
                "This clears this device's copy. Your encrypted data stays safe in Dravato Cloud."
        }
    }
}
