package app.dravato.ui.dashboard

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.App
import app.dravato.data.AppContainer
import app.dravato.data.mapper.serverLocalUuid
import app.dravato.domain.FailureMessage
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.log.BbLog
import app.dravato.widget.WidgetRefresher
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val container: AppContainer,
    private val appContext: Context,
) : ViewModel(), QuickActionCallbacks {

    // ---- Edit sheet ----
    fun saveEdit() {
        BbLog.d(TAG_UI, "edit save ${currentLogId()}")
        val state = editState.value ?: return
        // An invalid draft leaves the sheet open and saves nothing.
        if (editValidationReason(state) != null) return
        val localUuid = state.event.localUuid
        // The state and its uuid are captured first, so the sheet can close at once while the edit
        // still uses the draft.
        editState.value = null // sheet closes
        viewModelScope.launch {
            eventRepo.edit(localUuid, state.draft)
            WidgetRefresher.refreshAll(appContext)
        }
    }

    // ---- Failed-event actions ----
    fun retryEvent(localUuid: String) {
        BbLog.d(TAG_UI, "entry retry $localUuid")
        // Both the edit sheet and the failure dialog close, so neither keeps showing the entry
        // being acted on.
        editState.value = null
        failureDialog.value = null
        viewModelScope.launch { eventRepo.retry(localUuid) }
    }

    fun deleteEvent(localUuid: String) {
        BbLog.d(TAG_UI, "entry delete $localUuid")
        editState.value = null
        failureDialog.value = null
        viewModelScope.launch {
            eventRepo.delete(localUuid)
            WidgetRefresher.refreshAll(appContext)
        }
    }

    fun onFailureBadgeTapped(event: Event) {
        BbLog.d(TAG_UI, "failure dialog ${event.localUuid}")
        viewModelScope.launch { onFailureBadgeTappedInternal(event) }
    }

    /**
     * The stored failure reason translated by FailureMessage, plus the local uuid of the
     * conflicting entry (looked up in the timeline, else in the repository), if there is one.
     */
    private suspend fun presentFailure(event: Event): FailurePresentation {
        // The stored key may be either the UI path or the API path. An unknown key gives no type,
        // so no clash is looked up.
        val clashType = event.conflictUiPath?.let { key ->
            EventType.entries.find { it.uiPath == key || it.apiPath == key }
        }
        // Needs both the server id and a known type. The timeline is searched first, and the
        // repository only when the timeline lacks the entry.
        val clashEvent = if (event.conflictServerId != null && clashType != null) {
            uiState.value.timeline.find {
                it.type == clashType && it.serverId == event.conflictServerId
            } ?: eventRepo.event(serverLocalUuid(clashType, event.conflictServerId))
        } else null
        return FailurePresentation(
            FailureMessage.translate(
                event.failureReason,
                event.conflictUiPath,
                event.conflictServerId,
                clashEvent,
            ),
            clashEvent?.localUuid,
        )
    }

    internal suspend fun onFailureBadgeTappedInternal(event: Event) {
        // Only failed events open the dialog; taps on any other state do nothing.
        if (event.syncState != SyncState.FAILED) return
        val presentation = presentFailure(event)
        failureDialog.value = FailureDialogState(event, presentation.reason, presentation.clashLocalUuid)
    }

    fun dismissFailureDialog() {
        failureDialog.value = null
    }

    /** From the dialog: open the failing entry itself. */
    fun editFromFailureDialog() {
        val entry = failureDialog.value?.event ?: return
        failureDialog.value = null
        onTimelineRowTapped(entry)
    }

    // ---- Sign out ----
    fun signOut() {
        BbLog.d(TAG_UI, "sign out")
        viewModelScope.launch {
            container.signOut()
            // Emitted only after the container has finished signing out.
            _events.tryEmit(DashboardEvent.SignedOut)
            // The ViewModel may be cleared right after sign-out, so the rest runs in the app scope.
            (appContext.applicationContext as? App)?.applicationScope?.launch {
                WidgetRefresher.refreshAll(appContext)
            }
        }
    }

}
