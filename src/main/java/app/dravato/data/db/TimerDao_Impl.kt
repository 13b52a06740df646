/*
 * Implements TimerDao on the timers table of a RoomDatabase. Writes run in a write transaction and
 * one-shot reads run on a read-only connection. observeAll returns a Flow that runs its query
 * again when timers changes. observeAll, findRunning, snapshot and byId all turn rows into
 * TimerEntity the same way; they differ only in WHERE, ORDER BY, and whether they keep one row or
 * all of them. A row gets its local id from insert, and its serverTimerId stays NULL until
 * setServerTimerId fills it. reassignChild moves rows from one child id to another, and every
 * statement is closed in finally.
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
public class TimerDao_Impl(
  __db: RoomDatabase,
) : TimerDao {
  /**
   * The database each method runs on; createFlow also uses it to watch the timers table for
   * changes.
   */
  private val __db: RoomDatabase

  /**
   * Plain INSERT (abort on conflict). An id of 0 is bound through nullif as NULL, so SQLite
   * assigns the next AUTOINCREMENT id.
   */
  private val __insertAdapterOfTimerEntity: EntityInsertAdapter<TimerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTimerEntity = object : EntityInsertAdapter<TimerEntity>() {
      // Unlike the outbox insert, OR ABORT makes inserting an id that already exists fail with a
      // constraint error instead of replacing the row. The column order must match bind indices 1
      // to 6.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `timers` (`id`,`kind`,`childId`,`startedAtMillis`,`serverTimerId`,`createdAtMillis`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TimerEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.childId)
        statement.bindLong(4, entity.startedAtMillis)
        // serverTimerId is null until the timer has a server id, so null goes through bindNull and
        // is stored as SQL NULL.
        val _tmpServerTimerId: String? = entity.serverTimerId
        if (_tmpServerTimerId == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpServerTimerId)
        }
        statement.bindLong(6, entity.createdAtMillis)
      }
    }
  }

  /**
   * Returns the new row's id: the assigned id when timer.id is 0, otherwise timer.id itself; a
   * duplicate id throws.
   */
  public override suspend fun insert(timer: TimerEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTimerEntity.insertAndReturnId(_connection, timer)
    _result
  }

  /**
   * Lists rows oldest start first. createFlow, watching the timers table, runs the query again
   * after writes to it, so an insert leads to a new, longer list.
   */
  public override fun observeAll(): Flow<List<TimerEntity>> {
    val _sql: String = "SELECT * FROM timers ORDER BY startedAtMillis"
    return createFlow(__db, false, arrayOf("timers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are resolved by name once, before stepping through rows; a missing
        // column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfServerTimerId: Int = getColumnIndexOrThrow(_stmt, "serverTimerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<TimerEntity> = mutableListOf<TimerEntity>()
        while (_stmt.step()) {
          val _item: TimerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          // serverTimerId is the only nullable column, so isNull is checked before reading to keep
          // NULL as null.
          val _tmpServerTimerId: String?
          if (_stmt.isNull(_columnIndexOfServerTimerId)) {
            _tmpServerTimerId = null
          } else {
            _tmpServerTimerId = _stmt.getText(_columnIndexOfServerTimerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          // The constructor takes arguments by position in the TimerEntity order: id, kind,
          // childId, startedAtMillis, serverTimerId, createdAtMillis.
          _item = TimerEntity(_tmpId,_tmpKind,_tmpChildId,_tmpStartedAtMillis,_tmpServerTimerId,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row matching both childId and kind, or null when none matches. With no ORDER
   * BY, if several rows match, the one returned is whichever SQLite yields first.
   */
  public override suspend fun findRunning(childId: String, kind: String): TimerEntity? {
    val _sql: String = "SELECT * FROM timers WHERE childId = ? AND kind = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // childId binds to the first placeholder and kind to the second, matching their order in
        // the WHERE clause.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, kind)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfServerTimerId: Int = getColumnIndexOrThrow(_stmt, "serverTimerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        // step returning false means no matching row, so _result becomes null; otherwise it is
        // built from that one row.
        val _result: TimerEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpServerTimerId: String?
          if (_stmt.isNull(_columnIndexOfServerTimerId)) {
            _tmpServerTimerId = null
          } else {
            _tmpServerTimerId = _stmt.getText(_columnIndexOfServerTimerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = TimerEntity(_tmpId,_tmpKind,_tmpChildId,_tmpStartedAtMillis,_tmpServerTimerId,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot list of all timers in id order. observeAll uses start-time order instead.
   */
  public override suspend fun snapshot(): List<TimerEntity> {
    val _sql: String = "SELECT * FROM timers ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfServerTimerId: Int = getColumnIndexOrThrow(_stmt, "serverTimerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: MutableList<TimerEntity> = mutableListOf<TimerEntity>()
        while (_stmt.step()) {
          val _item: TimerEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpServerTimerId: String?
          if (_stmt.isNull(_columnIndexOfServerTimerId)) {
            _tmpServerTimerId = null
          } else {
            _tmpServerTimerId = _stmt.getText(_columnIndexOfServerTimerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _item = TimerEntity(_tmpId,_tmpKind,_tmpChildId,_tmpStartedAtMillis,_tmpServerTimerId,_tmpCreatedAtMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * id is the primary key, so at most one row matches; after delete or clear this returns null.
   */
  public override suspend fun byId(id: Long): TimerEntity? {
    val _sql: String = "SELECT * FROM timers WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartedAtMillis: Int = getColumnIndexOrThrow(_stmt, "startedAtMillis")
        val _columnIndexOfServerTimerId: Int = getColumnIndexOrThrow(_stmt, "serverTimerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _result: TimerEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartedAtMillis: Long
          _tmpStartedAtMillis = _stmt.getLong(_columnIndexOfStartedAtMillis)
          val _tmpServerTimerId: String?
          if (_stmt.isNull(_columnIndexOfServerTimerId)) {
            _tmpServerTimerId = null
          } else {
            _tmpServerTimerId = _stmt.getText(_columnIndexOfServerTimerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          _result = TimerEntity(_tmpId,_tmpKind,_tmpChildId,_tmpStartedAtMillis,_tmpServerTimerId,_tmpCreatedAtMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overwrites any earlier serverTimerId on that row. The parameter is non-null, so this cannot
   * reset the column to NULL, and an unknown id changes nothing.
   */
  public override suspend fun setServerTimerId(id: Long, serverTimerId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE timers SET serverTimerId = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serverTimerId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row with this id; an unknown id changes nothing.
   */
  public override suspend fun delete(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timers WHERE id = ?"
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
   * Moves every row whose childId equals fromId to toId, whatever its kind. Rows with other child
   * ids are untouched, and if no row has fromId nothing changes.
   */
  public override suspend fun reassignChild(fromId: String, toId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE timers SET childId = ? WHERE childId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, toId)
      _argIndex = 2
      _stmt.bindText(_argIndex, fromId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Empties the table. Because ids are AUTOINCREMENT, later inserts still get ids above the
   * highest used before.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM timers"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Timer columns map only to Long and String, so no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
