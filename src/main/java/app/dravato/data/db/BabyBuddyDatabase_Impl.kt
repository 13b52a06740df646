package app.dravato.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_TOO_LONG", "LocalVariableName"])
@Generated(value = ["androidx.room.RoomProcessor"])
class BabyBuddyDatabase_Impl : BabyBuddyDatabase() {
  private val _childDao: Lazy<ChildDao> = lazy {
    ChildDao_Impl(this)
  }

  private val _eventDao: Lazy<EventDao> = lazy {
    EventDao_Impl(this)
  }

  private val _timerDao: Lazy<TimerDao> = lazy {
    TimerDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "26c7064410a81d2f72152b5b064c21c2", "b5dce1160e38115c5ebbb25c2f289026") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `children` (`id` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT, `birthDate` TEXT NOT NULL, `birthTime` TEXT, `slug` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `events` (`localUuid` TEXT NOT NULL, `serverId` TEXT, `type` TEXT NOT NULL, `childId` TEXT NOT NULL, `startMillis` INTEGER NOT NULL, `endMillis` INTEGER NOT NULL, `feedingType` TEXT, `feedingMethod` TEXT, `amount` REAL, `wet` INTEGER, `solid` INTEGER, `color` TEXT, `noteText` TEXT, `milestone` TEXT, `syncState` TEXT NOT NULL, `failureReason` TEXT, `conflictUiPath` TEXT, `conflictServerId` TEXT, `createdAtMillis` INTEGER NOT NULL, `updatedAtMillis` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, PRIMARY KEY(`localUuid`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_serverId` ON `events` (`serverId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_events_childId_startMillis` ON `events` (`childId`, `startMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `timers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `kind` TEXT NOT NULL, `childId` TEXT NOT NULL, `startedAtMillis` INTEGER NOT NULL, `serverTimerId` TEXT, `createdAtMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `opType` TEXT NOT NULL, `entityType` TEXT NOT NULL, `localUuid` TEXT NOT NULL, `payload` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `createdAtMillis` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_localUuid` ON `outbox` (`localUuid`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '26c7064410a81d2f72152b5b064c21c2')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `children`")
        connection.execSQL("DROP TABLE IF EXISTS `events`")
        connection.execSQL("DROP TABLE IF EXISTS `timers`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChildren: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChildren.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildren.put("firstName", TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildren.put("lastName", TableInfo.Column("lastName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildren.put("birthDate", TableInfo.Column("birthDate", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildren.put("birthTime", TableInfo.Column("birthTime", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChildren.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChildren: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChildren: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoChildren: TableInfo = TableInfo("children", _columnsChildren, _foreignKeysChildren, _indicesChildren)
        val _existingChildren: TableInfo = TableInfo.read(connection, "children")
        if (!_infoChildren.equals(_existingChildren)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |children(app.dravato.data.db.ChildEntity).
              | Expected:
              |""".trimMargin() + _infoChildren + """
              |
              | Found:
              |""".trimMargin() + _existingChildren)
        }
        val _columnsEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEvents.put("localUuid", TableInfo.Column("localUuid", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("childId", TableInfo.Column("childId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("startMillis", TableInfo.Column("startMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("endMillis", TableInfo.Column("endMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("feedingType", TableInfo.Column("feedingType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("feedingMethod", TableInfo.Column("feedingMethod", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("amount", TableInfo.Column("amount", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("wet", TableInfo.Column("wet", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("solid", TableInfo.Column("solid", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("color", TableInfo.Column("color", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("noteText", TableInfo.Column("noteText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("milestone", TableInfo.Column("milestone", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("syncState", TableInfo.Column("syncState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("failureReason", TableInfo.Column("failureReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("conflictUiPath", TableInfo.Column("conflictUiPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("conflictServerId", TableInfo.Column("conflictServerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("updatedAtMillis", TableInfo.Column("updatedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEvents.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEvents.add(TableInfo.Index("index_events_serverId", false, listOf("serverId"), listOf("ASC")))
        _indicesEvents.add(TableInfo.Index("index_events_childId_startMillis", false, listOf("childId", "startMillis"), listOf("ASC", "ASC")))
        val _infoEvents: TableInfo = TableInfo("events", _columnsEvents, _foreignKeysEvents, _indicesEvents)
        val _existingEvents: TableInfo = TableInfo.read(connection, "events")
        if (!_infoEvents.equals(_existingEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |events(app.dravato.data.db.EventEntity).
              | Expected:
              |""".trimMargin() + _infoEvents + """
              |
              | Found:
              |""".trimMargin() + _existingEvents)
        }
        val _columnsTimers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTimers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimers.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimers.put("childId", TableInfo.Column("childId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimers.put("startedAtMillis", TableInfo.Column("startedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimers.put("serverTimerId", TableInfo.Column("serverTimerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTimers.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTimers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTimers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTimers: TableInfo = TableInfo("timers", _columnsTimers, _foreignKeysTimers, _indicesTimers)
        val _existingTimers: TableInfo = TableInfo.read(connection, "timers")
        if (!_infoTimers.equals(_existingTimers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |timers(app.dravato.data.db.TimerEntity).
              | Expected:
              |""".trimMargin() + _infoTimers + """
              |
              | Found:
              |""".trimMargin() + _existingTimers)
        }
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("opType", TableInfo.Column("opType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("entityType", TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("localUuid", TableInfo.Column("localUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAtMillis", TableInfo.Column("createdAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_localUuid", false, listOf("localUuid"), listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = TableInfo.read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(app.dravato.data.db.OutboxOpEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "children", "events", "timers", "outbox")
  }

  public override fun clearAllTables() {
    super.performClear(false, "children", "events", "timers", "outbox")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = buildMap {
    put(ChildDao::class, ChildDao_Impl.getRequiredConverters())
    put(EventDao::class, EventDao_Impl.requiredConverters)
    put(TimerDao::class, TimerDao_Impl.getRequiredConverters())
    put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun childDao(): ChildDao = _childDao.value

  public override fun eventDao(): EventDao = _eventDao.value

  public override fun timerDao(): TimerDao = _timerDao.value

  public override fun outboxDao(): OutboxDao = _outboxDao.value
}
