package app.dravato.ui.dashboard

import app.dravato.domain.model.EventType

/** Routes a quick action tap to the dashboard viewmodel. */
private class QuickActionTapAction(private val viewModel: DashboardViewModel) : (EventType) -> Unit {
    /**
     * Only the event type is forwarded, so nothing else from the tap reaches the viewmodel.
     */
    override fun invoke(type: EventType) = viewModel.onQuickActionTap(type)
}
