/*
 * Exercises the outbox sync path end to end on the application's own container under Robolectric.
 * Entries are created through the event repository, and their sync state is checked after one of
 * three drains: inline on the LOCAL backend, through the WorkManager-queued worker against a
 * BabyBuddyStub server, or through a direct drainer call. Before each test a test WorkManager with
 * a synchronous executor is installed, so a queued worker runs once the test marks its constraints
 * met. The container mirrors session changes on its own scope, so tests wait on a private
 * container field by reflection before relying on a new backend or key. The stub started by
 * signInToStub is kept so tearDown can stop it.
 */
package app.dravato.data.sync

import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.dravato.App
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.prefs.PanelDraft
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.babybuddy.BabyBuddyStub
import stubs.babybuddy.StubChild
import stubs.babybuddy.StubUser
import java.time.LocalDate

/** The outbox drain and sign-out through the real App's container. */
@RunWith(RobolectricTestRunner::class)
class OutboxSyncTest {
    private lateinit var app: App
    /**
     * A getter rather than a stored value, so it reads whatever container the App holds at each
     * call.
     */
    private val c: AppContainer get() = app.container
    /**
     * Null until a test signs in to a stub. Tests on the LOCAL backend leave it null, so tearDown
     * has nothing to stop.
     */
    private var stub: BabyBuddyStub? = null
    /**
     * One hour in milliseconds, used to lay out the sleep intervals below.
     */
    private val hour = 3_600_000L

    @Before
    fun setUp() {
        // Robolectric builds the manifest's application, and the cast fails unless that is App.
        app = RuntimeEnvironment.getApplication() as App
        // Replaces this app's WorkManager with the test one. The SynchronousExecutor makes a
        // started worker run synchronously, so runDrainWorker only has to poll its state.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
    }

    @After
    fun tearDown() {
        stub?.stop()
    }

    @Test
    fun localEntryIsPushedInline() = runBlocking {
        c.sessionStore.saveDeviceSession()
        // A device session selects the LOCAL backend. The test waits until the container's
        // backendMirror field equals Backend.LOCAL, so the create below sees that backend.
        awaitMirror("backendMirror", Backend.LOCAL)
        val child = c.childRepository.createLocal("Ada", "2025-01-02")
        val now = System.currentTimeMillis()
        // On LOCAL, create is expected to push the entry before it returns. That is why the row is
        // read as SYNCED with a server id right away, with no worker run.
        val created = c.eventRepository.create(EventDraft(EventType.CHANGE, child.id, now, now, wet = true, solid = false))

        val row = c.eventRepository.event(created.localUuid)!!
        assertEquals(SyncState.SYNCED, row.syncState)
        assertNotNull(row.serverId)
    }

    @Test
    fun serverEntryIsPushedBySyncWorkerAndARefusalFails() = runBlocking {
        // The stub user holds the key KEY, so this sign-in is accepted and also refreshes children
        // from the server.
        signInToStub("KEY")
        val start = System.currentTimeMillis() - 3 * hour
        // Child id "1" is taken as the stub's single child. The sleep runs from three hours ago to
        // two hours ago.
        val first = c.eventRepository.create(EventDraft(EventType.SLEEP, "1", start, start + hour))
        // On the server backend, create only queues the entry, and it stays PENDING until the
        // worker drains it.
        assertEquals(SyncState.PENDING, c.eventRepository.event(first.localUuid)!!.syncState)
        runDrainWorker()
        val synced = awaitState(first.localUuid, SyncState.SYNCED)
        // The test expects the stub to give the first stored sleep the id 1.
        assertEquals("1", synced.serverId)

        // An overlapping sleep: the server refuses it with a link to the first one.
        val failedIds = async(start = CoroutineStart.UNDISPATCHED) { c.entryFailedEvents.first() }
        // Runs from half an hour into the first sleep to an hour after it ends, so the two overlap
        // by half an hour.
        val second = c.eventRepository.create(EventDraft(EventType.SLEEP, "1", start + hour / 2, start + 2 * hour))
        runDrainWorker()
        val failed = awaitState(second.localUuid, SyncState.FAILED)
        assertNull(failed.serverId)
        assertTrue(failed.failureReason!!.contains("intersects the specified time period"))
        // conflictServerId carries the id of the first sleep, the one the server says it clashes
        // with.
        assertEquals("1", failed.conflictServerId)
        // The failure event is expected to carry the refused entry's local uuid. The timeout keeps
        // a missing event from hanging the test.
        assertEquals(second.localUuid, withTimeout(5_000) { failedIds.await() })
    }

    @Test
    fun expiredSessionPausesTheDrain() = runBlocking {
        // Any key other than KEY does not match the stub user. signInToStub also skips the child
        // refresh for it.
        signInToStub("NOT-THE-KEY")
        val now = System.currentTimeMillis()
        val entry = c.eventRepository.create(EventDraft(EventType.NOTE, "1", now, now, noteText = "hi"))

        // The drain is called directly, not through WorkManager. With the refused key it is
        // expected to return PausedAuth and flag the session as expired. The entry stays PENDING
        // and counted as unsent, not FAILED.
        assertEquals(OutboxDrainer.Outcome.PausedAuth, c.drainer.drain())
        assertTrue(c.sessionStore.sessionFlow.first().sessionExpired)
        assertEquals(SyncState.PENDING, c.eventRepository.event(entry.localUuid)!!.syncState)
        assertEquals(1, c.eventRepository.observeUnsentCount().first())
    }

    @Test
    fun signOutClearsLocalData() = runBlocking {
        c.sessionStore.saveDeviceSession()
        awaitMirror("backendMirror", Backend.LOCAL)
        val child = c.childRepository.createLocal("Ada", "2025-01-02")
        c.sessionStore.setActiveChild(child.id)
        val now = System.currentTimeMillis()
        c.eventRepository.create(EventDraft(EventType.NOTE, child.id, now, now, noteText = "hi"))
        // A running timer and a saved quick-action panel give signOut state to clear beyond the
        // session, children and events.
        c.timerRepository.start(EventType.SLEEP, child.id)
        c.quickActionStore.savePanel(child.id, EventType.NOTE.name, PanelDraft())

        // Each kind of state set up above is checked as cleared below: login, active child,
        // children, events, running timers and the saved panel.
        c.signOut()

        val session = c.sessionStore.sessionFlow.first()
        assertFalse(session.isLoggedIn)
        assertNull(session.activeChildId)
        assertTrue(c.childRepository.children.first().isEmpty())
        assertEquals(0, c.eventRepository.observeEventCount().first())
        assertTrue(c.timerRepository.snapshotRunning().isEmpty())
        assertNull(c.quickActionStore.panel(child.id, EventType.NOTE.name))
    }

    /** A stand-in server with one child; the session signs in to it with [apiKey]. */
    private suspend fun signInToStub(apiKey: String) {
        // The stub holds one user, whose key is KEY, and one child. start() returns the running
        // server, and the session then points at its url.
        val server = BabyBuddyStub(StubUser("alice", "secret", "KEY"), listOf(StubChild("Ada", LocalDate.of(2025, 1, 2)))).start()
        // Kept so tearDown can stop it.
        stub = server
        c.sessionStore.saveLogin(server.url, apiKey, "alice")
        // The container mirrors the stored key on its own scope, so wait until apiKeyMirror holds
        // it before using the server.
        awaitMirror("apiKeyMirror", apiKey)
        // Only the accepted key refreshes children, which gives tests a local copy of the stub's
        // child.
        if (apiKey == "KEY") c.childRepository.refresh()
    }

    /**
     * Lets WorkManager run the queued outbox drain, as it does once the network is up, and waits
     * for the worker to end (a drain asked for while it still runs is kept as that one).
     */
    private suspend fun runDrainWorker() = withTimeout(10_000) {
        val workManager = WorkManager.getInstance(app)
        // Exactly one unfinished outbox-drain work is expected. single throws if there is none or
        // more than one.
        val work = workManager.getWorkInfosForUniqueWork("outbox-drain").get().single { !it.state.isFinished }
        // The queued work waits on its constraints, and marking them all met is what lets the test
        // WorkManager run it.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // Polls every 20 ms until the work reaches a finished state, within the ten-second
        // timeout.
        while (workManager.getWorkInfoById(work.id).get()?.state?.isFinished != true) delay(20)
    }

    private suspend fun awaitState(localUuid: String, state: SyncState) = withTimeout(10_000) {
        // Polls the row every 20 ms until it reaches state, within ten seconds. The !! throws if
        // the row is gone.
        while (c.eventRepository.event(localUuid)!!.syncState != state) delay(20)
        // Read once more so the caller gets the row in its final form.
        c.eventRepository.event(localUuid)!!
    }

    /** Waits until the container has mirrored the stored session (done on its own scope). */
    private suspend fun awaitMirror(field: String, value: Any) = withTimeout(5_000) {
        // Reads a private AppContainer field by reflection, so renaming that field breaks these
        // tests.
        val f = AppContainer::class.java.getDeclaredField(field).apply { isAccessible = true }
        // Compares with equals against value, polling every 10 ms for up to five seconds.
        while (f.get(c) != value) delay(10)
    }
}
