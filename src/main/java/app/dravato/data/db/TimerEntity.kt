package app.dravato.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A running timer, one row per started timer. Times are epoch millis; serverTimerId stays null
 * while the timer has no server twin.
 */
@Entity(tableName = "timers")
data class TimerEntity(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val kind: String,                    // EventType name
    val childId: String,
    val startedAtMillis: Long,
    val serverTimerId: String?,
    val createdAtMillis: Long,
)
