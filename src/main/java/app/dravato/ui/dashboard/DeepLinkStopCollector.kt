/*
 * Waits for the dashboard, then guards stopping the active child's running timer of that kind, or
 * falls back to the quick action.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import app.dravato.widget.WidgetDeepLink

import kotlinx.coroutines.flow.FlowCollector

internal class DeepLinkStopCollector(private val viewModel: DashboardViewModel) : FlowCollector<EventType?> {
    override suspend fun emit(type: EventType?) {
        val kindToStop = type ?: return
        BbLog.d(viewModel.TAG_UI, "deep link stop ${kindToStop.name}")
        val s = viewModel.awaitDashboardReady()
        // Null if the dashboard never became ready, no child is active, or nothing runs.
        val timer = s?.let { st -> st.activeChild?.let { viewModel.timerRepo.findRunning(kindToStop, it.id) } }
        if (timer != null) {
            viewModel.requestStopGuard(timer)
        } else if (s != null) {
            BbLog.d(viewModel.TAG_UI, "deep link stop: no running ${kindToStop.name} timer — fallback to quick action")
            viewModel.onQuickActionTap(kindToStop)
        }
        WidgetDeepLink.consumeStop(kindToStop)
    }
}
