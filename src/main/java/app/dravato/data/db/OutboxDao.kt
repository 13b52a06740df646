/*
 * Keeps queued outbox operations in Room: enqueue adds or replaces one, snapshot reads them all in
 * id order, the delete queries remove them, and recordAttempt counts tries and stores the last
 * error.
 */
package app.dravato.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * REPLACE overwrites any row with the same primary key; the returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(op: OutboxOpEntity): Long

    @Query("SELECT * FROM outbox ORDER BY id")
    suspend fun snapshot(): List<OutboxOpEntity>

    @Query("DELETE FROM outbox WHERE id = :id")
    suspend fun delete(id: Long)

    @Query("DELETE FROM outbox WHERE localUuid = :localUuid")
    suspend fun deleteFor(localUuid: String)

    /**
     * Removes only the CREATE operations for a local uuid, leaving its other queued operations in
     * place.
     */
    @Query("DELETE FROM outbox WHERE localUuid = :localUuid AND op = 'CREATE'")
    suspend fun deleteCreateFor(localUuid: String)

    @Query("UPDATE outbox SET attempts = attempts + 1, lastError = :error WHERE id = :id")
    suspend fun recordAttempt(id: Long, error: String?)

    @Query("DELETE FROM outbox")
    suspend fun clear()

    @Query("SELECT COUNT(*) FROM outbox")
    fun observeCount(): Flow<Int>
}
