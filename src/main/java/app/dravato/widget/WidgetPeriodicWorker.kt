package app.dravato.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Periodic worker that re-renders all home-screen widgets every 15 minutes. Enqueued as unique
 * work with KEEP. Glance `updateAll` is safe from any thread, so the body needs no dispatcher
 * switch.
 *
 * [schedule] tolerates an uninitialized `WorkManager`.
 */
class WidgetPeriodicWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        /**
         * KEEP matches on this name. A schedule enqueued under a different name would keep running
         * alongside.
         */
        private const val UNIQUE_NAME = "widget-refresh-15m"

        /**
         * Enqueues the repeating refresh. KEEP: an existing schedule is left untouched. An
         * uninitialized `WorkManager` throws [IllegalStateException] from
         * `WorkManager.getInstance`; in that case nothing is scheduled.
         */
        fun schedule(context: Context) {
            try {
                // The getInstance call is the probe. It throws IllegalStateException when
                // WorkManager is uninitialized, which returns early.
                check(WorkManager.getInstance(context) != null)
            } catch (_: IllegalStateException) {
                // WorkManager not initialized: nothing to schedule yet.
                return
            }
            // 15 minutes is WorkManager's minimum periodic interval.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                UNIQUE_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<WidgetPeriodicWorker>(15, TimeUnit.MINUTES).build(),
            )
        }
    }

    override suspend fun doWork(): Result {
        WidgetRefresher.refreshAll(applicationContext)
        // refreshAll swallows render failures, so this never asks for a retry.
        return Result.success()
    }
}
