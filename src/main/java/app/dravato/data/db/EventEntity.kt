package app.dravato.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A tracked care event. Times are epoch millis. */
@Entity(
    tableName = "events",
    indices = [Index("serverId"), Index("childId", "startMillis")],
)
/**
 * Keyed by localUuid because serverId stays null until the first sync. The (childId, startMillis)
 * index serves per-child queries that filter or sort by start time; serverId is indexed to match
 * rows returned by the backend.
 */
data class EventEntity(
    @PrimaryKey val localUuid: String,
    val serverId: String?,               // backend id once synced; null until first sync
    val type: String,                    // EventType name
    val childId: String,
    val startMillis: Long,
    val endMillis: Long,                 // == startMillis for instantaneous events
    // feeding / diaper fields (nullable where not applicable)
    val feedingType: String?,            // FeedingType name
    val feedingMethod: String?,
    val amount: Double?,
    val wet: Boolean?,
    val solid: Boolean?,
    val color: String?,                  // DiaperColor name
    // shared
    val noteText: String?,               // note body / diaper comment / milestone title
    val milestone: String?,
    // ---- sync ----
    val syncState: String,               // SyncState name
    val failureReason: String?,          // message shown when FAILED
    val conflictUiPath: String?,         // route the conflict screen navigates back to
    val conflictServerId: String?,       // server-copy id carried by a CONFLICT row
    val createdAtMillis: Long,
    val updatedAtMillis: Long,
    val deleted: Boolean = false,        // soft delete until sync
)
