package app.dravato.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A queued write waiting to be pushed to the backend, for the event with [localUuid]. */
@Entity(
    tableName = "outbox",
    indices = [Index("localUuid")],
)
data class OutboxOpEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val opType: String,                  // CREATE, EDIT or DELETE
    val entityType: String,              // EventType name
    val localUuid: String,
    val payload: String,                 // OutboxPayloads JSON
    val attempts: Int = 0,
    val lastError: String? = null,
    val createdAtMillis: Long,
)
