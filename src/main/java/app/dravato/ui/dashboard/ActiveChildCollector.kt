/*
 * Makes the first emitted child the active one, in the view model and the session store, only
 * while no child is active; empty lists change nothing.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.Child

import kotlinx.coroutines.flow.FlowCollector

internal class ActiveChildCollector(private val viewModel: DashboardViewModel) : FlowCollector<List<Child>> {
    override suspend fun emit(value: List<Child>) {
        if (viewModel.activeChildId.value == null) {
            val first = value.firstOrNull()
            if (first != null) {
                viewModel.activeChildId.value = first.id
                viewModel.container.sessionStore.setActiveChild(first.id)
            }
        }
    }
}
