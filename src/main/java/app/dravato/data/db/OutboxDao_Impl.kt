/*
 * Implements OutboxDao on a RoomDatabase. Each write runs its one SQL statement in a write
 * transaction, snapshot reads on a read-only connection, and observeCount returns a Flow that
 * counts the outbox table again after it changes. Every method prepares a statement, binds
 * arguments by 1-based position, steps it, and closes it in finally, so an exception from binding
 * or stepping does not leave the statement open. Rows are addressed in two ways: by id (delete,
 * recordAttempt) and by localUuid (deleteFor, deleteCreateFor). snapshot hands the rows back in
 * ascending id order.
 */
package app.dravato.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class OutboxDao_Impl(
  __db: RoomDatabase,
) : OutboxDao {
  /**
   * The database every method runs on, also given to createFlow so the count flow can watch the
   * outbox table.
   */
  private val __db: RoomDatabase

  /**
   * INSERT OR REPLACE: an op with an id already stored replaces that row. An id of 0 is bound
   * through nullif as NULL, so SQLite assigns the next AUTOINCREMENT id.
   */
  private val __insertAdapterOfOutboxOpEntity: EntityInsertAdapter<OutboxOpEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfOutboxOpEntity = object : EntityInsertAdapter<OutboxOpEntity>() {
      // The column list order must match the bind indices 1 to 8 in bind below; changing one
      // without the other stores fields in the wrong columns.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`id`,`opType`,`entityType`,`localUuid`,`payload`,`attempts`,`lastError`,`createdAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: OutboxOpEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.opType)
        statement.bindText(3, entity.entityType)
        statement.bindText(4, entity.localUuid)
        statement.bindText(5, entity.payload)
        statement.bindLong(6, entity.attempts.toLong())
        // lastError is the only nullable field, so null goes through bindNull and is stored as SQL
        // NULL, which snapshot reads back as null.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLastError)
        }
        statement.bindLong(8, entity.createdAtMillis)
      }
    }
  }

  /**
   * Returns the rowid of the written row. For an op with id 0 this is the newly assigned id, for
   * example 8 when the highest id ever used was 7. For an op with a nonzero id it is that same id,
   * after any row holding it has been replaced.
   */
  public override suspend fun enqueue(op: OutboxOpEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOutboxOpEntity.insertAndReturnId(_connection, op)
    _result
  }

  /**
   * One-shot read of the whole queue, lowest id first; an empty table yields an empty list.
   */
  public override suspend fun snapshot(): List<OutboxOpEntity> {
    val _sql: String = "SELECT * FROM outbox ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop; getColumnIndexOrThrow
        // throws if the table lacks one of these columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOpType: Int = getColumnIndexOrThrow(_stmt, "opType")
        val _columnIndexOfEntityType: Int = getColumnIndexOrThrow(_stmt, "entityType")
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfPayload: Int = getColumnIndexOrThrow(_stmt, "payload")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<OutboxOpEntity> = mutableListOf<OutboxOpEntity>()
        while (_stmt.step()) {
          val _item: OutboxOpEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpOpType: String
          _tmpOpType = _stmt.getText(_columnIndexOfOpType)
          val _tmpEntityType: String
          _tmpEntityType = _stmt.getText(_columnIndexOfEntityType)
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpPayload: String
          _tmpPayload = _stmt.getText(_columnIndexOfPayload)
          val _tmpAttempts: Int
          // attempts is read as a 64-bit integer and narrowed to Int to fit the entity field.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          // lastError is checked with isNull before reading, so a NULL column becomes null rather
          // than text.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          // Arguments are positional and follow the OutboxOpEntity constructor order: id, opType,
          // entityType, localUuid, payload, attempts, lastError, createdAtMillis.
          _item = OutboxOpEntity(_tmpId,_tmpOpType,_tmpEntityType,_tmpLocalUuid,_tmpPayload,_tmpAttempts,_tmpLastError,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the single row with this id; an id with no row changes nothing.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every op queued for this localUuid, whatever its opType; no matching rows means no
   * change.
   */
  public override suspend fun deleteFor(localUuid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE localUuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, localUuid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes only CREATE ops for this localUuid; EDIT and DELETE ops for the same uuid stay queued.
   */
  public override suspend fun deleteCreateFor(localUuid: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox WHERE localUuid = ? AND opType = 'CREATE'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, localUuid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Adds one to attempts and overwrites lastError with error. For example, attempts 2 with error
   * "timeout" becomes 3 and "timeout". Passing null stores NULL and so clears an earlier error. An
   * unknown id updates nothing.
   */
  public override suspend fun recordAttempt(id: Long, error: String?): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE outbox SET attempts = attempts + 1, lastError = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM outbox"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The flow runs the count once, then again after writes to the outbox table, so an enqueue
   * followed by a delete on an empty queue yields 1 and then 0.
   */
  public override fun observeCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM outbox"
    return createFlow(__db, false, arrayOf("outbox")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns one row, so the else branch only serves as a fallback that
        // yields 0.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every outbox column maps to Long, Int or String, so no type converters are listed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
