package app.dravato.widget

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.glance.appwidget.updateAll
import app.dravato.App
import app.dravato.log.BbLog

/**
 * Triggers a Glance re-render of the home-screen widgets. Called from the background
 * [WidgetPeriodicWorker] and from [WidgetTickerWorker], which drives the live running-timer
 * counters. Glance `updateAll` is safe to call from a worker thread.
 *
 * After every refresh it also reads the timer repository's running snapshot and arms/disarms the
 * once-a-minute [WidgetTickerWorker], so the tick runs exactly while some timer is running.
 */
object WidgetRefresher {
    /** Bumped by each refresh; the widgets' compositions reload their data when it changes. */
    val generation = mutableIntStateOf(0)

    suspend fun refreshAll(context: Context) {
        generation.intValue++
        // A widget render failure is logged and must never crash the host.
        runCatching {
            // Both widgets share one runCatching. If this throws, CareDashboardWidget is not
            // refreshed this round.
            QuickActionsWidget().updateAll(context)
            CareDashboardWidget().updateAll(context)
        }.onFailure { t ->
            BbLog.d(BbLog.TAG_WIDGET, "widget refresh failed: ${t.javaClass.simpleName}: ${t.message}")
        }
        // Outside the render runCatching, so the tick is re-evaluated even when rendering fails.
        updateLiveTick(context)
    }

    private suspend fun updateLiveTick(context: Context) {
        // Also swallows arm/disarm failures. When the context is not App, the return leaves the
        // tick as it was, neither armed nor disarmed.
        runCatching {
            // Keep the once-a-minute tick armed iff some timer is running.
            val container = (context.applicationContext as? App)?.container ?: return
            if (container.timerRepository.snapshotRunning().isNotEmpty()) {
                WidgetTickerWorker.arm(context)
            } else {
                WidgetTickerWorker.disarm(context)
            }
        }
    }
}
