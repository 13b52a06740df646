/*
 * Opens the panel for a running timer of the emitted child, but only when a child id is present
 * and no panel is open yet.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog

import kotlinx.coroutines.flow.FlowCollector

private class AutoOpenCollector(private val viewModel: DashboardViewModel) : FlowCollector<Pair<String?, List<RunningTimer>>> {
    override suspend fun emit(value: Pair<String?, List<RunningTimer>>) {
        val (id, timers) = value
        if (id == null) return
        if (viewModel.openPanel.value != null) return
        // Takes the first timer in list order that belongs to this child.
        val running = timers.firstOrNull { it.childId == id && viewModel.openPanel.value?.type != it.kind }
        if (running != null) {
            BbLog.d(viewModel.TAG_UI, "auto-open card ${running.kind.name}")
            viewModel.openPanelFor(running.kind, id)
        }
    }
}
