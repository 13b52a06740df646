package app.dravato.ui.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Collects one-shot dashboard events (sign-out navigation, the uuid of a newly created entry). */
private class DashboardEventCollector(
    private val onSignedOut: () -> Unit,
    private val viewLastEntryUuidState: MutableState<String?>,
) : FlowCollector<DashboardEvent> {
    override suspend fun emit(event: DashboardEvent) {
        when (event) {
            // Sign-out navigates away, while a created entry only stores its uuid for the view to
            // use.
            DashboardEvent.SignedOut -> onSignedOut()
            is DashboardEvent.EntryCreated -> viewLastEntryUuidState.value = event.localUuid
        }
    }
}
