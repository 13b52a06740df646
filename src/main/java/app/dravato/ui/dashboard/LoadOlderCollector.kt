package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

import kotlinx.coroutines.flow.FlowCollector

/**
 * Calls [onLoadOlder] whenever a `false` value is emitted, but only while
 * [events] is non-empty.
 */
internal class LoadOlderCollector(
    private val events: List<Event>,
    private val onLoadOlder: () -> Unit,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // With no events nothing loads; each repeated false emission calls onLoadOlder again.
        if (events.isNotEmpty() && !value) onLoadOlder()
    }
}
