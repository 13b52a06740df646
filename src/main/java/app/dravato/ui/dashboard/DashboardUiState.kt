/*
 * Holds the whole dashboard screen state as one immutable value. Its defaults describe the
 * starting screen: loading, online, with no children, events or timers, and the BABYBUDDY backend.
 * Changes produce a new value through the data class copy.
 */
package app.dravato.ui.dashboard

import app.dravato.data.backend.Backend
import app.dravato.domain.model.Child
import app.dravato.domain.model.Event
import app.dravato.domain.model.RunningTimer

/**
 * Every nullable field (activeChild, openPanel, duplicatePrompt, editState, failureDialog,
 * serverUrl) starts as null. The counters start at zero, and the lists start empty. As a data
 * class, two states with equal fields compare equal.
 */
data class DashboardUiState(
    val loading: Boolean = true,
    val children: List<Child> = emptyList(),
    val activeChild: Child? = null,
    val timeline: List<Event> = emptyList(),
    val totalTimelineCount: Int = 0,
    val loadingOlder: Boolean = false,
    val runningTimers: List<RunningTimer> = emptyList(),
    val openPanel: OpenPanel? = null,
    val duplicatePrompt: DuplicatePrompt? = null,
    val editState: EditState? = null,
    val failureDialog: FailureDialogState? = null,
    val isOnline: Boolean = true,
    val refreshing: Boolean = false,
    val syncing: Boolean = false,
    val showAllSynced: Boolean = false,
    val failedCount: Int = 0,
    val unsentCount: Int = 0,
    val sessionExpired: Boolean = false,
    val serverUrl: String? = null,
    val backend: Backend = Backend.BABYBUDDY,
    val showLongPressHint: Boolean = false,
)
