package app.dravato.ui.dashboard

import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.RunningTimer

/** Saves the draft as an event of the running timer's kind, passing the timer along. */
internal suspend fun DashboardViewModel.saveRunningTimerCommit(timer: RunningTimer, childId: String, draft: EventDraft) {
    // The event takes the timer's kind, not any open panel's type, so it matches what was timed.
    commitSave(timer.kind, childId, draft, timer = timer)
}
