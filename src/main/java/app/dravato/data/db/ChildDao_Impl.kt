/*
 * Stores and reads `ChildEntity` rows in the `children` table through the connection that
 * `RoomDatabase` supplies. Writes run through `performSuspending` with a writable transaction;
 * `count` runs read-only without one. `observeAll` returns a Flow that re-runs its query whenever
 * the `children` table is invalidated. The upsert adapter's insert and update statements both bind
 * the entity fields in the same order, and each read maps columns back by name into the
 * constructor.
 */
package app.dravato.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class ChildDao_Impl(
  __db: RoomDatabase,
) : ChildDao {
  private val __db: RoomDatabase

  /**
   * For each entity it runs the INSERT, and when that fails on a unique-key conflict it runs the
   * UPDATE, so an existing id is overwritten rather than duplicated.
   */
  private val __upsertAdapterOfChildEntity: EntityUpsertAdapter<ChildEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfChildEntity = EntityUpsertAdapter<ChildEntity>(object : EntityInsertAdapter<ChildEntity>() {
      // Placeholders 1 to 6 follow the column list, and `bind` must fill them in exactly this
      // order.
      protected override fun createQuery(): String = "INSERT INTO `children` (`id`,`firstName`,`lastName`,`birthDate`,`birthTime`,`slug`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChildEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.firstName)
        val _tmpLastName: String? = entity.lastName
        // Nullable fields bind an explicit NULL, because `bindText` takes only a non-null String.
        if (_tmpLastName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLastName)
        }
        statement.bindText(4, entity.birthDate)
        val _tmpBirthTime: String? = entity.birthTime
        if (_tmpBirthTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBirthTime)
        }
        statement.bindText(6, entity.slug)
      }
    }, object : EntityDeleteOrUpdateAdapter<ChildEntity>() {
      // The row is matched by parameter 7, the old key, while parameter 1 writes the new key.
      protected override fun createQuery(): String = "UPDATE `children` SET `id` = ?,`firstName` = ?,`lastName` = ?,`birthDate` = ?,`birthTime` = ?,`slug` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ChildEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.firstName)
        val _tmpLastName: String? = entity.lastName
        if (_tmpLastName == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLastName)
        }
        statement.bindText(4, entity.birthDate)
        val _tmpBirthTime: String? = entity.birthTime
        if (_tmpBirthTime == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpBirthTime)
        }
        statement.bindText(6, entity.slug)
        // Binding the same id to parameters 1 and 7 leaves the row's key unchanged on update.
        statement.bindText(7, entity.id)
      }
    })
  }

  /**
   * The whole list is written in one transaction, so either all rows land or none do; an empty
   * list writes nothing.
   */
  public override suspend fun upsertAll(children: List<ChildEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfChildEntity.upsert(_connection, children)
  }

  public override fun observeAll(): Flow<List<ChildEntity>> {
    val _sql: String = "SELECT * FROM children ORDER BY firstName"
    // The `children` array names the table whose invalidation makes this Flow re-query and emit a
    // fresh list sorted by `firstName`.
    return createFlow(__db, false, arrayOf("children")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are resolved once by name before the loop, because `SELECT *` fixes no column
        // order; a missing column throws here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFirstName: Int = getColumnIndexOrThrow(_stmt, "firstName")
        val _columnIndexOfLastName: Int = getColumnIndexOrThrow(_stmt, "lastName")
        val _columnIndexOfBirthDate: Int = getColumnIndexOrThrow(_stmt, "birthDate")
        val _columnIndexOfBirthTime: Int = getColumnIndexOrThrow(_stmt, "birthTime")
        val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
        val _result: MutableList<ChildEntity> = mutableListOf<ChildEntity>()
        while (_stmt.step()) {
          val _item: ChildEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFirstName: String
          _tmpFirstName = _stmt.getText(_columnIndexOfFirstName)
          val _tmpLastName: String?
          if (_stmt.isNull(_columnIndexOfLastName)) {
            _tmpLastName = null
          } else {
            _tmpLastName = _stmt.getText(_columnIndexOfLastName)
          }
          val _tmpBirthDate: String
          _tmpBirthDate = _stmt.getText(_columnIndexOfBirthDate)
          val _tmpBirthTime: String?
          if (_stmt.isNull(_columnIndexOfBirthTime)) {
            _tmpBirthTime = null
          } else {
            _tmpBirthTime = _stmt.getText(_columnIndexOfBirthTime)
          }
          val _tmpSlug: String
          _tmpSlug = _stmt.getText(_columnIndexOfSlug)
          _item = ChildEntity(_tmpId,_tmpFirstName,_tmpLastName,_tmpBirthDate,_tmpBirthTime,_tmpSlug)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in `finally`, so it is released even if mapping a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM children"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // If `COUNT(*)` yields no row, the count falls back to 0; `toInt` narrows SQLite's 64-bit
        // result.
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
   * Changes a child's primary key; if `from` is absent nothing changes, and if `to` already exists
   * the key constraint fails. Events keep their `child_id` here; `EventDao.reassignChild` moves
   * them separately.
   */
  public override suspend fun rekeyId(from: String, to: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE children SET id = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // `to` fills the SET slot (1) and `from` the WHERE slot (2); swapping them would rekey the
      // wrong row.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, to)
      _argIndex = 2
      _stmt.bindText(_argIndex, from)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clear() {
    // Removes every child row but leaves the `events` table untouched.
    val _sql: String = "DELETE FROM children"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column is a String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
