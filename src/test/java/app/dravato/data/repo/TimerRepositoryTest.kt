/*
 * Runs TimerRepository over an in-memory database, a settable clock and RecordingMirror, which
 * records the server-side timer calls. The repository gets the mirror through a lambda and an
 * EventRepository that writes the finished entry. Tests move now between calls to check which
 * start time is kept and when a saved entry ends, and flip down to check that a failing server
 * create still leaves a local timer.
 */
package app.dravato.data.repo

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.dravato.data.backend.LocalPuller
import app.dravato.data.backend.LocalSyncPusher
import app.dravato.data.backend.ServerTimer
import app.dravato.data.backend.TimerMirror
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.sync.OutboxDrainer
import app.dravato.domain.Clock
import app.dravato.domain.ServerClock
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import java.io.IOException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TimerRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), BabyBuddyDatabase::class.java,
    ).build()
    /**
     * Mutable so tests can move time forward between calls.
     */
    private var now = 10_000L
    private val clock = Clock { now }

    /** Records the server timers the repository creates and deletes; [down] makes creates fail. */
    private class RecordingMirror : TimerMirror {
        val created = mutableListOf<EventType>()
        val deleted = mutableListOf<String>()
        var down = false
        override suspend fun listForChild(childId: String): List<ServerTimer> = emptyList()
        override suspend fun create(childId: String, kind: EventType, startIso: String): String {
            // Throws before recording, so a failed create leaves created unchanged.
            if (down) throw IOException("down")
            created += kind
            // Ids count up per successful create: srv-1, srv-2 and so on.
            return "srv-${created.size}"
        }
        override suspend fun delete(serverTimerId: String) {
            deleted += serverTimerId
        }
    }

    private val mirror = RecordingMirror()
    private val events = EventRepository(
        LocalPuller(), db, Json, clock,
        OutboxDrainer(LocalSyncPusher(), Json, db.eventDao(), db.outboxDao(), clock, { false }, {}), {},
    )
    /**
     * The mirror is handed over as a provider lambda; ServerClock is built on the same settable
     * clock.
     */
    private val repo = TimerRepository({ mirror }, db, events, clock, ServerClock(clock))

    @After
    fun close() = db.close()

    @Test
    fun startFindAndDiscard() = runBlocking {
        val sleep = repo.start(EventType.SLEEP, "c1")
        assertEquals("srv-1" to 10_000L, sleep.serverTimerId to sleep.startedAtMillis)
        // A second start of the same (kind, child) returns the running timer, with no server call.
        now = 20_000L
        // The same timer comes back, its start still 10_000 though now is 20_000.
        assertEquals(sleep, repo.start(EventType.SLEEP, "c1"))
        assertEquals(sleep, repo.findRunning(EventType.SLEEP, "c1"))
        assertNull(repo.findRunning(EventType.SLEEP, "c2"))
        // start rejects CHANGE; runBlocking is nested because assertThrows takes a plain,
        // non-suspending lambda.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.start(EventType.CHANGE, "c1") } }

        // A failing mirror leaves a local-only timer.
        mirror.down = true
        val feeding = repo.start(EventType.FEEDING, "c1")
        assertNull(feeding.serverTimerId)
        // Only the sleep create was recorded; the failed feeding create left nothing.
        assertEquals(listOf(EventType.SLEEP), mirror.created)

        repo.discard(sleep)
        repo.discard(feeding)
        // Only the timer with a server id causes a server delete; the local-only feeding timer
        // makes no call.
        assertEquals(listOf("srv-1"), mirror.deleted)
        assertEquals(emptyList<Any>(), repo.snapshotRunning())
    }

    @Test
    fun stopAndSaveWritesEntryAndRemovesTimer() = runBlocking {
        val timer = repo.start(EventType.TUMMY_TIME, "c1")
        now = 70_000L
        // The draft's start and end of 0 are not used: the start is the timer's 10_000 minus
        // 5_000, the end is now, 70_000.
        val event = repo.stopAndSave(timer, EventDraft(EventType.TUMMY_TIME, "c1", 0, 0, startAdjustMillis = 5_000))
        // The start is moved back by the adjustment; the entry ends now.
        assertEquals(5_000L to 70_000L, event.startMillis to event.endMillis)
        assertEquals(emptyList<Any>(), repo.snapshotRunning())
        // Saving also deletes the server timer srv-1.
        assertEquals(listOf("srv-1"), mirror.deleted)
    }
}
