package app.dravato.data.repo

import app.dravato.data.backend.BackendError
import app.dravato.data.backend.BackendException
import app.dravato.data.backend.TimerMirror
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.db.TimerEntity
import app.dravato.data.mapper.toModel
import app.dravato.domain.Clock
import app.dravato.domain.Iso8601
import app.dravato.domain.ServerClock
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.IOException

/**
 * Server-mirrored timers. Each start stores a local row and, best-effort,
 * creates a Baby Buddy timer through the [TimerMirror]; the server timer id is
 * kept on the local row so the timer also works while offline or unconfigured.
 *
 * Start = upsert by `(kind, child)`: a second Start for a kind that already
 * runs returns the running timer. Stop+Save ([stopAndSave]) turns a timer into
 * a real entry and removes the timer in the same step. [refresh] reconciles
 * the local table with the timers running on the server.
 *
 * The mirror client is resolved lazily through [timerMirrorProvider], on each
 * use, and may be absent.
 */
class TimerRepository(
    private val timerMirrorProvider: () -> TimerMirror?,
    private val db: BabyBuddyDatabase,
    private val eventRepository: EventRepository,
    private val clock: Clock,
    private val serverClock: ServerClock,
) {
    private val TAG = BbLog.TAG_TIMER
    private val timers get() = db.timerDao()

    fun observeRunning(): Flow<List<RunningTimer>> =
        timers.observeAll().map { it.map(TimerEntity::toModel) }

    /** Running timer of [kind] for [childId], or null. */
    suspend fun findRunning(kind: EventType, childId: String): RunningTimer? =
        timers.findRunning(childId, kind.name)?.toModel()

    /** The on-device timer table. */
    suspend fun snapshotRunning(): List<RunningTimer> =
        timers.snapshot().map(TimerEntity::toModel)

    /**
     * Upsert a timer; a second start for the same (kind, child) returns the
     * timer that is already running.
     *
     * The timer's start is stamped from the server clock ([ServerClock.nowMillis]).
     * Creating the server twin is best-effort: any failure leaves a local-only timer.
     */
    suspend fun start(kind: EventType, childId: String): RunningTimer {
        // Throws IllegalArgumentException for kinds that are not timed.
        require(kind.isTimed) { "${kind.name} is not a timer type" }
        // An existing timer is returned as is, with no new row and no server call.
        timers.findRunning(childId, kind.name)?.let { return it.toModel() }
        // The server clock stamps the start so it lines up with server timers; the local clock
        // only stamps the row's creation time.
        val startedAt = serverClock.nowMillis()
        val localId = timers.insert(
            TimerEntity(
                0L,
                kind.name,
                childId,
                startedAt,
                null,
                clock.nowMillis(),
            ),
        )
        BbLog.d(TAG, "start ${kind.name} child=$childId localId=$localId at=$startedAt")

        val serverId = try {
            timerMirrorProvider()?.create(childId, kind, Iso8601.format(startedAt))
        } catch (e: Exception) {
            null
        }
        // Without a server id the timer stays local-only, and removal skips the server delete.
        if (serverId != null) {
            try {
                timers.setServerTimerId(localId, serverId)
            } catch (e: Exception) {
            }
        }
        return timers.byId(localId)!!.toModel()
    }

    /**
     * The path from a live timer to a real entry: save the completed activity,
     * then remove the timer and delete its server twin.
     */
    suspend fun stopAndSave(
        timer: RunningTimer,
        draft: EventDraft,
    ): Event {
        require(draft.type == timer.kind)
        val now = serverClock.nowMillis()
        // Start is pushed earlier by the adjustment but never past now: started 10:00:00 with a
        // 300000 ms adjustment gives 09:55:00, and a negative adjustment larger than the elapsed
        // time is capped at now.
        val start = (timer.startedAtMillis - draft.startAdjustMillis).coerceAtMost(now)
        BbLog.d(
            TAG,
            "stop+save ${timer.kind.name} localId=${timer.localId} " +
                "elapsed=${now - timer.startedAtMillis}ms adjust=${draft.startAdjustMillis}ms",
        )
        // The entry is created before the timer is removed, so if create throws the timer stays
        // running and nothing is lost.
        val event = eventRepository.create(
            draft.copy(
                startMillis = start,
                endMillis = now.coerceAtLeast(timer.startedAtMillis),
            ),
        )
        removeTimer(timer)
        return event
    }

    /** Remove a live timer without saving anything (cancel/discard). */
    suspend fun discard(timer: RunningTimer) {
        BbLog.d(TAG, "discard ${timer.kind.name} localId=${timer.localId}")
        removeTimer(timer)
    }

    // -- internals -- shared by stopAndSave / discard --

    private suspend fun removeTimer(timer: RunningTimer) {
        // The local row goes first, so a rethrown ServerError still leaves the timer gone locally
        // and the entry already saved.
        timers.delete(timer.localId)
        val serverId = timer.serverTimerId ?: return // nothing mirrored upstream -> nothing to remove there
        val mirror = timerMirrorProvider() ?: return
        try {
            mirror.delete(serverId)
        } catch (e: BackendException) {
            if (e.error is BackendError.ServerError) {
                // A server-side failure is surfaced to the caller; other backend errors are ignored.
                throw e
            }
        } catch (e: IOException) {
            // The local row is already gone; a transport failure leaves at most an orphaned server timer.
        }
    }

    // -- server timers -> local timers, with ghost suppression --------------------

    /**
     * Reconcile the on-device timer table with the server's running timers.
     *
     * Restores local rows for server session timers the local table doesn't
     * know about. A server timer whose completed entry already exists locally
     * (matched by start within [GHOST_MATCH_TOLERANCE_MS]) is a ghost: it is
     * deleted on the server and locally. Local mirrored timers that the server
     * no longer runs are dropped. Best-effort: any failure only logs.
     */
    suspend fun refresh(childId: String) {
        // Without a mirror client the local table is left untouched.
        val mirror = timerMirrorProvider() ?: return
        try {
            val sessions = mirror.listForChild(childId)
                .filter { it.name != null && EventType.entries.any { kind -> kind.serverTimerName == it.name } }
            val local = timers.snapshot()
            val knownServerIds = local.mapNotNull { it.serverTimerId }.toSet()
            for (timer in sessions) {
                // This cannot throw, since sessions only keeps names that match some kind.
                val kind = EventType.entries.first { it.serverTimerName == timer.name }
                // An unparseable start skips the ghost check, and a restored row then uses the
                // local now as its start.
                val startAt = timer.startIso?.let { runCatching { Iso8601.parse(it) }.getOrNull() }
                val completed = if (startAt == null) null else {
                    // The window spans 2 minutes on each side: a start at T matches entries from
                    // T-120000 to T+120000 ms.
                    db.eventDao().findByStartNear(
                        childId = timer.childId ?: childId,
                        type = kind.name,
                        startMin = startAt - GHOST_MATCH_TOLERANCE_MS,
                        startMax = startAt + GHOST_MATCH_TOLERANCE_MS,
                    )
                }
                if (completed != null) {
                    BbLog.d(
                        TAG,
                        "ghost ${kind.name} serverId=${timer.id}: " +
                            "completion entry exists, deleting server timer",
                    )
                    try {
                        mirror.delete(timer.id)
                    } catch (e: Exception) {
                        BbLog.d(TAG, "ghost delete failed serverId=${timer.id}: ${e.message}")
                    }
                    // This uses the snapshot taken before the loop; rows inserted during this pass
                    // are never ghosts.
                    local.filter { it.serverTimerId == timer.id }.forEach { timers.delete(it.id) }
                } else if (timer.id !in knownServerIds) {
                    BbLog.d(TAG, "restore ${kind.name} serverId=${timer.id}")
                    timers.insert(
                        TimerEntity(
                            0L,
                            kind.name,
                            timer.childId ?: childId, // use the server's child
                            startAt ?: clock.nowMillis(),
                            timer.id,
                            clock.nowMillis(),
                        ),
                    )
                }
            }
            // Inverse leg: drop local timers of this child the server no longer runs.
            // Only rows that were mirrored (have a serverTimerId) are candidates.
            val activeServerIds = sessions.mapTo(HashSet()) { it.id }
            // Snapshot again so rows restored above count; their ids are in activeServerIds, so
            // they are kept.
            timers.snapshot()
                .filter {
                    val serverId = it.serverTimerId ?: return@filter false
                    // Rows of other children, and unmirrored rows, are never dropped here.
                    it.childId == childId && serverId !in activeServerIds
                }
                .forEach {
                    BbLog.d(TAG, "drop stale ${it.kind} serverId=${it.serverTimerId} (gone on server)")
                    timers.delete(it.id)
                }
        } catch (e: Exception) {
            BbLog.d(TAG, "reconcile failed: ${e.message}")
        }
    }

    /**
     * 2 * 60_000 = 120000 ms.
     */
    private companion object {
        /** How far a saved entry's start may sit from a server timer's start to count as its completion. */
        const val GHOST_MATCH_TOLERANCE_MS = 2 * 60_000L
    }
}
