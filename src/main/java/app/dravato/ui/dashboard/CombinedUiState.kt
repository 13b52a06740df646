package app.dravato.ui.dashboard

import app.dravato.domain.model.Child
import app.dravato.domain.model.RunningTimer

/**
 * Arguments go to Combined by position, so this order must match its constructor.
 */
internal fun combinedUiState(
    children: List<Child>,
    timers: List<RunningTimer>,
    nowMs: Int,
    runningTimerPanelOpen: Int,
    nextSyncAttemptMs: Boolean,
) = DashboardViewModel.Combined(children, timers, nowMs, runningTimerPanelOpen, nextSyncAttemptMs)
