/*
 * Streams the selected child's timeline events into a flow collector.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.Event
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun DashboardViewModel.emitTimeline(collector: FlowCollector<List<Event>>, childId: String?) {
    // A null child yields one empty list, so collectors still get a value.
    collector.emitAll(if (childId == null) flowOf(emptyList<Event>()) else eventRepo.observeTimeline(childId))
}
