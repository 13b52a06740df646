package app.dravato.data.repo

import app.dravato.data.backend.BackendError
import app.dravato.data.backend.BackendException
import app.dravato.data.backend.PullGateway
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.db.EventEntity
import app.dravato.data.db.OutboxOpEntity
import app.dravato.data.mapper.toModel
import app.dravato.data.sync.OutboxDrainer
import app.dravato.data.sync.OutboxPayloads
import app.dravato.domain.Clock
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.log.BbLog
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.serialization.json.Json

/** An event row to draft-able fields. */
fun EventEntity.toDraft(): EventDraft = EventDraft(
    type = EventType.valueOf(type),
    childId = childId,
    feedingType = feedingType,
    feedingMethod = feedingMethod,
    amount = amount,
    wet = wet,
    solid = solid,
    color = color,
    noteText = noteText,
    milestone = milestone,
    startMillis = startMillis,
    endMillis = endMillis,
)

/**
 * Local-first event repository. Writes commit to Room as "pending" and enqueue
 * an outbox op; reads are served from Room.
 */
class EventRepository(
    private val puller: PullGateway,
    private val db: BabyBuddyDatabase,
    private val json: Json,
    private val clock: Clock,
    private val drainer: OutboxDrainer,
    private val requestDrain: suspend () -> Unit,
    // Enables the tombstone-wins and newer-local-row rules when merging a refresh.
    private val lwwMerge: () -> Boolean = { false },
) {
    // Manual re-emit signal for timeline observers; each emission re-queries the timeline.
    val timelineWrites = MutableSharedFlow<Unit>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private val eventDao get() = db.eventDao()
    private val outboxDao get() = db.outboxDao()

    /** Manual nudge: re-emit timeline observers. */
    fun nudgeTimeline() {
        BbLog.d(BbLog.TAG_SYNC, "timeline nudge")
        // With DROP_OLDEST and a non-zero extra buffer, tryEmit never suspends or fails. Dropping
        // an old signal loses nothing, because a later one re-queries anyway.
        timelineWrites.tryEmit(Unit)
    }

    // Room-backed timeline. Re-queries fire on (a) a Room write-invalidation and
    // (b) every timelineWrites emission.
    fun observeTimeline(childId: String): Flow<List<Event>> =
        merge(
            eventDao.observeTimeline(childId),
            timelineWrites.map { eventDao.timeline(childId) },
        ).map { rows -> rows.map { it.toModel() } }

    // The type is matched by its enum name, the same string stored in EventEntity.type.
    suspend fun latestByType(childId: String, type: EventType): Event? =
        eventDao.latestByType(childId, type.name)?.toModel()

    suspend fun event(localUuid: String): Event? = eventDao.byLocalUuid(localUuid)?.toModel()

    fun observeFailedCount(): Flow<Int> = eventDao.observeFailedCount()

    fun observeUnsentCount(): Flow<Int> = eventDao.observeUnsentCount()

    /** Total local event rows. */
    fun observeEventCount(): Flow<Int> = eventDao.observeCount()

    // ---- Writes: commit locally as pending, enqueue an outbox op, then request
    //      a background drain. ----

    suspend fun create(draft: EventDraft): Event {
        val now = clock.nowMillis()
        val uuid = UUID.randomUUID().toString()
        val entity = EventEntity(
            uuid, null,
            draft.type.name, draft.childId,
            draft.startMillis,
            if (draft.type.isTimed) draft.endMillis else draft.startMillis,
            draft.feedingType, draft.feedingMethod,
            draft.amount, draft.wet, draft.solid, draft.color,
            draft.noteText, draft.milestone,
            "PENDING",
            null, null, null,
            now, now,
        )
        eventDao.upsert(entity)
        outboxDao.enqueue(
            OutboxOpEntity(opType = "CREATE", entityType = draft.type.name, localUuid = entity.localUuid,
                payload = OutboxPayloads.encodeBody(json, draft), createdAtMillis = now),
        )
        // A failed drain request is swallowed, so the timeline nudge and the return still happen
        // after the local commit.
        drainInBackground()
        nudgeTimeline()
        return entity.toModel()
    }

    suspend fun edit(localUuid: String, draft: EventDraft) {
        val existing = eventDao.byLocalUuid(localUuid) ?: return
        val now = clock.nowMillis()
        // The type, serverId, childId and createdAtMillis always come from the existing row; the
        // draft only supplies the editable fields.
        val updated = existing.copy(
            existing.localUuid, existing.serverId, existing.type, existing.childId,
            draft.startMillis,
            if (draft.type.isTimed) draft.endMillis else draft.startMillis,
            draft.feedingType, draft.feedingMethod,
            draft.amount, draft.wet, draft.solid, draft.color,
            draft.noteText, draft.milestone,
            "PENDING",
            null, null, null,
            existing.createdAtMillis, now,
        )
        eventDao.upsert(updated)
        val serverId = existing.serverId
        // Coalesce: a not-yet-created event's latest edit supersedes its pending CREATE.
        outboxDao.deleteCreateFor(updated.localUuid)
        outboxDao.enqueue(
            OutboxOpEntity(
                opType = if (serverId == null) "CREATE" else "EDIT",
                entityType = draft.type.name, localUuid = updated.localUuid,
                payload = if (serverId == null) OutboxPayloads.encodeBody(json, draft)
                else OutboxPayloads.encodeEdit(json, serverId, draft),
                createdAtMillis = now,
            ),
        )
        drainInBackground()
        nudgeTimeline()
    }

    suspend fun delete(localUuid: String) {
        val existing = eventDao.byLocalUuid(localUuid) ?: return
        // The row is read into existing before deletion, so its serverId is still available for
        // the DELETE op.
        eventDao.delete(localUuid) // hidden from timeline immediately
        val serverId = existing.serverId
        if (serverId != null) {
            outboxDao.enqueue(
                OutboxOpEntity(opType = "DELETE", entityType = existing.type, localUuid = localUuid,
                    payload = OutboxPayloads.encodeDelete(serverId),
                    createdAtMillis = clock.nowMillis()),
            )
        } else {
            // Never reached the server: nothing to delete remotely.
            outboxDao.deleteFor(localUuid)
        }
        drainInBackground()
        nudgeTimeline()
    }

    /** Retry a failed op by re-enqueueing it. */
    suspend fun retry(localUuid: String) {
        val existing = eventDao.byLocalUuid(localUuid) ?: return
        val now = clock.nowMillis()
        // The payload is rebuilt from the stored row, not from the failed op, so retry sends the
        // row's current contents.
        val draft = existing.toDraft()
        eventDao.markPending(localUuid, "PENDING", now)
        outboxDao.enqueue(
            OutboxOpEntity(
                opType = if (existing.serverId == null) "CREATE" else "EDIT",
                entityType = existing.type, localUuid = localUuid,
                payload = if (existing.serverId == null) OutboxPayloads.encodeBody(json, draft)
                else OutboxPayloads.encodeEdit(json, existing.serverId!!, draft),
                createdAtMillis = now,
            ),
        )
        drainInBackground()
        nudgeTimeline()
    }

    /** Pulls recent events from the server and merges them into Room without
     *  clobbering local rows that still have unsynced writes. */
    suspend fun refresh(limitPerType: Int = 50): RefreshResult = try {
        val list = puller.pullRecentEvents(limitPerType)
        val mergeFlag = lwwMerge()
        val merged = buildList {
            for (event in list) {
                // Every pulled event must carry a serverId; a null one throws here and aborts the
                // whole refresh before anything is written.
                val local = eventDao.byServerId(event.type, event.serverId!!)
                // This branch is checked before the null-local case, so with the flag on a
                // tombstone is written even when no local row exists, with createdAtMillis set to
                // 0.
                if (mergeFlag && event.deleted) {
                    // A server tombstone wins, but keeps the local row's localUuid and
                    // createdAtMillis when a local row exists.
                    add(event.copy(
                        localUuid = local?.localUuid ?: event.localUuid,
                        createdAtMillis = local?.createdAtMillis ?: 0L,
                    ))
                } else if (local == null) {
                    add(event)
                } else {
                    // SyncState.valueOf throws on any string that is not an exact SyncState name,
                    // and refresh does not catch that, so stored syncState values must match the
                    // enum names.
                    val hasUnsyncedLocal = SyncState.valueOf(local.syncState) != SyncState.SYNCED
                    // With the merge flag on, a strictly newer local row is kept.
                    val keepNewerLocal = mergeFlag && local.updatedAtMillis > event.updatedAtMillis
                    when {
                        hasUnsyncedLocal -> Unit // never clobber a non-SYNCED local row
                        keepNewerLocal -> Unit // keep the strictly newer local row
                        else -> add(
                            event.copy(
                                localUuid = local.localUuid, // one uuid per serverId
                                createdAtMillis = local.createdAtMillis,
                                // Keep the local timestamp so an unchanged row is rewritten identically.
                                updatedAtMillis = local.updatedAtMillis,
                            ),
                        )
                    }
                }
            }
        }
        // Rows are written once, after the loop, so a pull failure leaves Room untouched and
        // skipped rows are never rewritten.
        eventDao.upsertAll(merged)
        nudgeTimeline()
        RefreshResult.Success
    } catch (e: BackendException) {
        RefreshResult.Failure(
            when (e.error) {
                is BackendError.Unreachable -> RefreshResult.Reason.UNREACHABLE
                is BackendError.AuthExpired -> RefreshResult.Reason.AUTH_EXPIRED
                else -> RefreshResult.Reason.HTTP_ERROR
            },
        )
    } catch (e: IOException) {
        // A raw IOException is reported the same way as BackendError.Unreachable. Other exceptions
        // propagate to the caller.
        RefreshResult.Failure(RefreshResult.Reason.UNREACHABLE)
    }

    sealed interface RefreshResult {
        data object Success : RefreshResult
        data class Failure(val reason: Reason) : RefreshResult
        enum class Reason { UNREACHABLE, AUTH_EXPIRED, HTTP_ERROR }
    }

    suspend fun clear() {
        eventDao.clear()
        outboxDao.clear()
    }

    /** Requests a drain after a write; a failure here is swallowed so the write
     *  itself still succeeds. */
    private suspend fun drainInBackground() {
        try {
            requestDrain()
        } catch (e: Exception) {
        }
    }

}
