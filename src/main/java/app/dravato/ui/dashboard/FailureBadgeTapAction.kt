package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

/** Routes a sync failure badge tap to the dashboard viewmodel. */
private class FailureBadgeTapAction(private val viewModel: DashboardViewModel) : (Event) -> Unit {
    /**
     * Kept apart from the row tap so the badge has its own handler.
     */
    override fun invoke(event: Event) = viewModel.onFailureBadgeTapped(event)
}
