package app.dravato.ui.dashboard

import app.dravato.domain.model.Child
import app.dravato.domain.model.EventDraft

/** Saves the panel's draft for the given child, with no running timer attached. */
internal suspend fun DashboardViewModel.savePanelCommit(panel: OpenPanel, child: Child, draft: EventDraft) {
    // The panel's type picks the event kind, and a null timer ties no running timer to this save.
    commitSave(panel.type, child.id, draft, timer = null)
}
