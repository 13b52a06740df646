package app.dravato.data.sync

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.dravato.App
import app.dravato.log.BbLog
import app.dravato.widget.WidgetRefresher
import java.util.concurrent.TimeUnit

/**
 * Background outbox drain via WorkManager.
 *
 *   - Requires ONLY a connected network; no battery or charging constraint.
 *   - Scheduled as unique work under `UNIQUE_NAME` with `ExistingWorkPolicy.KEEP`,
 *     so a pending drain is never replaced.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * PausedAuth counts as success, so WorkManager does not retry it. Only NetworkDown returns
     * retry, with exponential backoff starting at 10 s.
     */
    override suspend fun doWork(): Result {
        // The application object must be App, or this cast throws.
        val container = (applicationContext as App).container
        val outcome = container.drainer.drain()
        // Refresh widgets after a completed drain.
        if (outcome == OutboxDrainer.Outcome.Completed) {
            // Widgets refresh only after a Completed drain. A paused or network-down drain leaves
            // them as they were.
            WidgetRefresher.refreshAll(applicationContext)
        }
        return when (outcome) {
            OutboxDrainer.Outcome.Completed,
            OutboxDrainer.Outcome.PausedAuth,
            -> Result.success()
            OutboxDrainer.Outcome.NetworkDown -> Result.retry()
        }
    }

    companion object {
        private const val UNIQUE_NAME = "outbox-drain"

        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(SyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        // No battery-not-low, no charging constraint.
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10, TimeUnit.SECONDS)
                .build()

            // If WorkManager cannot be obtained, this only logs a warning and returns. The caller
            // gets no error and no drain is queued.
            runCatching {
                WorkManager.getInstance(context).enqueueUniqueWork(
                    UNIQUE_NAME,
                    ExistingWorkPolicy.KEEP, // never REPLACE — don't cancel a pending drain
                    request,
                )
            }.onFailure { Log.w(BbLog.TAG_SYNC, "WorkManager unavailable, drain not scheduled") }
        }
    }
}
