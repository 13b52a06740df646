package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

/** Routes a timeline row tap to the dashboard viewmodel. */
private class TimelineRowTapAction(private val viewModel: DashboardViewModel) : (Event) -> Unit {
    /**
     * Forwards the tapped event itself, so no lookup happens here.
     */
    override fun invoke(event: Event) = viewModel.onTimelineRowTapped(event)
}
