package app.dravato.ui.dashboard

import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import app.dravato.widget.WidgetDeepLink

import kotlinx.coroutines.flow.FlowCollector

/**
 * Opens the quick-action panel for a widget deep link, then marks that link consumed.
 */
internal class DeepLinkPanelCollector(private val viewModel: DashboardViewModel) : FlowCollector<EventType?> {
    override suspend fun emit(type: EventType?) {
        // A null emission means no pending link, so nothing is consumed.
        val kindToOpen = type ?: return
        BbLog.d(viewModel.TAG_UI, "deep link panel ${kindToOpen.name}")
        // Open the panel only once the dashboard is ready; the deep link is consumed either way.
        if (viewModel.awaitDashboardReady() != null) {
            viewModel.onQuickActionTap(kindToOpen)
        }
        WidgetDeepLink.consume(kindToOpen)
    }
}
