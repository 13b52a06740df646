/*
 * Looks up the event by the emitted id and handles its failure-badge tap; unknown ids are ignored.
 */
package app.dravato.ui.dashboard

import kotlinx.coroutines.flow.FlowCollector

internal class FailureBadgeCollector(private val viewModel: DashboardViewModel) : FlowCollector<String> {
    override suspend fun emit(id: String) {
        val e = viewModel.eventRepo.event(id) ?: return
        viewModel.onFailureBadgeTappedInternal(e)
    }
}
