/*
 * Stores and reads timeline events in the `events` table of a Room database, and implements
 * EventDao on top of it. Writes go through an upsert adapter or through UPDATE and DELETE
 * statements prepared by hand. Each write runs on a writable connection inside a transaction.
 * Reads prepare a SELECT, bind their arguments, find each column's position by name, step through
 * the rows and rebuild EventEntity values, turning integer columns back into Booleans. The observe
 * methods wrap the same pattern in a Flow tied to the `events` table, so any write through this
 * DAO makes them query again. Only the database and the upsert adapter are shared, and both are
 * set once at construction.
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

/**
 * Every method gets its connection from the RoomDatabase passed in here and closes each statement
 * it prepares before returning. The suppressed warnings cover unchecked casts and reused local
 * names across the many similar blocks below.
 */
@Suppress("UNCHECKED_CAST", "NAME_SHADOWING")
public class EventDao_Impl(
  __db: RoomDatabase,
) : EventDao {
  /**
   * The database every method runs on. performSuspending takes it for one-off reads and writes,
   * and createFlow takes it for the observed queries.
   */
  private val __db: RoomDatabase

  /**
   * Pairs an INSERT with an UPDATE keyed on localUuid. Room's upsert tries the insert first, and
   * if that fails on a unique constraint it runs the update, so a row with an existing localUuid
   * is overwritten rather than duplicated.
   */
  private val __upsertAdapterOfEventEntity: EntityUpsertAdapter<EventEntity>
  /**
   * Both properties are vals set here before any DAO method can run. The adapter is built once and
   * reused by upsert and upsertAll.
   */
  init {
    this.__db = __db
    // The column list and the 21 placeholders must stay in the same order as the positions bind
    // uses, from 1 to 21. Adding a field to EventEntity means changing the column list, the
    // placeholder count and the bind positions together, or values land in the wrong columns.
    this.__upsertAdapterOfEventEntity = EntityUpsertAdapter<EventEntity>(object : EntityInsertAdapter<EventEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `events` (`localUuid`,`serverId`,`type`,`childId`,`startMillis`,`endMillis`,`feedingType`,`feedingMethod`,`amount`,`wet`,`solid`,`color`,`noteText`,`milestone`,`syncState`,`failureReason`,`conflictUiPath`,`conflictServerId`,`createdAtMillis`,`updatedAtMillis`,`deleted`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Copies one entity into the insert statement, one placeholder per column. Each nullable
      // field is checked first so that a Kotlin null becomes SQL NULL and not some text or number.
      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        // localUuid is non-null and is the key the update half of the upsert matches on, so it is
        // bound unconditionally.
        statement.bindText(1, entity.localUuid)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.childId)
        // Start and end times are bound as raw Longs with no unit conversion. The timeline and
        // near-start queries sort and compare on these numbers directly.
        statement.bindLong(5, entity.startMillis)
        statement.bindLong(6, entity.endMillis)
        val _tmpFeedingType: String? = entity.feedingType
        if (_tmpFeedingType == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFeedingType)
        }
        val _tmpFeedingMethod: String? = entity.feedingMethod
        if (_tmpFeedingMethod == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFeedingMethod)
        }
        // amount is the one floating-point column. A null amount is stored as NULL, not 0.0, so a
        // missing amount stays apart from a real zero.
        val _tmpAmount: Double? = entity.amount
        if (_tmpAmount == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpAmount)
        }
        // Booleans go in as integers: true binds 1 and false binds 0. A null wet binds NULL, so
        // the column keeps three states. For example, wet = false stores 0 and reads back as
        // false, while wet = null reads back as null.
        val _tmpWet: Boolean? = entity.wet
        if (_tmpWet == null) {
          statement.bindNull(10)
        } else {
          val _tmp: Int = if (_tmpWet) 1 else 0
          statement.bindLong(10, _tmp.toLong())
        }
        // solid follows the same three-state mapping as wet: 1 for true, 0 for false, NULL for
        // unknown.
        val _tmpSolid: Boolean? = entity.solid
        if (_tmpSolid == null) {
          statement.bindNull(11)
        } else {
          val _tmp_1: Int = if (_tmpSolid) 1 else 0
          statement.bindLong(11, _tmp_1.toLong())
        }
        val _tmpColor: String? = entity.color
        if (_tmpColor == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpColor)
        }
        val _tmpNoteText: String? = entity.noteText
        if (_tmpNoteText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpNoteText)
        }
        val _tmpMilestone: String? = entity.milestone
        if (_tmpMilestone == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpMilestone)
        }
        // syncState is non-null and bound as plain text. The failed and unsent counters compare
        // this column against the literal strings 'FAILED' and 'SYNCED', so their spelling and
        // case matter.
        statement.bindText(15, entity.syncState)
        val _tmpFailureReason: String? = entity.failureReason
        if (_tmpFailureReason == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFailureReason)
        }
        val _tmpConflictUiPath: String? = entity.conflictUiPath
        if (_tmpConflictUiPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpConflictUiPath)
        }
        val _tmpConflictServerId: String? = entity.conflictServerId
        if (_tmpConflictServerId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpConflictServerId)
        }
        // Both timestamps are non-null Longs. updatedAtMillis is written as given, and
        // updateSyncState and markPending also set it later from a caller-supplied value.
        statement.bindLong(19, entity.createdAtMillis)
        statement.bindLong(20, entity.updatedAtMillis)
        // deleted is a non-null Boolean, so it always stores 1 or 0 and never NULL. The `deleted =
        // 0` filters in the list and count queries depend on this.
        val _tmp_2: Int = if (entity.deleted) 1 else 0
        statement.bindLong(21, _tmp_2.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<EventEntity>() {
      // The update sets all 21 columns, including localUuid itself, and matches on localUuid
      // through a 22nd placeholder. Because both come from the same entity, the key is rewritten
      // to the value it already has.
      protected override fun createQuery(): String = "UPDATE `events` SET `localUuid` = ?,`serverId` = ?,`type` = ?,`childId` = ?,`startMillis` = ?,`endMillis` = ?,`feedingType` = ?,`feedingMethod` = ?,`amount` = ?,`wet` = ?,`solid` = ?,`color` = ?,`noteText` = ?,`milestone` = ?,`syncState` = ?,`failureReason` = ?,`conflictUiPath` = ?,`conflictServerId` = ?,`createdAtMillis` = ?,`updatedAtMillis` = ?,`deleted` = ? WHERE `localUuid` = ?"

      // Binds positions 1 to 21 exactly as the insert does, then binds the WHERE key. Changing one
      // bind method without the other would make the insert and update paths of the upsert write
      // different data.
      protected override fun bind(statement: SQLiteStatement, entity: EventEntity) {
        statement.bindText(1, entity.localUuid)
        val _tmpServerId: String? = entity.serverId
        if (_tmpServerId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpServerId)
        }
        statement.bindText(3, entity.type)
        statement.bindText(4, entity.childId)
        statement.bindLong(5, entity.startMillis)
        statement.bindLong(6, entity.endMillis)
        val _tmpFeedingType: String? = entity.feedingType
        if (_tmpFeedingType == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpFeedingType)
        }
        val _tmpFeedingMethod: String? = entity.feedingMethod
        if (_tmpFeedingMethod == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpFeedingMethod)
        }
        val _tmpAmount: Double? = entity.amount
        if (_tmpAmount == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpAmount)
        }
        val _tmpWet: Boolean? = entity.wet
        if (_tmpWet == null) {
          statement.bindNull(10)
        } else {
          val _tmp: Int = if (_tmpWet) 1 else 0
          statement.bindLong(10, _tmp.toLong())
        }
        val _tmpSolid: Boolean? = entity.solid
        if (_tmpSolid == null) {
          statement.bindNull(11)
        } else {
          val _tmp_1: Int = if (_tmpSolid) 1 else 0
          statement.bindLong(11, _tmp_1.toLong())
        }
        val _tmpColor: String? = entity.color
        if (_tmpColor == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpColor)
        }
        val _tmpNoteText: String? = entity.noteText
        if (_tmpNoteText == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpNoteText)
        }
        val _tmpMilestone: String? = entity.milestone
        if (_tmpMilestone == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpMilestone)
        }
        statement.bindText(15, entity.syncState)
        val _tmpFailureReason: String? = entity.failureReason
        if (_tmpFailureReason == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpFailureReason)
        }
        val _tmpConflictUiPath: String? = entity.conflictUiPath
        if (_tmpConflictUiPath == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpConflictUiPath)
        }
        val _tmpConflictServerId: String? = entity.conflictServerId
        if (_tmpConflictServerId == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpConflictServerId)
        }
        statement.bindLong(19, entity.createdAtMillis)
        statement.bindLong(20, entity.updatedAtMillis)
        val _tmp_2: Int = if (entity.deleted) 1 else 0
        statement.bindLong(21, _tmp_2.toLong())
        // Position 22 is the WHERE key, bound to the same localUuid as position 1. The update
        // therefore touches at most the one row with that key, and if none exists it changes
        // nothing.
        statement.bindText(22, entity.localUuid)
      }
    })
  }

  /**
   * Runs the upsert with isReadOnly false and inTransaction true. The insert attempt and any
   * update that follows commit together or not at all.
   */
  public override suspend fun upsert(event: EventEntity): Unit = performSuspending(__db, false,
      true) { _connection ->
    __upsertAdapterOfEventEntity.upsert(_connection, event)
  }

  /**
   * Upserts the whole list in one transaction. If any element throws, the exception leaves the
   * transaction uncommitted, so the earlier rows in the list are not kept either. An empty list
   * runs an empty transaction and changes nothing.
   */
  public override suspend fun upsertAll(events: List<EventEntity>): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfEventEntity.upsert(_connection, events)
  }

  /**
   * One-off read-only lookup with no transaction. Unlike the timeline and count queries, it does
   * not filter on deleted, so a soft-deleted row is still returned.
   */
  public override suspend fun byLocalUuid(localUuid: String): EventEntity? {
    // The query has no LIMIT. At most one row is read below, because step is called once.
    val _sql: String = "SELECT * FROM events WHERE localUuid = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the localUuid, bound as text at position 1.
        _stmt.bindText(_argIndex, localUuid)
        // Column positions are looked up by name, not assumed from SELECT *. getColumnIndexOrThrow
        // throws if a column is absent from the result, for example when the table schema lacks a
        // field EventEntity expects.
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Declared without a value so that each branch of the step check must assign it exactly
        // once.
        val _result: EventEntity?
        if (_stmt.step()) {
          // A true step means a row was found. False means there was no match, and the method
          // returns null instead of throwing.
          val _tmpLocalUuid: String
          // Non-null columns are read directly, with no isNull check, because EventEntity declares
          // them non-null.
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          // Booleans are read back as Long, narrowed to Int, then any nonzero value becomes true.
          // For example, a stored 1 reads true, 0 reads false, and NULL reads null.
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          // The safe call keeps NULL as null instead of forcing it to false, which matches how
          // bind stored it.
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          // deleted is read without an isNull check because bind always stores 1 or 0 there.
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          // Every column read above is passed by name into the entity, so the order of the
          // arguments does not have to match the column order.
          _result = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
        } else {
          // No matching row gives null, which the nullable return type lets callers test.
          _result = null
        }
        // Returns from the lambda only, handing the value back through performSuspending to the
        // caller.
        return@performSuspending _result
      } finally {
        // Closing in finally releases the statement on every path, including when a column lookup
        // or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Finds a row by the pair of event type and serverId, taking at most one row. With no ORDER BY,
   * which duplicate comes back is not fixed if several match. A row whose serverId is NULL never
   * matches, because NULL compared with a bound value is not true. Deleted rows are not excluded.
   */
  public override suspend fun byServerId(type: String, serverId: String): EventEntity? {
    val _sql: String = "SELECT * FROM events WHERE type = ? AND serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // type goes at position 1 and serverId at position 2, matching the placeholder order in
        // the WHERE clause.
        _stmt.bindText(_argIndex, type)
        _argIndex = 2
        _stmt.bindText(_argIndex, serverId)
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          // Same three-state decoding as the other lookups: nonzero is true, zero is false, NULL
          // stays null.
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          // Builds the entity the same way as byLocalUuid, so both lookups return identical
          // objects for the same row.
          _result = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
        } else {
          _result = null
        }
        // Hands back the entity, or null when no row matched the type and serverId pair.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a Flow that runs the query when collected and runs it again whenever the `events`
   * table changes. Each emission is a fresh list of one child's non-deleted events. The false
   * argument means the query does not run inside a transaction.
   */
  public override fun observeTimeline(childId: String): Flow<List<EventEntity>> {
    // Sorted by start time, newest first. For example, starts of 1000, 3000 and 2000 come out as
    // 3000, 2000, 1000. Rows with equal starts have no fixed order between them.
    val _sql: String = "SELECT * FROM events WHERE childId = ? AND deleted = 0 ORDER BY startMillis DESC"
    // The table list holds only "events", so writes to other tables do not trigger a new emission.
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // childId is the single placeholder, so one Flow follows one child. A different child
        // needs another call.
        _stmt.bindText(_argIndex, childId)
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Starts empty, so a child with no events, or with only deleted ones, produces an empty
        // list rather than null.
        val _result: MutableList<EventEntity> = mutableListOf()
        // Loops until step returns false and reads every matching row, not just the first.
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _item = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
          // Rows are added in the order the query returns them, which keeps the newest-first
          // ordering.
          _result.add(_item)
        }
        // The finished list becomes one emission of the Flow, and the statement is closed before
        // the next run.
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-off version of observeTimeline with the same SQL and filters. It runs read-only and
   * returns a single list instead of a stream.
   */
  public override suspend fun timeline(childId: String): List<EventEntity> {
    val _sql: String = "SELECT * FROM events WHERE childId = ? AND deleted = 0 ORDER BY startMillis DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same single childId binding as the observed timeline, so both return the same rows for
        // the same database state.
        _stmt.bindText(_argIndex, childId)
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // An empty result gives an empty list, never null.
        val _result: MutableList<EventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EventEntity
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _item = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
          _result.add(_item)
        }
        // Returns the full list in newest-first order to the suspending caller.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the number of non-deleted events across all children, and emits again after every change
   * to `events`.
   */
  public override fun observeCount(): Flow<Int> {
    // Soft-deleted rows are left out of the count, so marking a row deleted lowers it even though
    // the row remains in the table.
    val _sql: String = "SELECT COUNT(*) FROM events WHERE deleted = 0"
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns one row, so the zero branch is only a fallback if no row comes
        // back.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the count itself, narrowed from Long to Int to fit the Flow<Int> type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the most recent non-deleted event of one type for one child, or null if there is none.
   */
  public override suspend fun latestByType(childId: String, type: String): EventEntity? {
    // The order is by endMillis, not startMillis. For example, one event spanning 1000 to 5000
    // beats another spanning 2000 to 3000, because 5000 is the later end.
    val _sql: String =
        "SELECT * FROM events WHERE childId = ? AND type = ? AND deleted = 0 ORDER BY endMillis DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // childId is bound at position 1 and type at position 2, matching the order of the WHERE
        // conditions.
        _stmt.bindText(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _result = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
        } else {
          _result = null
        }
        // Null here means the child has no non-deleted event of that type.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks for an existing non-deleted event of the same child and type that starts within a
   * window, and returns one match or null.
   */
  public override suspend fun findByStartNear(
    childId: String,
    type: String,
    startMin: Long,
    startMax: Long,
  ): EventEntity? {
    // BETWEEN includes both ends. For example, with startMin 1000 and startMax 2000, starts of
    // 1000 and 2000 both match but 2001 does not. If startMin is greater than startMax, nothing
    // matches. With no ORDER BY, which of several matches comes back is not fixed.
    val _sql: String =
        "SELECT * FROM events WHERE childId = ? AND type = ? AND deleted = 0 AND startMillis BETWEEN ? AND ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, childId)
        _argIndex = 2
        _stmt.bindText(_argIndex, type)
        _argIndex = 3
        // The two window bounds are bound as Longs at positions 3 and 4. They must stay in this
        // order because BETWEEN expects the lower bound first.
        _stmt.bindLong(_argIndex, startMin)
        _argIndex = 4
        _stmt.bindLong(_argIndex, startMax)
        val _columnIndexOfLocalUuid: Int = getColumnIndexOrThrow(_stmt, "localUuid")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfChildId: Int = getColumnIndexOrThrow(_stmt, "childId")
        val _columnIndexOfStartMillis: Int = getColumnIndexOrThrow(_stmt, "startMillis")
        val _columnIndexOfEndMillis: Int = getColumnIndexOrThrow(_stmt, "endMillis")
        val _columnIndexOfFeedingType: Int = getColumnIndexOrThrow(_stmt, "feedingType")
        val _columnIndexOfFeedingMethod: Int = getColumnIndexOrThrow(_stmt, "feedingMethod")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfWet: Int = getColumnIndexOrThrow(_stmt, "wet")
        val _columnIndexOfSolid: Int = getColumnIndexOrThrow(_stmt, "solid")
        val _columnIndexOfColor: Int = getColumnIndexOrThrow(_stmt, "color")
        val _columnIndexOfNoteText: Int = getColumnIndexOrThrow(_stmt, "noteText")
        val _columnIndexOfMilestone: Int = getColumnIndexOrThrow(_stmt, "milestone")
        val _columnIndexOfSyncState: Int = getColumnIndexOrThrow(_stmt, "syncState")
        val _columnIndexOfFailureReason: Int = getColumnIndexOrThrow(_stmt, "failureReason")
        val _columnIndexOfConflictUiPath: Int = getColumnIndexOrThrow(_stmt, "conflictUiPath")
        val _columnIndexOfConflictServerId: Int = getColumnIndexOrThrow(_stmt, "conflictServerId")
        val _columnIndexOfCreatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtMillis")
        val _columnIndexOfUpdatedAtMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtMillis")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        val _result: EventEntity?
        if (_stmt.step()) {
          val _tmpLocalUuid: String
          _tmpLocalUuid = _stmt.getText(_columnIndexOfLocalUuid)
          val _tmpServerId: String?
          if (_stmt.isNull(_columnIndexOfServerId)) {
            _tmpServerId = null
          } else {
            _tmpServerId = _stmt.getText(_columnIndexOfServerId)
          }
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpChildId: String
          _tmpChildId = _stmt.getText(_columnIndexOfChildId)
          val _tmpStartMillis: Long
          _tmpStartMillis = _stmt.getLong(_columnIndexOfStartMillis)
          val _tmpEndMillis: Long
          _tmpEndMillis = _stmt.getLong(_columnIndexOfEndMillis)
          val _tmpFeedingType: String?
          if (_stmt.isNull(_columnIndexOfFeedingType)) {
            _tmpFeedingType = null
          } else {
            _tmpFeedingType = _stmt.getText(_columnIndexOfFeedingType)
          }
          val _tmpFeedingMethod: String?
          if (_stmt.isNull(_columnIndexOfFeedingMethod)) {
            _tmpFeedingMethod = null
          } else {
            _tmpFeedingMethod = _stmt.getText(_columnIndexOfFeedingMethod)
          }
          val _tmpAmount: Double?
          if (_stmt.isNull(_columnIndexOfAmount)) {
            _tmpAmount = null
          } else {
            _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          }
          val _tmpWet: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfWet)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfWet).toInt()
          }
          _tmpWet = _tmp?.let { it != 0 }
          val _tmpSolid: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfSolid)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfSolid).toInt()
          }
          _tmpSolid = _tmp_1?.let { it != 0 }
          val _tmpColor: String?
          if (_stmt.isNull(_columnIndexOfColor)) {
            _tmpColor = null
          } else {
            _tmpColor = _stmt.getText(_columnIndexOfColor)
          }
          val _tmpNoteText: String?
          if (_stmt.isNull(_columnIndexOfNoteText)) {
            _tmpNoteText = null
          } else {
            _tmpNoteText = _stmt.getText(_columnIndexOfNoteText)
          }
          val _tmpMilestone: String?
          if (_stmt.isNull(_columnIndexOfMilestone)) {
            _tmpMilestone = null
          } else {
            _tmpMilestone = _stmt.getText(_columnIndexOfMilestone)
          }
          val _tmpSyncState: String
          _tmpSyncState = _stmt.getText(_columnIndexOfSyncState)
          val _tmpFailureReason: String?
          if (_stmt.isNull(_columnIndexOfFailureReason)) {
            _tmpFailureReason = null
          } else {
            _tmpFailureReason = _stmt.getText(_columnIndexOfFailureReason)
          }
          val _tmpConflictUiPath: String?
          if (_stmt.isNull(_columnIndexOfConflictUiPath)) {
            _tmpConflictUiPath = null
          } else {
            _tmpConflictUiPath = _stmt.getText(_columnIndexOfConflictUiPath)
          }
          val _tmpConflictServerId: String?
          if (_stmt.isNull(_columnIndexOfConflictServerId)) {
            _tmpConflictServerId = null
          } else {
            _tmpConflictServerId = _stmt.getText(_columnIndexOfConflictServerId)
          }
          val _tmpCreatedAtMillis: Long
          _tmpCreatedAtMillis = _stmt.getLong(_columnIndexOfCreatedAtMillis)
          val _tmpUpdatedAtMillis: Long
          _tmpUpdatedAtMillis = _stmt.getLong(_columnIndexOfUpdatedAtMillis)
          val _tmpDeleted: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_2 != 0
          _result = EventEntity(localUuid = _tmpLocalUuid,
              serverId = _tmpServerId,
              type = _tmpType,
              childId = _tmpChildId,
              startMillis = _tmpStartMillis,
              endMillis = _tmpEndMillis,
              feedingType = _tmpFeedingType,
              feedingMethod = _tmpFeedingMethod,
              amount = _tmpAmount,
              wet = _tmpWet,
              solid = _tmpSolid,
              color = _tmpColor,
              noteText = _tmpNoteText,
              milestone = _tmpMilestone,
              syncState = _tmpSyncState,
              failureReason = _tmpFailureReason,
              conflictUiPath = _tmpConflictUiPath,
              conflictServerId = _tmpConflictServerId,
              createdAtMillis = _tmpCreatedAtMillis,
              updatedAtMillis = _tmpUpdatedAtMillis,
              deleted = _tmpDeleted)
        } else {
          _result = null
        }
        // Returns the matching event or null. Callers get no signal about how many other rows fell
        // in the window.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits how many non-deleted events have the exact syncState 'FAILED', and updates on any change
   * to `events`.
   */
  public override fun observeFailedCount(): Flow<Int> {
    // The comparison is against a fixed string, so a state written in any other spelling or case
    // is not counted here.
    val _sql: String = "SELECT COUNT(*) FROM events WHERE syncState = 'FAILED' AND deleted = 0"
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // Like the other counts, this always yields one row, and the zero branch is only a
        // fallback.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits how many non-deleted events have any syncState other than 'SYNCED', so failed rows are
   * counted here as well. For example, rows in states 'SYNCED', 'FAILED' and any third value give
   * a count of 2.
   */
  public override fun observeUnsentCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM events WHERE syncState != 'SYNCED' AND deleted = 0"
    return createFlow(__db, false, arrayOf("events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // Column 0 holds the count, and the narrowing to Int is the same as in the other counters.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the row outright instead of setting deleted, in a write transaction. An unknown
   * localUuid matches nothing and completes without error.
   */
  public override suspend fun delete(localUuid: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM events WHERE localUuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, localUuid)
      // A single step runs the DELETE. The number of affected rows is not read, so callers cannot
      // tell whether a row existed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every event row for every child. Flows tied to `events` then emit an empty list or a
   * count of 0.
   */
  public override suspend fun clear(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM events"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The DELETE has no placeholders, so nothing is bound before it runs.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the sync state, all three failure and conflict fields, and the update time of one
   * row, leaving every other column alone. A null argument writes NULL, so passing null clears
   * that field instead of keeping its old value.
   */
  public override suspend fun updateSyncState(
    localUuid: String,
    syncState: String,
    failureReason: String?,
    conflictUiPath: String?,
    conflictServerId: String?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE events SET syncState = ?, failureReason = ?, conflictUiPath = ?, conflictServerId = ?, updatedAtMillis = ? WHERE localUuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The SET placeholders are filled in order from 1 to 5, and the WHERE key comes last at
      // position 6.
      _stmt.bindText(_argIndex, syncState)
      _argIndex = 2
      // Each nullable argument is checked before binding so that a Kotlin null becomes SQL NULL.
      if (failureReason == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, failureReason)
      }
      _argIndex = 3
      if (conflictUiPath == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, conflictUiPath)
      }
      _argIndex = 4
      if (conflictServerId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, conflictServerId)
      }
      _argIndex = 5
      // updatedAt comes from the caller and is not read from a clock here, so the caller decides
      // the time recorded.
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 6
      _stmt.bindText(_argIndex, localUuid)
      // An unknown localUuid updates no rows and does not raise an error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets a new syncState and update time while the SQL itself resets the failure reason and both
   * conflict fields to NULL. The result matches updateSyncState with three null arguments, using
   * fewer bound values. Any syncState string passed in is written as given.
   */
  public override suspend fun markPending(
    localUuid: String,
    syncState: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE events SET syncState = ?, failureReason = NULL, conflictUiPath = NULL, conflictServerId = NULL, updatedAtMillis = ? WHERE localUuid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Only three placeholders remain because the cleared fields are written as NULL literals in
      // the SQL.
      _stmt.bindText(_argIndex, syncState)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      // localUuid comes last because its placeholder is in the WHERE clause, after the SET values.
      _stmt.bindText(_argIndex, localUuid)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every event from one child id to another in one statement, including soft-deleted rows.
   * Calling it with the same id for both arguments leaves the data unchanged.
   */
  public override suspend fun reassignChild(from: String, to: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE events SET childId = ? WHERE childId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // `to` is bound first because the SET placeholder comes before the WHERE placeholder in the
      // SQL. Swapping the two binds would move events in the opposite direction.
      _stmt.bindText(_argIndex, to)
      _argIndex = 2
      _stmt.bindText(_argIndex, from)
      // One step updates all matching rows at once. If no row has the `from` id, nothing changes.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converters this DAO needs from the database.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long, Double or
     * integer-coded Boolean, so no custom converter has to be registered.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
