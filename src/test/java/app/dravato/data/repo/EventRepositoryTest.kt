/*
 * Drives EventRepository over an in-memory Room database, a clock fixed at 5_000, a pull gateway
 * whose result the test swaps through pull, and an OutboxDrainer on LocalSyncPusher. Each write
 * updates the event row, enqueues or rewrites outbox ops, and asks for a drain through the
 * repository's last argument, which here only counts calls. One test covers how writes coalesce in
 * the outbox, the other how refresh merges pulled rows with local ones.
 */
package app.dravato.data.repo

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.dravato.data.backend.BackendError
import app.dravato.data.backend.BackendException
import app.dravato.data.backend.LocalSyncPusher
import app.dravato.data.backend.PullGateway
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity
import app.dravato.data.sync.OutboxDrainer
import app.dravato.data.sync.OutboxPayloads
import app.dravato.domain.Clock
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventRepositoryTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), BabyBuddyDatabase::class.java,
    ).build()
    private val json = Json
    private val clock = Clock { 5_000L }
    /**
     * Swapped per test; the gateway calls it on every pullRecentEvents, so it can also throw.
     */
    private var pull: () -> List<EventEntity> = { emptyList() }
    private val puller = object : PullGateway {
        override suspend fun listChildren(): List<ChildEntity> = emptyList()
        override suspend fun pullRecentEvents(limitPerType: Int): List<EventEntity> = pull()
    }
    /**
     * Counts drain requests made by the repository.
     */
    private var drainRequests = 0
    private val repo = EventRepository(
        puller, db, json, clock,
        OutboxDrainer(LocalSyncPusher(), json, db.eventDao(), db.outboxDao(), clock, { false }, {}),
        { drainRequests++ },
    )

    @After
    fun close() = db.close()

    /**
     * A NOTE row for child c1 where only uuid, server id, sync state, note text and updated time
     * vary.
     */
    private fun row(uuid: String, serverId: String?, state: String, note: String, updatedAt: Long = 100) = EventEntity(
        uuid, serverId, "NOTE", "c1", 1000, 1000, null, null, null, null, null, null, note, null,
        state, null, null, null, 100, updatedAt,
    )

    @Test
    fun writesEnqueueOutboxOpsAndCoalesce() = runBlocking {
        val outbox = db.outboxDao()
        val draft = EventDraft(EventType.CHANGE, "c1", 1000, 4000, wet = true)
        val created = repo.create(draft)
        // An instant type ends where it starts; the row waits as PENDING.
        assertEquals(1000L, created.endMillis)
        assertEquals(SyncState.PENDING, created.syncState)

        // Editing a never-synced event replaces its pending CREATE with one carrying the new body.
        repo.edit(created.localUuid, draft.copy(solid = true))
        // Still a single op: the edit replaced the pending CREATE instead of adding an EDIT.
        val op = outbox.snapshot().single()
        assertEquals("CREATE" to "CHANGE", op.opType to op.entityType)
        // The payload decodes to the edited draft, with solid now true.
        assertEquals(true, OutboxPayloads.decodeDraft(json, EventType.CHANGE, op.payload).solid)

        // Deleting it drops the row and its ops: nothing reached the server.
        repo.delete(created.localUuid)
        // Neither a CREATE nor a DELETE is left in the outbox.
        assertEquals(emptyList<Any>(), outbox.snapshot())
        assertNull(repo.event(created.localUuid))

        // A synced event: an edit enqueues EDIT (a timed type keeps its end), a delete enqueues DELETE.
        db.eventDao().upsert(row("u1", "s1", "SYNCED", "old").copy(type = "SLEEP"))
        repo.edit("u1", EventDraft(EventType.SLEEP, "c1", 1000, 4000))
        // SLEEP is a timed type, so its end stays 4000 rather than collapsing to the start.
        assertEquals(4000L, repo.event("u1")!!.endMillis)
        repo.delete("u1")
        val ops = outbox.snapshot()
        assertEquals(listOf("EDIT", "DELETE"), ops.map { it.opType })
        // Both payloads carry server id s1, which the drainer needs to address the record.
        assertEquals(listOf("s1", "s1"), ops.map { OutboxPayloads.decodeServerId(json, it.payload) })
        // Five writes, create, edit, delete, edit and delete, each asking for one drain.
        assertEquals(5, drainRequests)
    }

    @Test
    fun refreshMergesWithoutClobberingUnsyncedRows() = runBlocking {
        val events = db.eventDao()
        // local-1 has unsynced changes against server id s1.
        events.upsert(row("local-1", "s1", "PENDING", "mine"))
        events.upsert(row("local-2", "s2", "SYNCED", "old"))
        pull = {
            listOf(
                row("pulled-1", "s1", "SYNCED", "theirs", updatedAt = 900),
                row("pulled-2", "s2", "SYNCED", "new", updatedAt = 900),
                row("pulled-3", "s3", "SYNCED", "fresh", updatedAt = 900),
            )
        }
        assertEquals(EventRepository.RefreshResult.Success, repo.refresh())
        // The PENDING row keeps its own text although the pull has a newer copy of s1.
        assertEquals("mine" to "PENDING", events.byLocalUuid("local-1")!!.let { it.noteText to it.syncState })
        // A synced row takes the server's fields but keeps its own uuid: one row per serverId.
        assertEquals("new", events.byLocalUuid("local-2")!!.noteText)
        // No row is added under the pulled uuid, since s2 already had one.
        assertNull(events.byLocalUuid("pulled-2"))
        // s3 had no local row, so it is inserted; found by type and server id.
        assertEquals("fresh", events.byServerId("NOTE", "s3")!!.noteText)

        // A BackendException carrying AuthExpired becomes Failure(AUTH_EXPIRED) instead of
        // escaping refresh.
        pull = { throw BackendException(BackendError.AuthExpired) }
        assertEquals(
            EventRepository.RefreshResult.Failure(EventRepository.RefreshResult.Reason.AUTH_EXPIRED),
            repo.refresh(),
        )
    }
}
