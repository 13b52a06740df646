/*
 * Reads and writes the `events` table: per-child timelines, lookups by local uuid, server id or
 * start window, sync-state updates and live counts. Flow methods re-emit whenever `events`
 * changes, while suspend methods query once. Sync state is stored as text and matched against the
 * literals `PENDING`, `SENDING`, `FAILED` and `CONFLICT`, so writers must use exactly these
 * strings.
 */
package app.dravato.data.db

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface EventDao {
    /**
     * Newest events come first, and `id DESC` breaks ties between equal `startMs` values so the
     * order stays stable.
     */
    @Query("SELECT * FROM events WHERE child_id = :childId ORDER BY startMs DESC, id DESC")
    fun observeTimeline(childId: String): Flow<List<EventEntity>>

    @Query("SELECT * FROM events WHERE child_id = :childId ORDER BY startMs DESC, id DESC")
    suspend fun timeline(childId: String): List<EventEntity>

    @Query("SELECT * FROM events WHERE client_uuid = :localUuid LIMIT 1")
    suspend fun byLocalUuid(localUuid: String): EventEntity?

    @Query("SELECT * FROM events WHERE type = :type AND server_event_id = :serverId LIMIT 1")
    suspend fun byServerId(type: String, serverId: String): EventEntity?

    @Query(
        "SELECT * FROM events WHERE child_id = :childId AND type = :type " +
            "AND startMs >= :startMin AND startMs <= :startMax LIMIT 1",
    )
    /**
     * Both bounds are inclusive, so `startMin`=1000 and `startMax`=5000 match 1000 and 5000; with
     * several matches, `LIMIT 1` without ORDER BY returns any one of them.
     */
    suspend fun findByStartNear(
        childId: String,
        type: String,
        startMin: Long,
        startMax: Long,
    ): EventEntity?

    @Upsert
    suspend fun upsert(event: EventEntity)

    /**
     * Inserts each event, or replaces an existing row with the same primary key.
     */
    @Upsert
    suspend fun upsertAll(events: List<EventEntity>)

    @Query("DELETE FROM events WHERE client_uuid = :localUuid")
    suspend fun delete(localUuid: String)

    @Query(
        "UPDATE events SET sync_state = :syncState, failure_reason = :failureReason, " +
            "conflict_start_ui_path = :conflictUiPath, conflict_server_event_id = :conflictServerId, " +
            "updated_at = :updatedAt WHERE client_uuid = :localUuid",
    )
    /**
     * Overwrites all three failure and conflict fields on every call; passing null for one of them
     * clears it.
     */
    suspend fun updateSyncState(
        localUuid: String,
        syncState: String,
        failureReason: String?,
        conflictUiPath: String?,
        conflictServerId: String?,
        updatedAt: Long,
    )

    @Query(
        "UPDATE events SET sync_state = :syncState, " +
            "failure_reason=NULL, conflict_server_event_id=NULL, conflict_start_ui_path=NULL, " +
            "updated_at = :updatedAt WHERE client_uuid = :localUuid",
    )
    /**
     * Always clears the failure and conflict fields, so a retried event starts without stale
     * errors.
     */
    suspend fun markPending(localUuid: String, syncState: String, updatedAt: Long)

    /** Move a child's events from one child id to another. */
    @Query("UPDATE events SET child_id = :to WHERE child_id = :from")
    suspend fun reassignChild(from: String, to: String)

    @Query("SELECT COUNT(*) FROM events")
    fun observeCount(): Flow<Int>

    /**
     * `PENDING` and `SENDING` rows count as unsent; the next query counts `FAILED` and `CONFLICT`
     * rows instead.
     */
    @Query("SELECT COUNT(*) FROM events WHERE sync_state = 'PENDING' OR sync_state = 'SENDING'")
    fun observeUnsentCount(): Flow<Int>

    @Query("SELECT COUNT(*) FROM events WHERE sync_state = 'FAILED' OR sync_state = 'CONFLICT'")
    fun observeFailedCount(): Flow<Int>

    /**
     * If several events share the latest `startMs`, which of them is returned is not fixed.
     */
    @Query("SELECT * FROM events WHERE child_id = :childId AND type = :type ORDER BY startMs DESC LIMIT 1")
    suspend fun latestByType(childId: String, type: String): EventEntity?

    @Query("DELETE FROM events")
    suspend fun clear()
}
