package app.dravato.ui.dashboard

import androidx.compose.runtime.MutableState
import app.dravato.domain.model.RunningTimer
import kotlinx.coroutines.flow.FlowCollector

/** Keeps a guarded stop request in state and marks the request as consumed. */
private class StopGuardCollector(
    private val viewModel: DashboardViewModel,
    private val stopGuardTimerState: MutableState<RunningTimer?>,
) : FlowCollector<RunningTimer?> {
    override suspend fun emit(timer: RunningTimer?) {
        // Null means no request and never clears a guard already held in state.
        if (timer != null) {
            stopGuardTimerState.value = timer
            // The state is set before consuming, so the guard is kept once the request clears.
            viewModel.consumeStopGuardRequest()
        }
    }
}
