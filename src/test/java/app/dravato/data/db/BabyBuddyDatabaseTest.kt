/*
 * Builds a version 1 database file by hand with raw SQLite, opens it through Room with every
 * migration, and checks that rows survive with integer ids turned to text, then exercises the DAOs
 * on the migrated file. writeV1File must run before Room opens the file: Room reads version 1 from
 * it and runs the migrations from there. The schema written is the one the migration reads, so a
 * changed v1 schema here tests nothing real. The database is closed in finally so a failed
 * assertion does not leave it open.
 */
package app.dravato.data.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BabyBuddyDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A v1 file (integer ids) as the v1 -> v2 migration reads it. */
    private fun writeV1File() {
        // The same name Room opens below, so the migration acts on this file.
        val file = context.getDatabasePath(BabyBuddyDatabase.NAME)
        // The databases directory may not exist yet under Robolectric.
        file.parentFile!!.mkdirs()
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE children (id INTEGER NOT NULL PRIMARY KEY, firstName TEXT NOT NULL, lastName TEXT, birthDate TEXT NOT NULL, birthTime TEXT, slug TEXT NOT NULL)")
            v1.execSQL("CREATE TABLE events (localUuid TEXT NOT NULL PRIMARY KEY, serverId INTEGER, type TEXT NOT NULL, childId INTEGER NOT NULL, startMillis INTEGER NOT NULL, endMillis INTEGER NOT NULL, feedingType TEXT, feedingMethod TEXT, amount REAL, wet INTEGER, solid INTEGER, color TEXT, noteText TEXT, milestone TEXT, syncState TEXT NOT NULL, failureReason TEXT, conflictUiPath TEXT, conflictServerId INTEGER, createdAtMillis INTEGER NOT NULL, updatedAtMillis INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE timers (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, kind TEXT NOT NULL, childId INTEGER NOT NULL, startedAtMillis INTEGER NOT NULL, serverTimerId INTEGER, createdAtMillis INTEGER NOT NULL)")
            v1.execSQL("CREATE TABLE outbox (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, opType TEXT NOT NULL, entityType TEXT NOT NULL, localUuid TEXT NOT NULL, payload TEXT NOT NULL, attempts INTEGER NOT NULL, lastError TEXT, createdAtMillis INTEGER NOT NULL)")
            v1.execSQL("CREATE INDEX index_outbox_localUuid ON outbox (localUuid)")
            // Child 42 is referenced by the event and timer rows too, so the migration must turn
            // the same integer into the same text in all three tables.
            v1.execSQL("INSERT INTO children VALUES (?, ?, ?, ?, ?, ?)", arrayOf(42, "Ada", null, "2024-01-02", null, "ada"))
            v1.execSQL(
                "INSERT INTO events VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf("u1", 7, "CHANGE", 42, 1000, 1000, null, null, null, 1, 0, "yellow", "n", null, "SYNCED", null, null, null, 900, 950),
            )
            // Timer id 5 with server timer id 9; new timer ids continue after this one.
            v1.execSQL("INSERT INTO timers VALUES (?, ?, ?, ?, ?, ?)", arrayOf(5, "SLEEP", 42, 2000, 9, 1900))
            // Setting the version to 1 is what makes Room run the migrations on open; the use
            // block closes the file before Room opens it.
            v1.version = 1
        }
    }

    @Test
    fun v1FileMigratesAndRowsRoundTrip() = runBlocking {
        writeV1File()
        val db = Room.databaseBuilder(context, BabyBuddyDatabase::class.java, BabyBuddyDatabase.NAME)
            .addMigrations(*Migrations.ALL)
            .build()
        try {
            // Migrated rows: integer ids become text, events start undeleted, timer ids are kept.
            assertEquals(listOf(ChildEntity("42", "Ada", null, "2024-01-02", null, "ada")), db.childDao().observeAll().first())
            val event = EventEntity(
                "u1", "7", "CHANGE", "42", 1000, 1000, null, null, null, true, false, "yellow", "n", null,
                "SYNCED", null, null, null, 900, 950, deleted = false,
            )
            assertEquals(event, db.eventDao().byLocalUuid("u1"))
            assertEquals(listOf(TimerEntity(5, "SLEEP", "42", 2000, "9", 1900)), db.timerDao().snapshot())

            // A new uuid with null serverId, a set amount, null wet and deleted true checks that
            // nullable columns and the deleted flag round-trip through upsert.
            val edited = event.copy(localUuid = "u2", serverId = null, amount = 60.0, wet = null, deleted = true)
            db.eventDao().upsert(edited)
            assertEquals(edited, db.eventDao().byLocalUuid("u2"))

            val timerDao = db.timerDao()
            val timerId = timerDao.insert(TimerEntity(0, "FEEDING", "42", 3000, null, 3000))
            // 6 because the migrated timer kept id 5 and the id sequence continues from it.
            assertEquals(6L, timerId)
            // Server timer ids are text after the migration.
            timerDao.setServerTimerId(timerId, "s6")
            assertEquals(TimerEntity(6, "FEEDING", "42", 3000, "s6", 3000), timerDao.findRunning("42", "FEEDING"))
            // Moves every timer of child 42, the migrated one and the new one, to the new child
            // id.
            timerDao.reassignChild("42", "c-42")
            assertEquals(listOf("c-42", "c-42"), timerDao.observeAll().first().map { it.childId })
            // Deletes by id, leaving only the new timer.
            timerDao.delete(5)
            assertEquals(listOf(6L), timerDao.snapshot().map { it.id })

            val outbox = db.outboxDao()
            val opId = outbox.enqueue(OutboxOpEntity(opType = "CREATE", entityType = "CHANGE", localUuid = "u2", payload = "{}", createdAtMillis = 1))
            // recordAttempt raises attempts from 0 to 1 and stores the error text, as the snapshot
            // shows.
            outbox.recordAttempt(opId, "HTTP 500")
            assertEquals(listOf(OutboxOpEntity(opId, "CREATE", "CHANGE", "u2", "{}", 1, "HTTP 500", 1)), outbox.snapshot())
            // The same id replaces the stored op.
            outbox.enqueue(OutboxOpEntity(opId, "EDIT", "CHANGE", "u2", "{\"serverId\":\"1\"}", 0, null, 2))
            // Still one row, now carrying the new op type.
            assertEquals(listOf("EDIT"), outbox.snapshot().map { it.opType })
            // observeCount agrees with the snapshot.
            assertEquals(1, outbox.observeCount().first())
        } finally {
            db.close()
        }
    }
}
