package app.dravato.data.sync

import app.dravato.data.backend.BackendError
import app.dravato.data.backend.PushResult
import app.dravato.data.backend.SyncPusher
import app.dravato.data.db.EventDao
import app.dravato.data.db.EventEntity
import app.dravato.data.db.OutboxDao
import app.dravato.data.db.OutboxOpEntity
import app.dravato.domain.Clock
import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Background worker that drains the queued outbox ops in snapshot order,
 * pushing each one to the backend.
 *
 * A drain stops early when the backend is unreachable ([Outcome.NetworkDown])
 * or the session has expired ([Outcome.PausedAuth]); the remaining ops stay
 * queued. On an expired session [onAuthExpired] is invoked.
 */
class OutboxDrainer(
    private val pusher: SyncPusher,
    private val json: Json,
    private val eventDao: EventDao,
    private val outboxDao: OutboxDao,
    private val clock: Clock,
    private val isAuthPaused: () -> Boolean,
    private val onAuthExpired: suspend () -> Unit,
    private val onDrainActiveChange: (Boolean) -> Unit = {},
    private val onEntryFailed: (String) -> Unit = {},
) {

    sealed interface Outcome {
        /** Went through every op of the snapshot. */
        data object Completed : Outcome
        /** Stopped because of a connectivity loss. */
        data object NetworkDown : Outcome
        /** Stopped because the session has expired. Ops stay pending. */
        data object PausedAuth : Outcome
    }

    private val TAG = BbLog.TAG_SYNC

    // kotlinx Mutex is not reentrant, so calling drain() from onAuthExpired or any other callback
    // run under the lock would suspend forever.
    private val mutex = Mutex()

    /**
     * Drain the outbox. Concurrent calls are serialised by [mutex];
     * [onDrainActiveChange] reports while a drain is running.
     */
    suspend fun drain(): Outcome = mutex.withLock {
        // Reset to false in the finally block, so it also runs on the early PausedAuth return and
        // when a push or decode throws.
        onDrainActiveChange(true)
        try {
            if (isAuthPaused()) {
                BbLog.d(TAG, "drain paused (auth expired)")
                return@withLock Outcome.PausedAuth
            }
            // This snapshot is used only for the log count. drainOnce() reads its own snapshot, so
            // the two can differ if ops are queued in between.
            val queueSize = outboxDao.snapshot().size
            BbLog.d(TAG, "drain start ($queueSize queued)")
            val outcome = drainOnce()
            BbLog.d(TAG, "drain end: $outcome")
            outcome
        } finally {
            onDrainActiveChange(false)
        }
    }

    private suspend fun drainOnce(): Outcome {
        for (op in outboxDao.snapshot()) {
            // Checked before each op, so a pause that starts mid-drain stops the loop before the
            // next push.
            if (isAuthPaused()) return Outcome.PausedAuth
            // Find the event backing this op — the UUID is the op's `localUuid`.
            val event = eventDao.byLocalUuid(op.localUuid)
            // The event is gone but the op asks for something other than a
            // delete: drop the op.
            if (event == null && op.opType != OpTypes.DELETE) {
                outboxDao.delete(op.id)
                continue
            }
            BbLog.d(TAG, "dispatch #${op.id} ${op.opType} ${op.entityType}")
            val result: OpResult = when (op.opType) {
                // The !! cannot fail here. A null event reaches the dispatch only for DELETE,
                // because any other op type with a missing event was dropped above.
                OpTypes.CREATE -> processCreate(op, event!!)
                OpTypes.EDIT -> processEdit(op, event)
                OpTypes.DELETE -> processDelete(op)
                // Unknown op type: drop it from the queue.
                else -> {
                    // Dropping it keeps an unknown op from being hit again on every later drain.
                    outboxDao.delete(op.id)
                    OpResult.Done
                }
            }
            when (result) {
                OpResult.Continue -> Unit
                OpResult.Done -> Unit
                OpResult.NetworkDown -> return Outcome.NetworkDown
                OpResult.Paused -> return Outcome.PausedAuth
            }
        }
        return Outcome.Completed
    }

    // Done and Continue both move on to the next op. Only NetworkDown and Paused end the drain.
    private enum class OpResult { Done, Continue, NetworkDown, Paused }

    private suspend fun processCreate(op: OutboxOpEntity, event: EventEntity): OpResult {
        // Idempotency guard: if the event already has a server_id, the CREATE
        // already reached the server. Remove the queued op and treat as done.
        if (event.serverId != null) {
            outboxDao.delete(op.id)
            return OpResult.Done
        }
        // valueOf throws IllegalArgumentException when entityType does not name an EventType
        // constant. The exception leaves drain() and the op stays queued.
        val type = EventType.valueOf(op.entityType)
        val draft = OutboxPayloads.decodeDraft(json, type, op.payload)
        when (val push = pusher.pushCreate(type, draft)) {
            is PushResult.Ok -> {
                val synced = event.copy(
                    serverId = push.serverId,
                    syncState = "SYNCED",
                    failureReason = null,
                    conflictUiPath = null,
                    conflictServerId = null,
                    updatedAtMillis = clock.nowMillis(),
                )
                // The server id is stored before the op is deleted. If the process stops between
                // the two writes, the next drain hits the serverId guard and only drops the op.
                eventDao.upsert(synced)
                outboxDao.delete(op.id)
                return OpResult.Done
            }
            is PushResult.Deleted -> {
                // Reported as deleted on the server; the op is left as is.
                return OpResult.Done
            }
            is PushResult.Err -> return handleError(op, push.error)
        }
    }

    private suspend fun processEdit(op: OutboxOpEntity, event: EventEntity?): OpResult {
        // A missing local row or a changed server id makes the edit obsolete.
        val serverId = OutboxPayloads.decodeServerId(json, op.payload)
        // The server id is decoded from the payload. A mismatch with the row's current serverId
        // means the edit targets a different server record, and a null serverId on both sides
        // still passes.
        if (event == null || event.serverId != serverId) {
            outboxDao.delete(op.id)
            return OpResult.Done
        }
        val type = EventType.valueOf(op.entityType)
        val draft = OutboxPayloads.decodeDraft(json, type, op.payload)
        when (val push = pusher.pushEdit(type, serverId, draft)) {
            is PushResult.Ok -> {
                eventDao.upsert(
                    event.copy(
                        syncState = "SYNCED",
                        failureReason = null,
                        conflictUiPath = null,
                        conflictServerId = null,
                        updatedAtMillis = clock.nowMillis(),
                    ),
                )
                outboxDao.delete(op.id)
                return OpResult.Done
            }
            is PushResult.Deleted -> {
                // Reported as deleted on the server; the op is left as is.
                return OpResult.Done
            }
            is PushResult.Err -> return handleError(op, push.error)
        }
    }

    // This needs no local row, because the server id comes from the payload. It therefore also
    // handles ops whose event was already removed locally.
    private suspend fun processDelete(op: OutboxOpEntity): OpResult {
        val serverId = OutboxPayloads.decodeServerId(json, op.payload)
        val type = EventType.valueOf(op.entityType)
        when (val push = pusher.pushDelete(type, serverId)) {
            is PushResult.Deleted -> {
                // Gone on the server — remove the local row and drop the op.
                eventDao.delete(op.localUuid)
                outboxDao.delete(op.id)
                return OpResult.Done
            }
            is PushResult.Ok -> {
                // The op is left as is.
                return OpResult.Done
            }
            is PushResult.Err -> {
                return when (val e = push.error) {
                    is BackendError.Http, is BackendError.ServerError -> {
                        // Only Http and ServerError reach here, so statusOf() returns a real
                        // status and never its 0 fallback.
                        outboxDao.recordAttempt(op.id, "HTTP ${e.statusOf()}")
                        OpResult.Done
                    }
                    is BackendError.Unreachable -> OpResult.NetworkDown
                    is BackendError.AuthExpired -> {
                        onAuthExpired()
                        OpResult.Paused
                    }
                    else -> OpResult.Done
                }
            }
        }
    }

    // The 0 fallback covers every other error type.
    private fun BackendError.statusOf(): Int = when (this) {
        is BackendError.Http -> status
        is BackendError.ServerError -> status
        else -> 0
    }

    private suspend fun handleError(op: OutboxOpEntity, error: BackendError): OpResult = when (error) {
        is BackendError.AuthExpired -> {
            onAuthExpired()
            OpResult.Paused
        }
        is BackendError.Unreachable -> OpResult.NetworkDown
        is BackendError.Validation -> {
            // Rejected by the server: mark the entry FAILED with the server's
            // reason and conflict details, then drop the op.
            val reason = error.displayReason ?: error.rawBody?.take(200)
            // The log reason is capped at 200 characters, while the stored errorDisplay allows
            // 500.
            BbLog.d(TAG, "op #${op.id} ${op.opType} rejected: $reason")
            eventDao.updateSyncState(
                localUuid = op.localUuid,
                syncState = "FAILED",
                failureReason = error.displayReason
                    ?: error.rawBody?.take(500)
                    ?: "The server rejected this entry.",
                conflictUiPath = error.conflictUiPath,
                conflictServerId = error.conflictServerId,
                updatedAt = clock.nowMillis(),
            )
            onEntryFailed(op.localUuid)
            outboxDao.delete(op.id)
            OpResult.Continue
        }
        is BackendError.NotFound -> {
            // Deleted on the server: mark the entry FAILED and drop the op.
            eventDao.updateSyncState(
                localUuid = op.localUuid,
                syncState = "FAILED",
                failureReason = "This entry was deleted on the server.",
                conflictUiPath = null,
                conflictServerId = null,
                updatedAt = clock.nowMillis(),
            )
            outboxDao.delete(op.id)
            OpResult.Continue
        }
        is BackendError.ServerError -> {
            // Record the attempt; the op stays queued for a later drain.
            outboxDao.recordAttempt(op.id, "HTTP ${error.status}")
            OpResult.Continue
        }
        is BackendError.Http -> {
            // Other HTTP errors: surface the entry as FAILED and remove the op.
            onEntryFailed(op.localUuid)
            eventDao.updateSyncState(
                localUuid = op.localUuid,
                syncState = "FAILED",
                failureReason = "The server rejected this entry (HTTP ${error.status}).",
                conflictUiPath = null,
                conflictServerId = null,
                updatedAt = clock.nowMillis(),
            )
            outboxDao.delete(op.id)
            OpResult.Continue
        }
    }

    // These are matched case-sensitively against the stored opType strings. Any other value is
    // treated as unknown and dropped.
    private object OpTypes {
        const val CREATE: String = "CREATE"
        const val EDIT: String = "EDIT"
        const val DELETE: String = "DELETE"
    }
}
