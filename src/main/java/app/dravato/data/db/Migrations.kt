/*
 * Upgrades the Room database from version 1 to 2 by rebuilding the children, events and timers
 * tables so that their id and reference columns hold TEXT. Each table goes through the same steps:
 * create a *_new copy with the new column types, copy every row with CAST on the changed columns,
 * drop the old table, then rename the copy into place. SQLite cannot change a column's type in
 * place, so each table is rebuilt.
 */
package app.dravato.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migrations {
    /** v1 -> v2: children, events and timers id columns become TEXT. */
    val V1_2 = object : Migration(1, 2) {
        // The order within each table matters: the old table must still exist while its rows are
        // copied, and the rename must follow the drop or the names would clash.
        override fun migrate(db: SupportSQLiteDatabase) {
            // children
            db.execSQL("CREATE TABLE children_new (\n    id TEXT NOT NULL PRIMARY KEY,\n    firstName TEXT NOT NULL,\n    lastName TEXT,\n    birthDate TEXT NOT NULL,\n    birthTime TEXT,\n    slug TEXT NOT NULL\n)")
            // CAST turns an integer id such as 7 into the text '7'; the other columns are copied
            // as they are.
            db.execSQL("INSERT INTO children_new (id, firstName, lastName, birthDate, birthTime, slug) SELECT CAST(id AS TEXT), firstName, lastName, birthDate, birthTime, slug FROM children")
            db.execSQL("DROP TABLE children")
            db.execSQL("ALTER TABLE children_new RENAME TO children")
            // events
            db.execSQL("CREATE TABLE events_new (\n    localUuid TEXT NOT NULL PRIMARY KEY,\n    serverId TEXT,\n    type TEXT NOT NULL,\n    childId TEXT NOT NULL,\n    startMillis INTEGER NOT NULL,\n    endMillis INTEGER NOT NULL,\n    feedingType TEXT,\n    feedingMethod TEXT,\n    amount REAL,\n    wet INTEGER,\n    solid INTEGER,\n    color TEXT,\n    noteText TEXT,\n    milestone TEXT,\n    syncState TEXT NOT NULL,\n    failureReason TEXT,\n    conflictUiPath TEXT,\n    conflictServerId TEXT,\n    createdAtMillis INTEGER NOT NULL,\n    updatedAtMillis INTEGER NOT NULL,\n    deleted INTEGER NOT NULL DEFAULT 0\n)")
            // Every copied row gets deleted = 0, so no event comes out of the migration
            // soft-deleted.
            db.execSQL("INSERT INTO events_new (localUuid, serverId, type, childId, startMillis, endMillis, feedingType, feedingMethod, amount, wet, solid, color, noteText, milestone, syncState, failureReason, conflictUiPath, conflictServerId, createdAtMillis, updatedAtMillis, deleted) SELECT localUuid, CAST(serverId AS TEXT), type, CAST(childId AS TEXT), startMillis, endMillis, feedingType, feedingMethod, amount, wet, solid, color, noteText, milestone, syncState, failureReason, conflictUiPath, CAST(conflictServerId AS TEXT), createdAtMillis, updatedAtMillis, 0 FROM events")
            db.execSQL("DROP TABLE events")
            db.execSQL("ALTER TABLE events_new RENAME TO events")
            // Dropping events also dropped its indexes, so they are recreated under the names Room
            // gives the serverId and (childId, startMillis) indices declared on EventEntity.
            db.execSQL("CREATE INDEX IF NOT EXISTS index_events_serverId ON events(serverId)")
            db.execSQL("CREATE INDEX IF NOT EXISTS index_events_childId_startMillis ON events(childId, startMillis)")
            // timers
            db.execSQL("CREATE TABLE timers_new (\n    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n    kind TEXT NOT NULL,\n    childId TEXT NOT NULL,\n    startedAtMillis INTEGER NOT NULL,\n    serverTimerId TEXT,\n    createdAtMillis INTEGER NOT NULL\n)")
            // Copying id keeps each existing timer's id unchanged.
            db.execSQL("INSERT INTO timers_new (id, kind, childId, startedAtMillis, serverTimerId, createdAtMillis) SELECT id, kind, CAST(childId AS TEXT), startedAtMillis, CAST(serverTimerId AS TEXT), createdAtMillis FROM timers")
            db.execSQL("DROP TABLE timers")
            db.execSQL("ALTER TABLE timers_new RENAME TO timers")
        }
    }
    /**
     * Lists the migrations in upgrade order; V1_2 is its only entry.
     */
    val ALL: Array<Migration> = arrayOf(V1_2)
}
