package app.dravato.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.prefs.PanelDraft
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.repo.EventRepository
import app.dravato.domain.DuplicateGuard
import app.dravato.domain.FeedingOptions
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

// Handles the open quick-action panel: editing its draft fields, checking for
// duplicates, and saving events or running timers.
class DashboardViewModel : ViewModel(), QuickActionCallbacks {

    private val duplicatePrompt = MutableStateFlow<DuplicatePrompt?>(null)
    internal val openPanel = MutableStateFlow<OpenPanel?>(null)
    private lateinit var uiState: StateFlow<DashboardUiState>
    internal lateinit var container: AppContainer
    internal lateinit var eventRepo: EventRepository
    private lateinit var quickActions: QuickActionStore
    /**
     * Holds the save that was deferred because DuplicateGuard flagged it. The closure keeps the
     * draft built at tap time, so a later confirm saves with the original timestamp.
     */
    private var heldSave: (suspend () -> Unit)? = null

    // Feeding chip groups drive subtype + method.
    fun onPanelFeedingTypeChange(wire: String) =
        updateDraft(EventType.FEEDING) { d ->
            d.copy(feedingType = wire, feedingMethod = FeedingOptions.resetMethod(wire, d.feedingMethod))
        }

    fun onPanelFeedingMethodChange(wire: String) =
        updateDraft(EventType.FEEDING) { it.copy(feedingMethod = wire) }

    fun onPanelAmountChange(text: String) {
        // keep only digits and decimal separators
        val clean = text.filter { it.isDigit() || it == '.' || it == ',' }
        updateDraft(null) { it.copy(amount = clean) }
    }

    fun onPanelWetToggle() =
        updateDraft(EventType.CHANGE) { it.copy(wet = !it.wet) }

    fun onPanelSolidToggle() =
        updateDraft(EventType.CHANGE) { it.copy(solid = !it.solid) }

    fun onPanelColorChange(wire: String) =
        updateDraft(EventType.CHANGE) { it.copy(color = if (it.color == wire) null else wire) }

    fun onPanelNoteChange(text: String) =
        updateDraft(null) { it.copy(note = text) }

    fun onPanelMilestoneChange(text: String) =
        updateDraft(EventType.TUMMY_TIME) { it.copy(milestone = text) }

    fun onPanelTextChange(text: String) =
        updateDraft(EventType.NOTE) { it.copy(text = text) }

    /** Backdated start – minutes step, clamped to [0, 1440]. */
    fun onPanelStartAdjustStepped(minutesAgoDelta: Long) {
        val panel = openPanel.value ?: return
        // Start-time adjustments apply only to timed event types; other panels ignore them.
        if (!panel.type.isTimed) return
        updateDraft(null) {
            // Example: 1430 minutes ago plus a 30-minute step gives 1460, which is clamped to 1440
            // (one day).
            it.copy(
                startedMinutesAgo = (it.startedMinutesAgo + minutesAgoDelta.toInt())
                    .coerceIn(0, 1440),
            )
        }
    }

    /** Exact-time override: the picked start time, stated as minutes ago. */
    fun onPanelStartTimePicked(millis: Long) {
        val panel = openPanel.value ?: return
        if (!panel.type.isTimed) return
        // Example: a pick 5_400_000 ms before now gives 90. Integer division drops partial
        // minutes. A future pick goes below zero and becomes 0.
        val minutesAgo = ((container.serverClock.nowMillis() - millis) / 60_000L)
            .coerceIn(0, 1_440)
        updateDraft(null) { it.copy(startedMinutesAgo = minutesAgo.toInt()) }
    }

    /**
     * Applies [transform] to the open panel's draft, publishes the result as the
     * open-panel draft and persists it for the active child.
     */
    private fun updateDraft(
        requiredType: EventType?,
        transform: (PanelDraft) -> PanelDraft,
    ) {
        val panel = openPanel.value ?: return
        // A chip tap for a different type than the open panel is not this panel's concern.
        if (requiredType != null && panel.type != requiredType) return
        val newDraft = transform(panel.draft)
        openPanel.value = panel.copy(draft = newDraft)
        // The open panel is updated even with no active child. Only the persisted copy is skipped.
        val childId = uiState.value.activeChild?.id ?: return
        viewModelScope.launch {
            quickActions.savePanel(childId, panel.type.name, newDraft)
        }
    }

    /**
     * A CHANGE needs at least one of wet or solid, and a NOTE needs non-blank text. Every other
     * type can always be saved.
     */
    fun isPanelSaveEnabled(panel: OpenPanel): Boolean = when (panel.type) {
        EventType.CHANGE -> panel.draft.wet || panel.draft.solid
        EventType.NOTE -> panel.draft.text.isNotBlank()
        else -> true
    }

    /** Panel save: build the draft from the user's picks, dup-guard, commit. */
    fun savePanel() {
        val panel = openPanel.value ?: return
        val child = uiState.value.activeChild ?: return
        if (!isPanelSaveEnabled(panel)) return
        BbLog.d(TAG_UI, "panel save ${panel.type.name} child=${child.id}")
        // One timestamp feeds both the event draft and the duplicate check, so they agree.
        val now = container.serverClock.nowMillis()
        val draft = panel.draft.toEventDraft(panel.type, child.id, now)
        viewModelScope.launch {
            val last = eventRepo.latestByType(child.id, panel.type)
            when (val dup = DuplicateGuard.check(now, last)) {
                null -> commitSave(panel.type, child.id, draft, timer = null)
                else -> {
                    heldSave = { commitSave(panel.type, child.id, draft, null) }
                    duplicatePrompt.value = DuplicatePrompt(dup.message, dup.lastEvent.localUuid)
                }
            }
        }
    }

    /** Saves a running timer as an event, checking for duplicates first. */
    fun saveRunningTimer(timer: RunningTimer) {
        BbLog.d(TAG_UI, "strip save ${timer.kind.name} localId=${timer.localId}")
        val child = timer.childId
        // Read before launch, so the event time is the tap time, not when the coroutine runs.
        val now = container.serverClock.nowMillis()
        viewModelScope.launch {
            // Build the event from the stored panel draft for this timer's type.
            val panel = panelDraftFor(timer.kind, child)
            val draft = panel.toEventDraft(timer.kind, child, now)
            val last = eventRepo.latestByType(child, timer.kind)
            when (val dup = DuplicateGuard.check(now, last)) {
                null -> commitSave(timer.kind, child, draft, timer)
                else -> {
                    heldSave = { commitSave(timer.kind, child, draft, timer) }
                    duplicatePrompt.value = DuplicatePrompt(dup.message, dup.lastEvent.localUuid)
                }
            }
        }
    }

}
