package app.dravato.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TimerDao {
    @Query("SELECT * FROM timers ORDER BY startedAtMillis")
    fun observeAll(): Flow<List<TimerEntity>>

    /** The timer of [kind] running for [childId], or null. */
    @Query("SELECT * FROM timers WHERE childId = :childId AND kind = :kind LIMIT 1")
    suspend fun findRunning(childId: String, kind: String): TimerEntity?

    @Query("SELECT * FROM timers ORDER BY id")
    suspend fun snapshot(): List<TimerEntity>

    /** Returns the new row's id. */
    @Insert
    suspend fun insert(timer: TimerEntity): Long

    @Query("UPDATE timers SET serverTimerId = :serverTimerId WHERE id = :id")
    suspend fun setServerTimerId(id: Long, serverTimerId: String)

    @Query("SELECT * FROM timers WHERE id = :id")
    suspend fun byId(id: Long): TimerEntity?

    @Query("DELETE FROM timers WHERE id = :id")
    suspend fun delete(id: Long)

    /** Move a child's timers from one child id to another. */
    @Query("UPDATE timers SET childId = :toId WHERE childId = :fromId")
    suspend fun reassignChild(fromId: String, toId: String)

    @Query("DELETE FROM timers")
    suspend fun clear()
}
