package app.dravato.ui.dashboard

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/** Tells the viewmodel when the dashboard is paused or the effect is disposed. */
class AppPauseEffectResult(private val scope: LifecycleResumePauseEffectScope, private val viewModel: DashboardViewModel) :
    LifecyclePauseOrDisposeEffectResult {
    /**
     * Runs on pause and on dispose, so leaving composition while resumed still reports a pause.
     */
    override fun runPauseOrOnDisposeEffect() = viewModel.onAppPaused()
}
