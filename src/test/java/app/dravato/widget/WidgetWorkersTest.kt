package app.dravato.widget

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.dravato.App
import app.dravato.domain.model.EventType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WidgetWorkersTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val host = WidgetHost(app)
    private val workManager get() = WorkManager.getInstance(app)

    @Test
    fun refreshIsScheduledAtStartAndTheTickerRunsWhileATimerRuns() {
        // App.onCreate schedules the 15-minute refresh on its own WorkManager, which runs it at once.
        var refresh: WorkInfo? = null
        host.idleUntil("the startup refresh to run") {
            refresh = workManager.getWorkInfosForUniqueWork("widget-refresh-15m").get()
                .singleOrNull { it.nextScheduleTimeMillis > System.currentTimeMillis() + 60_000 }
            refresh != null
        }
        assertEquals(TimeUnit.MINUTES.toMillis(15), refresh!!.periodicityInfo!!.repeatIntervalMillis)
        host.installTestWorkManager()

        val child = host.signInWithChildren("Ada").single()
        val timer = runBlocking { app.container.timerRepository.start(EventType.SLEEP, child.id) }
        host.bind(9, QuickActionsWidgetReceiver::class.java)
        host.idleWhile("the refresh") { WidgetRefresher.refreshAll(app) }
        val tick = tickWork().single { it.state == WorkInfo.State.ENQUEUED }
        val minutes = Regex("(\\d+)m")
        fun elapsed(shown: List<String>) = shown.firstNotNullOfOrNull { minutes.matchEntire(it) }?.groupValues?.get(1)?.toInt()
        val before = elapsed(host.awaitShown(9) { elapsed(it) != null })!!

        // Five minutes on (by the server clock the widget reads), once that render's session is
        // over, the tick re-renders and re-arms.
        app.container.serverClock.restoreOffset(TimeUnit.MINUTES.toMillis(5))
        // (Glance runs each widget's session as unique work named after the widget.)
        host.idleUntil("the widget session to end") {
            workManager.getWorkInfosForUniqueWork("appWidget-9").get().all { it.state.isFinished }
        }
        WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(tick.id)
        host.awaitShown(9) { elapsed(it)!! >= before + 5 }
        host.idleUntil("the tick to re-arm") { tickWork().any { it.state == WorkInfo.State.ENQUEUED && it.id != tick.id } }

        // With no timer running, the next refresh disarms the tick.
        host.idleWhile("the discard's refresh") {
            app.container.timerRepository.discard(timer)
            WidgetRefresher.refreshAll(app)
        }
        assertEquals(emptyList<WorkInfo>(), tickWork().filter { !it.state.isFinished })
    }

    private fun tickWork() = workManager.getWorkInfosForUniqueWork(WidgetHost.TICK_WORK).get()
}
