/*
 * Drives the BABYBUDDY puller, pusher and timer mirror against a local stub server that has two
 * children, through the same Retrofit API the app builds. Drafts are pushed to get server ids,
 * then pulled back and compared field by field, so a push or pull mapping that drops or alters a
 * field fails here. Each test shares one server and one api, and the server is stopped after each
 * test. Auth failures are checked for both directions: the pusher returns them as a result, and
 * the puller throws them.
 */
package app.dravato.data.backend

import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity
import app.dravato.domain.Iso8601
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.server.appJson
import app.dravato.server.babyBuddyApi
import app.dravato.server.startBabyBuddy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pull, push and timer mirroring for the BABYBUDDY backend against its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BabyBuddyBackendServerTest {
    /**
     * The stub's children take ids 1 and 2 in the order given, as the listChildren assertion
     * shows.
     */
    private val server = startBabyBuddy("Ada", "Ben Lee")
    private val api = babyBuddyApi(server.url)
    /**
     * Puller and pusher take a lambda returning the api, so each call can fetch the current
     * instance.
     */
    private val puller = BabyBuddyPuller { api }
    private val pusher = BabyBuddySyncPusher({ api }, appJson)

    @After fun stop() = server.stop()

    /**
     * Fixed base instant for every draft, so expected times don't depend on the wall clock.
     */
    private val t0 = Iso8601.parse("2026-01-03T08:00:00Z")
    /**
     * Minutes after t0 in epoch millis: at(60) is 09:00Z and at(90) is 09:30Z.
     */
    private fun at(min: Int) = t0 + min * 60_000L

    /** One draft of every type for child 1, none overlapping another. */
    private val drafts = listOf(
        EventDraft(EventType.FEEDING, "1", at(60), at(80), feedingType = "formula", feedingMethod = "bottle", amount = 60.0, noteText = "f"),
        EventDraft(EventType.CHANGE, "1", at(90), at(90), wet = true, solid = false, color = "yellow", noteText = "c"),
        EventDraft(EventType.SLEEP, "1", at(120), at(180), noteText = "nap"),
        EventDraft(EventType.NOTE, "1", at(200), at(200), noteText = "smiled"),
        EventDraft(EventType.PUMPING, "1", at(240), at(255), amount = 40.0, noteText = "p"),
        EventDraft(EventType.TUMMY_TIME, "1", at(300), at(310), milestone = "rolled over", noteText = "t"),
    )

    /**
     * Flattens the compared fields in the same order as EventEntity.fields(), using the enum name
     * because the entity stores type as a string.
     */
    private fun EventDraft.fields() =
        listOf(type.name, childId, startMillis, endMillis, feedingType, feedingMethod, amount, wet, solid, color, noteText, milestone)

    private fun EventEntity.fields() =
        listOf(type, childId, startMillis, endMillis, feedingType, feedingMethod, amount, wet, solid, color, noteText, milestone)

    /**
     * Fails with a ClassCastException if the push does not return Ok.
     */
    private suspend fun create(draft: EventDraft) = (pusher.pushCreate(draft.type, draft) as PushResult.Ok).serverId

    @Test fun childrenAndTheNewestEntryOfEveryTypeArePulled() = runBlocking {
        // An older feeding (08:00 to 08:20), so a pull limited to one per type must return the
        // 09:00 feeding, not this one.
        create(drafts[0].copy(startMillis = at(0), endMillis = at(20), noteText = "older"))
        val ids = drafts.map { create(it) }

        assertEquals(
            listOf(ChildEntity("1", "Ada", null, "2026-01-02", null, "ada"), ChildEntity("2", "Ben", "Lee", "2026-01-02", null, "ben-lee")),
            puller.listChildren(),
        )
        // associateBy keeps one entity per type, so the next check proves only that every type is
        // present.
        val pulled = puller.pullRecentEvents(limitPerType = 1).associateBy { EventType.valueOf(it.type) }
        assertEquals(EventType.entries.toSet(), pulled.keys)
        drafts.zip(ids).forEach { (draft, id) ->
            val entity = pulled.getValue(draft.type)
            assertEquals(draft.fields(), entity.fields())
            // A pulled entity is already synced and gets a local uuid built from its type name and
            // server id, for example server:NOTE:4.
            assertEquals(listOf(id, "server:${draft.type.name}:$id", "SYNCED"), listOf(entity.serverId, entity.localUuid, entity.syncState))
        }
    }

    @Test fun everyTypeIsCreatedEditedAndDeleted() = runBlocking {
        drafts.forEach { draft ->
            val id = create(draft)
            // Only timed types get a new end a minute later; for the others end stays equal to
            // start.
            val edited = draft.copy(noteText = "edited", endMillis = draft.endMillis + if (draft.type.isTimed) 60_000 else 0)
            assertEquals(PushResult.Ok(id), pusher.pushEdit(draft.type, id, edited))
            val onServer = puller.pullRecentEvents(10).single { it.type == draft.type.name }
            assertEquals(listOf(id) + edited.fields(), listOf(onServer.serverId) + onServer.fields())

            assertEquals(PushResult.Deleted, pusher.pushDelete(draft.type, id))
            // Deleting an id that is already gone is still reported as Deleted.
            assertEquals(PushResult.Deleted, pusher.pushDelete(draft.type, id))
            assertTrue(puller.pullRecentEvents(10).none { it.type == draft.type.name })
        }
    }

    @Test fun overlapIsAValidationErrorNamingTheOtherEntryAndARevokedKeyIsAuthExpired() = runBlocking {
        val first = create(drafts[5])
        // Starts at 08:05 + 5 h, inside the first entry's 300 to 310 minute span, for the same
        // child 1.
        val clash = pusher.pushCreate(EventType.TUMMY_TIME, drafts[5].copy(startMillis = at(305), endMillis = at(320)))
        val error = (clash as PushResult.Err).error as BackendError.Validation
        // The error carries the clashing entry's UI path segment and its server id.
        assertEquals(listOf("tummy-time", first), listOf(error.conflictUiPath, error.conflictServerId))
        assertTrue(error.displayReason!!.isNotBlank())
        // The same period for the other child is no clash.
        assertTrue(pusher.pushCreate(EventType.TUMMY_TIME, drafts[5].copy(childId = "2")) is PushResult.Ok)

        // A key the stub user does not have.
        val revoked = babyBuddyApi(server.url, apiKey = "revoked")
        // The pusher reports a rejected key as an Err result rather than throwing.
        assertEquals(PushResult.Err(BackendError.AuthExpired), BabyBuddySyncPusher({ revoked }, appJson).pushCreate(EventType.NOTE, drafts[3]))
        // The puller instead throws BackendException carrying the same AuthExpired error.
        val pullError = runCatching { BabyBuddyPuller { revoked }.listChildren() }.exceptionOrNull() as BackendException
        assertEquals(BackendError.AuthExpired, pullError.error)
    }

    @Test fun aMirroredTimerIsListedForItsChildAndDeletedOnStop() = runBlocking {
        val mirror = BabyBuddyTimerMirror { api }
        val start = Iso8601.format(at(0))
        val id = mirror.create("1", EventType.SLEEP, start)

        // The listed timer carries its server id, the type's serverTimerName, the child id and the
        // start string exactly as sent.
        assertEquals(listOf(ServerTimer(id, EventType.SLEEP.serverTimerName, "1", start)), mirror.listForChild("1"))
        assertEquals(emptyList<ServerTimer>(), mirror.listForChild("2"))
        mirror.delete(id)
        assertEquals(emptyList<ServerTimer>(), mirror.listForChild("1"))
        // Deleting a timer that no longer exists throws nothing.
        assertNull(runCatching { mirror.delete(id) }.exceptionOrNull())
    }
}
