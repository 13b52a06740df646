package app.dravato.ui.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.prefs.PanelDraft
import app.dravato.data.repo.EventRepository
import app.dravato.domain.TimeEditLogic
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.domain.model.toDraft
import app.dravato.log.BbLog
import kotlinx.coroutines.launch

class DashboardViewModel(container: AppContainer) : ViewModel(), QuickActionCallbacks {

    private val container: AppContainer = container

    // ── prefill resolution ─────────────────────────────────────────────────────

    private suspend fun panelDraftFor(type: EventType, childId: String): PanelDraft {
        val saved = quickActions.panel(childId, type.name) ?: PanelDraft()
        // Only a FEEDING panel with no saved feeding type gets the child's default type and
        // method. Saved choices are never overwritten.
        if (type != EventType.FEEDING || saved.feedingType != null) return saved
        val d = quickActions.feedingDefault(childId)
        return saved.copy(feedingType = d.typeWire, feedingMethod = d.methodWire)
    }

    override fun onSavePanel() = savePanel()
    override fun onFeedingTypeChange(wire: String) = onPanelFeedingTypeChange(wire)
    override fun onFeedingMethodChange(wire: String) = onPanelFeedingMethodChange(wire)
    override fun onAmountChange(text: String) = onPanelAmountChange(text)
    override fun onWetToggle() = onPanelWetToggle()
    override fun onSolidToggle() = onPanelSolidToggle()
    override fun onColorChange(wire: String) = onPanelColorChange(wire)
    override fun onNoteChange(text: String) = onPanelNoteChange(text)
    override fun onMilestoneChange(text: String) = onPanelMilestoneChange(text)
    override fun onTextChange(text: String) = onPanelTextChange(text)
    override fun onStartAdjustStepped(minutesAgoDelta: Long) =
        onPanelStartAdjustStepped(minutesAgoDelta)
    override fun onStartTimePicked(millis: Long) = onPanelStartTimePicked(millis)

    // ── older timeline ─────────────────────────────────────────────────────────

    fun loadOlder() {
        // Stops after two successful refreshes in a row that added no rows. A failed refresh or
        // any growth resets the counter to 0, so one empty fetch does not end paging for good.
        if (loadingOlder.value || starvedOlderLoads >= 2) return
        val state = uiState.value
        if (state.timeline.size < state.totalTimelineCount) {
            // More rows are already cached locally; just reveal them.
            visibleCount.value += 30
            return
        }
        viewModelScope.launch {
            loadingOlder.value = true
            try {
                val before = state.totalTimelineCount
                // Each network load asks for 20 more rows per type than the last. The raised limit
                // is kept even when the refresh fails.
                fetchedLimitPerType += 20
                val result = eventRepo.refresh(fetchedLimitPerType)
                // Compares against the refreshed state, not the snapshot taken before launching.
                val grew = uiState.value.totalTimelineCount > before
                starvedOlderLoads = if (result is EventRepository.RefreshResult.Success && !grew) {
                    starvedOlderLoads + 1
                } else {
                    0
                }
                visibleCount.value += 30
            } finally {
                loadingOlder.value = false
            }
        }
    }

    // ── Row tap → edit sheet ───────────────────────────────────────────────────

    /** Browser deep link for [event] (the BabyBuddy web-UI page), or null when it
     *  has none: not yet synced (no serverId) or not a Baby Buddy backend/serverUrl. */
    fun webUrlFor(event: Event): String? {
        if (uiState.value.backend != Backend.BABYBUDDY) return null
        val id = event.serverId ?: return null
        val base = uiState.value.serverUrl ?: return null
        // trimEnd keeps a base ending in '/' from producing '//'.
        return base.trimEnd('/') + "/${event.type.uiPath}/$id/"
    }

    /**
     * A row was tapped. Reloads the event from the repository and opens the edit
     * sheet for it; FAILED rows additionally get the failure reason.
     */
    fun onTimelineRowTapped(event: Event) {
        BbLog.d(TAG_UI, "edit open ${event.type.name} ${event.localUuid}")
        viewModelScope.launch {
            // Rereads the stored row so the sheet shows current data. If the row is gone, no sheet
            // opens.
            val local = eventRepo.event(event.localUuid) ?: return@launch
            editState.value = EditState(
                local,
                local.toDraft(),
                if (local.syncState == SyncState.FAILED) presentFailure(local).reason else null,
            )
        }
    }

    fun closeEdit() { editState.value = null }

    /** Generic transform over the sheet's draft (no-op when the sheet is closed). */
    fun onEditDraftChange(transform: (EventDraft) -> EventDraft) {
        val s = editState.value ?: return
        editState.value = s.copy(draft = transform(s.draft))
    }

    fun onEditStartTimeSet(millis: Long) {
        val s = editState.value ?: return
        if (s.event.type.isTimed) {
            // For timed types moveStart may shift the end too, so both values come from it.
            // Untimed types keep their end untouched.
            val (start, end) = TimeEditLogic.moveStart(s.draft.startMillis, s.draft.endMillis, millis)
            onEditDraftChange { it.copy(startMillis = start, endMillis = end) }
        } else {
            onEditDraftChange { it.copy(startMillis = millis) }
        }
    }

    fun onEditEndTimeSet(millis: Long) {
        onEditDraftChange { it.copy(endMillis = millis) }
    }

    /**
     * The validation reason for [state]'s draft (type fields first, then the times
     * against the server clock), or null when the draft is valid.
     */
    fun editValidationReason(state: EditState): String? {
        val d = state.draft
        // Type-field errors win; the time check runs only when they pass.
        TimeEditLogic.validateTypeFields(
            state.event.type,
            d.wet,
            d.solid,
        )?.let { return it }
        return TimeEditLogic.validate(
            d.startMillis, d.endMillis, state.event.type.isTimed, container.serverClock.nowMillis(),
        )
    }

}
