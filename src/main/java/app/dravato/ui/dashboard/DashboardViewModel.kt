package app.dravato.ui.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModel
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.repo.ChildRepository
import app.dravato.data.repo.EventRepository
import app.dravato.data.repo.TimerRepository
import app.dravato.domain.model.RunningTimer
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, kotlinx.coroutines.ObsoleteCoroutinesApi::class)
class DashboardViewModel(
    internal val container: AppContainer,
    internal val appContext: Context,
    private val resumePullPeriodMs: Long,
) : ViewModel(), QuickActionCallbacks {

    companion object {
        /** How long the sync state must stay quiet before "All synced" is shown. */
        const val ALL_SYNCED_SETTLE_MS = 4_000L
        /**
         * Also the starting value of fetchedLimitPerType, which grows from here.
         */
        const val INITIAL_FETCH_LIMIT_PER_TYPE = 200
        /**
         * 1440 minutes is 24 hours.
         */
        const val MAX_STARTED_AGO_MINUTES = 1440
        /**
         * Also the starting value of visibleCount.
         */
        const val TIMELINE_PAGE = 30
        const val TIMELINE_PAGE_PER_TYPE = 20

        /**
         * The when covers every Backend value; adding a new backend will not compile until it gets
         * its own copy here.
         */
        fun signOutCopyFor(backend: Backend): String = when (backend) {
            Backend.BABYBUDDY -> "This clears the stored key and local data on this device. " +
                "Data on the server is untouched."
            Backend.LOCAL -> "This permanently clears all data on this device. There is no server copy."
            Backend.CLOUD -> "This clears this device's copy. Your encrypted data stays safe in Dravato Cloud."
        }
    }

    internal var allSyncedSettleJob: Job? = null
    private var heldSave: (suspend () -> Unit)? = null

    /**
     * Volatile so a job set on one thread is seen when it is read from another.
     */
    @Volatile private var periodicPullJob: Job? = null

    private var starvedOlderLoads: Int = 0

    // ─── Screen actions / UI state ────────────────────────────────────────────

    private val childRepo: ChildRepository = container.childRepository
    internal val eventRepo: EventRepository = container.eventRepository
    internal val timerRepo: TimerRepository = container.timerRepository
    private val quickActions: QuickActionStore = container.quickActionStore

    // One-shot navigation/snackbar events.
    private val _events = MutableSharedFlow<DashboardEvent>(extraBufferCapacity = 4)
    /**
     * Up to four events can wait for a slow collector before emitters have to suspend.
     */
    val events = _events

    /** Completed once [uiState] has been built. */
    private val uiStateConstructed = CompletableDeferred<Unit>()

    val activeChildId: MutableStateFlow<String?> = MutableStateFlow(null)
    private val refreshing = MutableStateFlow(false)
    val openPanel: MutableStateFlow<OpenPanel?> = MutableStateFlow(null)
    val duplicatePrompt: MutableStateFlow<DuplicatePrompt?> = MutableStateFlow(null)
    val editState: MutableStateFlow<EditState?> = MutableStateFlow(null)

    /**
     * Persistent failure dialog state.
     */
    val failureDialog: MutableStateFlow<FailureDialogState?> = MutableStateFlow(null)

    /**
     * Whether to show the long-press edit-mode hint banner.
     */
    val showLongPressHint: MutableStateFlow<Boolean> = MutableStateFlow(false)

    /**
     * Controls whether the "All synced" header text is visible.
     */
    val allSyncedVisible: MutableStateFlow<Boolean> = MutableStateFlow(false)

    // ─── Timeline pagination state ────────────────────────────────────────────

    /** Number of timeline rows currently shown. */
    val visibleCount: MutableStateFlow<Int> = MutableStateFlow(TIMELINE_PAGE)
    /** Guards against firing two overlapping loadOlder() while the user scrolls. */
    private val loadingOlder = MutableStateFlow(false)

    /** How many events per type have been fetched so far. */
    private var fetchedLimitPerType: Int = INITIAL_FETCH_LIMIT_PER_TYPE

    /**
     * Total number of timeline events for the active child.
     */
    private val totalTimelineCount = MutableStateFlow(0)

    private val TAG_UI = "dravato/ui"

    // ─── Connectivity ─────────────────────────────────────────────────────────

    /**
     * Live connectivity mirror from Android's ConnectivityManager.
     */
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val trackedNetworks = mutableSetOf<Network>()

    /** Starts as connected so a device already online doesn't briefly show as offline. */
    val isOnline: MutableStateFlow<Boolean> = MutableStateFlow(true)

    /**
     * Online tracking keeps every network seen, so losing one network while another is still
     * tracked leaves the app online.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            trackedNetworks.remove(network)
            // Offline only once no tracked network is left, e.g. Wi-Fi lost while cellular is
            // still tracked keeps isOnline true.
            if (trackedNetworks.isEmpty()) isOnline.value = false
        }

        // No network at all, so tracking is reset along with the flag.
        override fun onUnavailable() {
            trackedNetworks.clear()
            isOnline.value = false
        }

        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
            // add() returns true only for a network not yet tracked, so hasNetwork means "first
            // report for this network".
            val hasNetwork = trackedNetworks.add(network)
            val hasUsableNetwork = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            when {
                hasUsableNetwork -> isOnline.value = true
                // A newly seen network without validated internet stays tracked and leaves
                // isOnline unchanged.
                hasNetwork -> Unit
                else -> {
                    // An already tracked network that no longer reports validated internet is
                    // dropped; only dropping the last one marks the app offline.
                    trackedNetworks.remove(network)
                    if (trackedNetworks.isEmpty()) isOnline.value = false
                }
            }
        }
    }

    // ─── Derived UI state ──────────────────────────────────────────────────────

    private val uiState: StateFlow<DashboardUiState>

    private val resumed = AtomicBoolean(false)

    private val refreshMutex = Mutex()

    private val _stopGuardRequests = MutableStateFlow<RunningTimer?>(null)
    val stopGuardRequests: StateFlow<RunningTimer?> = _stopGuardRequests.asStateFlow()
}
