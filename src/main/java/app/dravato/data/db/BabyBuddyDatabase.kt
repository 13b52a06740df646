/*
 * Room database over the children, events, timers and outbox tables, with one DAO accessor each.
 */
package app.dravato.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Room checks the stored schema against this one on open, so changed columns need a raised
 * version.
 */
@Database(
    entities = [
        ChildEntity::class,
        EventEntity::class,
        TimerEntity::class,
        OutboxOpEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class BabyBuddyDatabase : RoomDatabase() {
    abstract fun childDao(): ChildDao
    abstract fun eventDao(): EventDao
    abstract fun timerDao(): TimerDao
    abstract fun outboxDao(): OutboxDao

    companion object {
        const val NAME = "babybuddy-next.db"
    }
}
