package app.dravato.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction
import app.dravato.crypto.KeystoreVault
import app.dravato.data.api.BabyBuddyApi
import app.dravato.data.api.BaseUrlInterceptor
import app.dravato.data.auth.AuthInterceptor
import app.dravato.data.auth.LoginFlow
import app.dravato.data.auth.ServerClockInterceptor
import app.dravato.data.backend.BabyBuddyPuller
import app.dravato.data.backend.BabyBuddySyncPusher
import app.dravato.data.backend.BabyBuddyTimerMirror
import app.dravato.data.backend.Backend
import app.dravato.data.backend.CloudBackend
import app.dravato.data.backend.LocalPuller
import app.dravato.data.backend.LocalSyncPusher
import app.dravato.data.backend.PullGateway
import app.dravato.data.backend.SyncPusher
import app.dravato.data.backend.TimerMirror
import app.dravato.data.cloud.CloudAuth
import app.dravato.data.cloud.PocketBaseClient
import app.dravato.data.crypto.PassphraseVault
import app.dravato.data.crypto.RecordCipher
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.db.ChildEntity
import app.dravato.data.db.Migrations
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.prefs.SessionStore
import app.dravato.data.repo.ChildRepository
import app.dravato.data.repo.EventRepository
import app.dravato.data.repo.QuickActionActions
import app.dravato.data.repo.TimerRepository
import app.dravato.data.sync.OutboxDrainer
import app.dravato.data.sync.SyncWorker
import app.dravato.domain.Clock
import app.dravato.domain.ServerClock
import app.dravato.domain.model.Child
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import okio.Path
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * Manual service locator holding the process-scoped singletons: session
 * and quick-action stores, HTTP clients, the Room database, the backend
 * routing for pushes and pulls, and the repositories built on top of them.
 *
 * [appScope] outlives any screen; the session mirrors and the server
 * clock offset are maintained from it once [start] is called.
 */
class AppContainer(
    private val appScope: CoroutineScope,
    sessionFile: Path,
    quickActionsFile: Path,
) {
    /**
     * Extra server fields are ignored. Null and default-valued properties are left out when
     * encoding. A null for a non-null property with a default, or an unknown enum value, decodes
     * to that default.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = false
        coerceInputValues = true
    }

    val clock: Clock = Clock.SYSTEM
    val serverClock: ServerClock = ServerClock(clock)

    val sessionStore: SessionStore = SessionStore(sessionFile)

    /**
     * The plain (no ApiKey) client used by the login flow. It carries the
     * [ServerClockInterceptor] so pre-auth responses also feed the server clock.
     */
    val loginClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // Redirects are surfaced to the caller instead of being followed.
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor(ServerClockInterceptor(serverClock))
            .build()
    }

    /**
     * Session state mirrored into volatiles by [start], so interceptors and
     * routing code can read it without suspending.
     */
    @Volatile private var serverUrlMirror: String? = null
    @Volatile private var apiKeyMirror: String? = null
    @Volatile private var authExpiredMirror: Boolean = false

    private val apiClient: OkHttpClient by lazy {
        // Application interceptors see the outgoing request in the order they are added. Responses
        // pass back through them in reverse order.
        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor { apiKeyMirror })
            .addInterceptor(ServerClockInterceptor(serverClock))
            .addInterceptor(BaseUrlInterceptor { serverUrlMirror })
            .build()
    }

    val api: BabyBuddyApi by lazy {
        Retrofit.Builder()
            // Placeholder: BaseUrlInterceptor rewrites the target per request
            // from the current session.
            .baseUrl("http://babybuddy.local/api/")
            .client(apiClient)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType()),
            )
            .build()
            .create(BabyBuddyApi::class.java)
    }

    val loginFlow: LoginFlow by lazy {
        LoginFlow(loginClient, json, sessionStore)
    }

    /** Quick-action persistence. */
    val quickActionStore: QuickActionStore = QuickActionStore(quickActionsFile)

    /** Application context bound by [initDatabase]. */
    @Volatile private var appContext: Context? = null

    /**
     * Room, built lazily on first use; [initDatabase] must have bound a
     * Context before that.
     */
    private val dbLazy = lazy {
        // Without a bound Context the first read throws. lazy is synchronized by default,
        // so concurrent first reads build the database once.
        val c = appContext ?: error("AppContainer.initDatabase(context) was not called")
        Room.databaseBuilder(
            c.applicationContext,
            BabyBuddyDatabase::class.java,
            BabyBuddyDatabase.NAME,
        )
            .addMigrations(*Migrations.ALL)
            .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
            .build()
    }
    private fun db() = dbLazy.value

    /** Captures the Context the Room open path needs; the open itself is
     *  deferred to the first read. */
    fun initDatabase(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Forces construction of the heavier lazies (database, HTTP client,
     * Retrofit API) ahead of first use.
     */
    suspend fun warmStartupSingletons() {
        // Reading each lazy runs its initializer. The values themselves are discarded.
        db()
        loginClient
        api
    }

    val childRepository: ChildRepository by lazy {
        // Uses the routed puller, so children come from whichever backend is selected.
        ChildRepository(puller, db())
    }

    /** The backend that pushes, pulls and timer mirroring are routed to,
     *  mirrored out of the session by [start]. Defaults to BABYBUDDY. */
    @Volatile private var backendMirror: Backend =
        Backend.BABYBUDDY

    private val babyBuddyPusher: SyncPusher by lazy {
        // Passing { api } defers building Retrofit and its client until the first BABYBUDDY push.
        BabyBuddySyncPusher({ api }, json)
    }

    private val babyBuddyPuller: PullGateway by lazy {
        BabyBuddyPuller { api }
    }

    private val babyBuddyTimerMirror: TimerMirror by lazy {
        BabyBuddyTimerMirror { api }
    }

    private val localPusher = LocalSyncPusher()
    private val localPuller = LocalPuller()

    /** The CLOUD backend over a PocketBase client that reuses [loginClient]. */
    val cloudBackend: CloudBackend by lazy {
        // Reusing loginClient means cloud requests get no ApiKey header and no base-URL rewrite.
        // Redirects are not followed, and cloud responses still feed the server clock.
        CloudBackend(
            PocketBaseClient(System.getProperty("dravato.cloud.url", CLOUD_BASE_URL), loginClient, json),
            json,
        )
    }

    /** The family-key vault used to unwrap the stored cloud vault into
     *  [RecordCipher]. */
    val vault: PassphraseVault by lazy {
        KeystoreVault()
    }

    val cloudAuth: CloudAuth get() = cloudBackend.auth

    /** The session-stored cloud identity, mirrored by [start]. */
    @Volatile private var cloudTokenMirror: String? = null
    @Volatile private var cloudUserIdMirror: String? = null

    /** Routes each push to the adapter of the currently selected backend.
     *  CLOUD falls back to the local store while no cloud identity is set. */
    private val syncPusher = object : SyncPusher {
        // The backend is resolved on every call, so switching backends applies to the next push
        // without rebuilding anything.
        private fun delegate(): SyncPusher = when (backendMirror) {
            Backend.LOCAL -> localPusher
            Backend.CLOUD -> cloudPusherOrNull() ?: localPusher
            Backend.BABYBUDDY -> babyBuddyPusher
        }
        override suspend fun pushCreate(type: EventType, draft: EventDraft) =
            delegate().pushCreate(type, draft)
        override suspend fun pushEdit(type: EventType, serverId: String, draft: EventDraft) =
            delegate().pushEdit(type, serverId, draft)
        override suspend fun pushDelete(type: EventType, serverId: String) =
            delegate().pushDelete(type, serverId)
    }

    /** The pull counterpart of [syncPusher], routed by the same backend. */
    private val puller = object : PullGateway {
        private fun delegate(): PullGateway = when (backendMirror) {
            Backend.LOCAL -> localPuller
            Backend.CLOUD -> cloudPullerOrNull() ?: localPuller
            Backend.BABYBUDDY -> babyBuddyPuller
        }
        override suspend fun pullRecentEvents(limitPerType: Int) =
            delegate().pullRecentEvents(limitPerType)
        override suspend fun listChildren() = delegate().listChildren()
    }

    /** Whether an outbox drain is currently running. */
    val drainActive = MutableStateFlow(false)

    /** Local ids of outbox entries that failed for good; emission never
     *  suspends thanks to the extra buffer. */
    val entryFailedEvents =
        MutableSharedFlow<String>(extraBufferCapacity = 8)

    val drainer: OutboxDrainer by lazy {
        OutboxDrainer(
            syncPusher,
            json,
            db().eventDao(),
            db().outboxDao(),
            clock,
            { authExpiredMirror },
            {
                // The mirror is set directly so the expired check sees it at once, before the
                // session write comes back through the collector in start.
                authExpiredMirror = true
                sessionStore.setSessionExpired(true)
            },
            { active ->
                drainActive.value = active
                // The lambda reads eventRepository only when it runs. eventRepository itself takes
                // drainer, so reading it eagerly while building drainer would make the two lazies
                // recurse into each other.
                if (!active) eventRepository.nudgeTimeline()
            },
            { localUuid -> entryFailedEvents.tryEmit(localUuid) },
        )
    }

    val eventRepository: EventRepository by lazy {
        EventRepository(
            puller,
            db(),
            json,
            clock,
            drainer,
            {
                // LOCAL drains in-process; other backends go through the worker.
                if (backendMirror == Backend.LOCAL) {
                    // LOCAL drains inline in the caller's coroutine. The worker path needs the
                    // Context bound by initDatabase and throws without it.
                    drainer.drain()
                } else {
                    SyncWorker.enqueue(appContext ?: error("initDatabase not called"))
                }
            },
            { backendMirror == Backend.CLOUD },
        )
    }

    /**
     * The timer repository. Timers are mirrored to the server only for
     * BABYBUDDY; for LOCAL and CLOUD the mirror is null.
     */
    val timerRepository: TimerRepository by lazy {
        TimerRepository(
            {
                // Evaluated on each use, so a backend switch changes whether timers are mirrored.
                when (backendMirror) {
                    Backend.LOCAL,
                    Backend.CLOUD -> null
                    Backend.BABYBUDDY -> babyBuddyTimerMirror
                }
            },
            db(),
            eventRepository,
            clock,
            serverClock,
        )
    }

    val quickActionActions: QuickActionActions by lazy {
        QuickActionActions(
            timerRepository,
            eventRepository,
            quickActionStore,
            childRepository,
            sessionStore,
            serverClock,
        )
    }

    /**
     * Pushes [child] to the cloud and adopts the server-assigned id locally.
     * Does nothing while the session has no cloud token or user id.
     */
    suspend fun pushCloudChild(child: Child) {
        val s = sessionStore.sessionFlow.first()
        // Without both a token and a user id the child is neither pushed nor re-keyed.
        val token = s.cloudToken ?: return
        val userId = s.cloudUserId ?: return
        val serverId = cloudBackend.pushChild(
            token, userId,
            ChildEntity(
                child.id, child.firstName, child.lastName,
                child.birthDate, child.birthTime,
                child.slug,
            ),
        )
        adoptCloudChildIdentity(child.id, serverId)
    }

    /** Re-keys a child and everything that references it from [fromId] to
     *  [toId], and re-points the active child selection if it held [fromId]. */
    private suspend fun adoptCloudChildIdentity(fromId: String, toId: String) {
        // When the id is unchanged there is nothing to rewrite, and the session is not touched
        // either.
        if (fromId == toId) return
        val db = db()
        // Child, events and timers are rewritten in one transaction, so a failure partway leaves
        // all three on the old id.
        db.withTransaction {
            db.childDao().rekeyId(fromId, toId)
            db.eventDao().reassignChild(fromId, toId)
            db.timerDao().reassignChild(fromId, toId)
        }
        // The active-child update happens after the transaction and outside it, so it is not
        // atomic with the database rewrite.
        val session = sessionStore.sessionFlow.first()
        if (session.activeChildId == fromId) sessionStore.setActiveChild(toId)
        BbLog.d(BbLog.TAG_SYNC, "cloud child identity adopted: $fromId -> $toId")
    }

    /** Whether the signed-in cloud user already owns children. */
    suspend fun cloudHasChildren(): Boolean {
        val s = sessionStore.sessionFlow.first()
        // A missing token or user id is passed on as an empty string.
        return cloudBackend.hasChildren(s.cloudToken.orEmpty(), s.cloudUserId.orEmpty())
    }

    /** The cloud push/pull adapters, or null while no cloud identity is mirrored. */
    private fun cloudPusherOrNull(): SyncPusher? {
        val t = cloudTokenMirror ?: return null
        val u = cloudUserIdMirror ?: return null
        return cloudBackend.pusher(t, u)
    }

    private fun cloudPullerOrNull(): PullGateway? {
        val t = cloudTokenMirror ?: return null
        val u = cloudUserIdMirror ?: return null
        return cloudBackend.puller(t, u)
    }

    /** Last-write-wins merging applies when the selected backend is CLOUD. */
    val lwwMerge: Boolean
        get() = backendMirror == Backend.CLOUD

    /**
     * Sign-out cleanup: the session, the child, event and timer caches,
     * and the stored quick actions.
     */
    suspend fun signOut() {
        // These steps are not one transaction. If a later step throws, the earlier ones stay done.
        // The mirrors are refreshed by the collector in start once the cleared session emits.
        sessionStore.clear()
        childRepository.clear()
        eventRepository.clear()
        db().timerDao().clear()
        quickActionStore.clearAll()
    }

    /**
     * Restores the server clock offset, persists offset changes, and keeps
     * the session mirrors (and the CLOUD record cipher) in step with the session.
     */
    fun start() {
        appScope.launch {
            // Only the first emitted session restores the offset. Later session changes do not
            // restore it again.
            sessionStore.sessionFlow.first().let {
                serverClock.restoreOffset(it.serverOffsetMs)
            }
        }
        // Each offset change starts its own write on appScope.
        serverClock.offsetListener = { offset ->
            appScope.launch { sessionStore.setServerOffsetMs(offset) }
        }
        // Unconfined: the mirrors are written in the thread that publishes a session write, so
        // they hold the new session once the write returns, before a sign-in's first pull.
        appScope.launch(Dispatchers.Unconfined) {
            // This runs for the life of appScope. The mirrors are written one at a time, so a
            // reader can briefly see new and old fields mixed.
            sessionStore.sessionFlow.collect { session ->
                serverUrlMirror = session.serverUrl
                apiKeyMirror = session.apiKey
                authExpiredMirror = session.sessionExpired
                backendMirror = session.backend
                cloudTokenMirror = session.cloudToken
                cloudUserIdMirror = session.cloudUserId
                // Under CLOUD, install the family key from the stored vault;
                // failures are ignored.
                val cloudVault = session.cloudVault
                // A cipher is installed only under CLOUD with a stored vault. Nothing here
                // uninstalls it when the backend changes.
                if (session.backend == Backend.CLOUD && cloudVault != null) {
                    runCatching {
                        RecordCipher.install(
                            vault.unwrap(unb64(cloudVault)),
                        )
                    }
                }
            }
        }
    }

    companion object {
        const val CLOUD_BASE_URL = "https://cloud.example/"
        private const val MAX_LOG_LINE_CHARS = 2048

        /**
         * The basic decoder throws IllegalArgumentException on malformed text, which runCatching
         * in start absorbs.
         */
        internal fun unb64(text: String): ByteArray =
            Base64.getDecoder().decode(text)
    }

    /**
     * HTTP body logger with the Authorization header redacted and each line
     * cut to [MAX_LOG_LINE_CHARS]. Not installed on any client.
     */
    private fun debugLogInterceptor(): HttpLoggingInterceptor {
        val interceptor = HttpLoggingInterceptor { message ->
            BbLog.d(BbLog.TAG_API, message.take(MAX_LOG_LINE_CHARS))
        }
        interceptor.level = HttpLoggingInterceptor.Level.BODY
        // The Authorization value is hidden in the log output.
        interceptor.redactHeader("Authorization")
        return interceptor
    }
}
