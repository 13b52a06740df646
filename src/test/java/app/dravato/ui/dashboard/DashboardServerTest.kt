/*
 * Runs DashboardScreen against a BabyBuddyStub server that holds one user, whose key is in key,
 * and one child. It covers paths that need a remote: a sync failure carrying the server's reason,
 * then retry, edit and delete; pull to refresh; long-press to open the web app; and a refused key
 * pausing the drain. Entries from another device are made by posting JSON straight to the stub's
 * REST endpoints with OkHttp. signIn polls the child refresh until it gives the expected result,
 * because the container picks up a new login on its own.
 */
package app.dravato.ui.dashboard

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import app.dravato.data.repo.ChildRepository
import app.dravato.domain.model.Child
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.ui.TestTags
import java.time.LocalDate
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.babybuddy.BabyBuddyStub
import stubs.babybuddy.StubChild
import stubs.babybuddy.StubUser

/** The dashboard's sync jobs against the BABYBUDDY stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class DashboardServerTest : DashboardTestBase() {
    private val key = "k3y-alice"
    /**
     * Started when the test instance is built. JUnit makes a new instance per test, so each test
     * gets its own server, which stopStub stops.
     */
    private val stub = BabyBuddyStub(StubUser("alice", "secret", key), listOf(StubChild("Ada", LocalDate.of(2025, 1, 2)))).start()
    private val hour = 3_600_000L

    @After
    fun stopStub() = stub.stop()

    /** Signs in with [apiKey]; returns once the container talks to the stand-in with it. */
    private fun signIn(apiKey: String = key, expect: (ChildRepository.RefreshResult) -> Boolean = { it == ChildRepository.RefreshResult.Success }): Child = runBlocking {
        c.sessionStore.saveLogin(stub.url, apiKey, "alice")
        var tries = 0
        // Retries refresh every 50 ms, up to 100 times, until expect accepts the result. If it
        // never does, the method goes on after about five seconds without failing.
        while (!expect(c.childRepository.refresh()) && tries++ < 100) Thread.sleep(50)
        // single throws unless the refresh left exactly one local child.
        c.childRepository.children.first().single()
    }

    /**
     * Drops sub-second precision and formats in UTC; for example, 1500 ms gives
     * 1970-01-01T00:00:01Z.
     */
    private fun iso(millis: Long) = Instant.ofEpochMilli(millis).truncatedTo(ChronoUnit.SECONDS).atOffset(ZoneOffset.UTC).toString()

    /** Creates an entry on the server as another device would; returns its id. */
    private fun postOnServer(type: String, body: String): Long {
        // Token auth with the accepted key, posted to /api/<type>/.
        val request = Request.Builder().url("${stub.url}/api/$type/").header("Authorization", "Token $key")
            .post(body.toRequestBody("application/json".toMediaType())).build()
        return OkHttpClient().newCall(request).execute().use {
            // Reads the id field from the JSON reply, and use closes the response.
            Json.parseToJsonElement(it.body!!.string()).jsonObject.getValue("id").jsonPrimitive.long
        }
    }

    /**
     * Maps a server id back to the local uuid of its synced copy. single throws unless exactly one
     * row has that id.
     */
    private fun serverUuid(childId: String, serverId: Long) = events(childId).single { it.serverId == "$serverId" }.localUuid

    @Test
    fun overlappingEntryFailsWithTheServersReasonAndCanBeRetriedEditedOrDeleted() {
        val now = System.currentTimeMillis()
        // A server sleep from three hours ago to one hour ago, posted before sign-in so the first
        // pull brings it. Child 1 is taken as the stub's only child.
        postOnServer("sleep", """{"child":1,"start":"${iso(now - 3 * hour)}","end":"${iso(now - hour)}"}""")
        val ada = signIn()
        show()
        waitFor { events(ada.id).size == 1 }
        // Runs from two hours ago to half an hour ago, which overlaps the server sleep.
        val local = runBlocking { c.eventRepository.create(EventDraft(EventType.SLEEP, ada.id, now - 2 * hour, now - hour / 2)) }
        waitTag(TestTags.BADGE_PENDING)
        // Drains directly, without WorkManager, so the overlap is refused now.
        runBlocking { c.drainer.drain() }
        // The failure opens its dialog with the server's reason and the clashing entry.
        waitTag(TestTags.FAILURE_DIALOG)
        waitText("overlaps")
        waitText("Show entry")
        waitTag(TestTags.BADGE_FAILED)
        click("edit/failure_dialog/edit")
        waitTag(TestTags.EDIT_SHEET)
        tag(TestTags.EDIT_RETRY).assertExists()
        clickText("Close")
        waitTag(TestTags.EDIT_SHEET, present = false)

        click(TestTags.timelineRow(local.localUuid))
        click("edit/failure_dialog/retry")
        waitFor { runBlocking { c.eventRepository.event(local.localUuid) }?.syncState == SyncState.PENDING }
        // Retry marks the row before it queues its op, so the drain is repeated until the op fails again.
        waitFor { runBlocking { c.drainer.drain(); c.eventRepository.event(local.localUuid) }?.syncState == SyncState.FAILED }
        waitTag(TestTags.FAILURE_DIALOG)
        click("edit/failure_dialog/delete")
        // Deleting locally removes only the failed copy, and the synced server sleep remains.
        clickText("Delete locally")
        waitFor { events(ada.id).size == 1 }
        assertEquals(SyncState.SYNCED, events(ada.id).single().syncState)
    }

    @Test
    fun pullRefreshLongPressAndAnExpiredSession() {
        val now = System.currentTimeMillis()
        val first = postOnServer("changes", """{"child":1,"wet":true,"solid":false,"time":"${iso(now - hour)}"}""")
        val ada = signIn()
        show()
        waitText("Wet")
        // Posted after the first pull, so only a refresh can bring it.
        val second = postOnServer("changes", """{"child":1,"wet":false,"solid":true,"time":"${iso(now - 2 * hour)}"}""")
        // A swipe down on the dashboard root triggers pull to refresh.
        rule.onAllNodesWithTag(TestTags.DASHBOARD)[0].performTouchInput { swipeDown() }
        waitText("Solid")
        assertEquals(setOf("$first", "$second"), events(ada.id).map { it.serverId }.toSet())

        // Entries on a server bring the one-time long-press hint; it goes after its snackbar time.
        waitText("Long-press an entry")
        // Advancing the Compose clock ten seconds runs out the snackbar's time.
        rule.mainClock.advanceTimeBy(10_000)
        waitText("Long-press an entry", present = false)
        // A synced entry opens on the server's web app.
        rule.onNodeWithTag(TestTags.timelineRow(serverUuid(ada.id, first))).performTouchInput { longClick() }
        rule.waitForIdle()
        // The long-press is expected to start an activity whose data is the stub's web path for
        // that change.
        assertEquals("${stub.url}/changes/$first/", shadowOf(rule.activity).nextStartedActivity.dataString)
        // One not yet on the server gets the hint instead.
        val unsent = runBlocking { c.eventRepository.create(EventDraft(EventType.NOTE, ada.id, now, now, noteText = "Burp")) }
        waitText("Burp")
        rule.onNodeWithTag(TestTags.timelineRow(unsent.localUuid)).performTouchInput { longClick() }
        waitText("Open the web app")

        // The server refuses the key: the drain pauses and the banner asks to sign in again.
        signIn("revoked") { it == ChildRepository.RefreshResult.Failure(ChildRepository.RefreshResult.Reason.AUTH_EXPIRED) }
        runBlocking { c.drainer.drain() }
        waitTag("dashboard/session_expired")
        // The banner counts the one note created above as unsent.
        waitText("your 1 unsent entry")
        clickText("Sign in")
        waitFor { signInTapped }
    }
}
