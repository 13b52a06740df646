package app.dravato.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.dravato.log.BbLog
import java.util.concurrent.TimeUnit

/**
 * Once-a-minute live tick for running-timer widget counters.
 *
 * The widget renders a snapshot of the running timers, so without this tick its counters would
 * freeze between refreshes. This one-shot job re-refreshes the widgets [TICK_SECONDS] after being
 * armed; [WidgetRefresher] arms it iff some timer is running, so the refresh done in [doWork]
 * re-arms it while timers run and disarms it once nothing runs.
 *
 * At most one armed instance exists at a time ([ExistingWorkPolicy.REPLACE] on the unique name).
 * [arm]/[disarm] tolerate an uninitialized `WorkManager`.
 */
class WidgetTickerWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        /**
         * Distinct from the periodic worker's name, so REPLACE and cancel never touch the
         * 15-minute schedule.
         */
        private const val UNIQUE_NAME = "widget-live-tick"
        /**
         * The initial delay is a minimum, and WorkManager may run the tick later.
         */
        private const val TICK_SECONDS = 60L

        /**
         * Schedules one tick [TICK_SECONDS] from now. [ExistingWorkPolicy.REPLACE] keeps the
         * cadence anchored to the last refresh — this is a re-arm, not KEEP. Scheduling failures
         * from `WorkManager` are logged and swallowed.
         */
        fun arm(context: Context) {
            val request = OneTimeWorkRequestBuilder<WidgetTickerWorker>()
                .setInitialDelay(TICK_SECONDS, TimeUnit.SECONDS)
                .build()
            // A failed arm is only logged. Counters then stay frozen until the next refresh
            // re-arms.
            try {
                // REPLACE drops any pending tick and restarts the delay. A refresh at 0:00 arms a
                // tick for 1:00; another refresh at 0:40 moves it to 1:40.
                WorkManager.getInstance(context)
                    .enqueueUniqueWork(UNIQUE_NAME, ExistingWorkPolicy.REPLACE, request)
            } catch (e: IllegalStateException) {
                logArmFailure(e)
            } catch (e: IllegalArgumentException) {
                logArmFailure(e)
            }
        }

        /**
         * Cancels the chain (no running timer → nothing to tick). Swallows the
         * uninitialized-WorkManager throw without logging it: disarm is best-effort cleanup.
         */
        fun disarm(context: Context) {
            try {
                WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_NAME)
            } catch (_: IllegalStateException) {
                // WorkManager not initialized: nothing scheduled.
            }
        }

        /** Logs an [arm] failure. */
        private fun logArmFailure(e: Exception) {
            BbLog.d(BbLog.TAG_SYNC, "widget live tick not scheduled: ${e.javaClass.simpleName}: ${e.message}")
        }
    }

    override suspend fun doWork(): Result {
        // WidgetRefresher reads the running set and decides whether to re-arm this tick.
        WidgetRefresher.refreshAll(applicationContext)
        // Always success, so WorkManager never retries. Whether to tick again was already decided
        // inside refreshAll.
        return Result.success()
    }
}
