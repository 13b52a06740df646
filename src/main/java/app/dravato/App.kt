/*
 * Builds the dependency container at process start from two preference file paths under filesDir,
 * then initialises its database and starts it on the main thread in that order. Widget worker
 * scheduling and singleton warm-up are launched on applicationScope so they finish after onCreate
 * returns. Elapsed-realtime stamps taken between the steps are logged as one startup breakdown
 * line.
 */
package app.dravato

import android.app.Application
import android.os.SystemClock
import androidx.work.Configuration
import app.dravato.data.AppContainer
import app.dravato.log.BbLog
import app.dravato.widget.WidgetPeriodicWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okio.Path.Companion.toPath

class App : Application(), Configuration.Provider {
    // Process-lifetime scope, not tied to any Activity or Composable.
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Assigned only in onCreate, so reading it before Application.onCreate has run throws
     * UninitializedPropertyAccessException; the private setter stops other classes from replacing
     * it.
     */
    lateinit var container: AppContainer
        private set

    /**
     * Hands WorkManager a configuration built from the builder's defaults through
     * Configuration.Provider.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val tStart = SystemClock.elapsedRealtime()
        container = AppContainer(
            applicationScope,
            filesDir.resolve("session.preferences_pb").absolutePath.toPath(),
            filesDir.resolve("quick_actions.preferences_pb").absolutePath.toPath(),
        )
        val tContainer = SystemClock.elapsedRealtime()

        // Receives the Application as its context and runs before start(), both on the main
        // thread.
        container.initDatabase(this)
        val tDb = SystemClock.elapsedRealtime()
        container.start()
        val tStarted = SystemClock.elapsedRealtime()
        // Worker scheduling and singleton warm-up run off the main thread so onCreate returns sooner.
        applicationScope.launch {
            WidgetPeriodicWorker.schedule(this@App)
            container.warmStartupSingletons()
        }
        // tEnd minus tStarted covers only the launch call, not the worker scheduling or warm-up it
        // queues, which is why the log labels it deferred.
        val tEnd = SystemClock.elapsedRealtime()
        // Sub-step timings of the startup path.
        BbLog.d(
            BbLog.TAG_START,
            "app onCreate ${(tEnd - tStart)}ms " +
                "(container=${tContainer - tStart} db=${tDb - tContainer} " +
                "start=${tStarted - tDb} " +
                "worker=deferred ${tEnd - tStarted}ms)",
        )
    }
}
