/*
 * Reads and writes the children table through Room; the list is sorted by first name and
 * re-emitted as a Flow whenever the table changes.
 */
package app.dravato.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChildDao {
    @Query("SELECT * FROM children ORDER BY firstName ASC")
    fun observeAll(): Flow<List<ChildEntity>>

    @Query("SELECT COUNT(*) FROM children")
    suspend fun count(): Int

    /**
     * Rows whose id already exists overwrite the stored child.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(children: List<ChildEntity>)

    @Query("DELETE FROM children")
    suspend fun clear()

    /** Changes a child row's id from [from] to [to]. */
    @Query("UPDATE children SET id = :to WHERE id = :from")
    suspend fun rekeyId(from: String, to: String)
}
