package app.dravato.ui.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.sync.SyncWorker
import app.dravato.domain.model.RunningTimer
import app.dravato.widget.WidgetDeepLink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class DashboardViewModel(
    private val container: AppContainer,
    private val appContext: Context,
    private val resumePullPeriodMs: Long,
) : ViewModel(),
    QuickActionCallbacks {
    private val childRepo = container.childRepository
    private val eventRepo = container.eventRepository
    private val timerRepo = container.timerRepository
    private val quickActions = container.quickActionStore
    /**
     * The one-slot buffer lets a single event wait for a slow collector without suspending the
     * sender. Emissions made while no collector is subscribed are lost.
     */
    private val _events = MutableSharedFlow<DashboardEvent>(extraBufferCapacity = 1)
    val events: MutableSharedFlow<DashboardEvent> = _events
    private val uiStateConstructed = CompletableDeferred<Unit>()
    private val activeChildId: MutableStateFlow<String?> = MutableStateFlow(null)
    private val refreshing: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val openPanel: MutableStateFlow<OpenPanel?> = MutableStateFlow(null)
    private val duplicatePrompt: MutableStateFlow<DuplicatePrompt?> = MutableStateFlow(null)
    private val editState: MutableStateFlow<EditState?> = MutableStateFlow(null)
    private val failureDialog: MutableStateFlow<FailureDialogState?> = MutableStateFlow(null)
    private val showLongPressHint = MutableStateFlow(false)

    private val allSyncedVisible: MutableStateFlow<Boolean> = MutableStateFlow<Boolean>(false)

    private val visibleCount = MutableStateFlow(30)

    private val loadingOlder = MutableStateFlow(false)

    private var fetchedLimitPerType = 200

    private val totalTimelineCount = MutableStateFlow(0)

    private val TAG_UI = "BB/UI"

    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    // Networks currently reported as available; offline only once all of them are lost.
    private val trackedNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()

    /**
     * Starts online so nothing shows as offline before the first network callback arrives. If
     * registration fails, this stays true.
     */
    private val isOnline = MutableStateFlow(true)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            trackedNetworks.add(network)
            isOnline.value = true
            // Every network that becomes available queues a sync, even if another network is
            // already up.
            SyncWorker.enqueue(appContext)
        }

        override fun onLost(network: Network) {
            trackedNetworks.remove(network)
            if (trackedNetworks.isEmpty()) {
                isOnline.value = false
            }
        }
    }

    val uiState: StateFlow<DashboardUiState>

    init {
        viewModelScope.launch {
            // Reads only the first session snapshot, so later session changes do not move the
            // active child here.
            activeChildId.value = container.sessionStore.sessionFlow.first().activeChildId
            restoreOpenPanel()
        }
        observeRunningTimersAutoOpen()
        viewModelScope.launch {
            container.entryFailedEvents.collect { message ->
                failureDialog.value = FailureDialogState(message)
            }
        }
        viewModelScope.launch {
            WidgetDeepLink.panelRequest.collect { type ->
                if (type != null) openPanelFor(type)
            }
        }
        viewModelScope.launch {
            WidgetDeepLink.stopRequest.collect { type ->
                if (type != null) stopTimerFor(type)
            }
        }

        viewModelScope.launch {
            // Also fires on the first emission, so a pull happens at startup.
            childRepo.children.collect { _ ->
                refresh(pull = true)
            }
        }
        viewModelScope.launch {
            var wasActive = false
            // Refresh on the edge where a drain finishes, not on every emission.
            container.drainActive.collect { active ->
                if (wasActive && !active) refresh(pull = true)
                wasActive = active
            }
        }

        // Registration failures are ignored. Connectivity then stays at its initial online value.
        if (connectivity != null) {
            try {
                connectivity.registerNetworkCallback(
                    NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(),
                    networkCallback,
                )
            } catch (_: Exception) {
            }
        }

        // Typed combine takes at most five flows, so the sources are grouped into nested combines.
        // The timeline uses flatMapLatest, which cancels the previous child's queries on each
        // switch. It reads fetchedLimitPerType only then, so changing that limit applies from the
        // next child change. Unsynced entries are listed before synced ones. The stable descending
        // sort keeps them ahead when start times are equal.
        uiState = combine(
            combine(
                childRepo.children,
                timerRepo.observeRunning(),
                eventRepo.observeFailedCount(),
                eventRepo.observeUnsentCount(),
                container.drainActive,
            ) { children, timers, failed, unsent, drain -> Combined(children, timers, failed, unsent, drain) },
            combine(
                container.sessionStore.sessionFlow,
                isOnline,
                refreshing,
                loadingOlder,
                allSyncedVisible,
            ) { session, online, isRefreshing, isLoadingOlder, allSynced ->
                Combined2(session, online, isRefreshing, isLoadingOlder, allSynced)
            },
            activeChildId.flatMapLatest { id ->
                combine(
                    eventRepo.observeSyncedForChild(id, fetchedLimitPerType),
                    eventRepo.observeUnsyncedForChild(id),
                ) { synced, unsynced -> (unsynced + synced).sortedByDescending { it.start } }
            },
            combine(
                openPanel,
                duplicatePrompt,
                editState,
                failureDialog,
                visibleCount,
            ) { panel, prompt, edit, failure, window -> UiTail(panel, prompt, edit, failure, window) },
        ) { combined, combined2, timeline, tail ->
            // Fall back to first real child before active_child_id hydrates.
            val activeId = activeChildId.value ?: combined2.session.activeChildId
            // An unknown or missing id falls back to the first child. With no children,
            // activeChild is null.
            val activeChild = combined.children.firstOrNull { it.id == activeId } ?: combined.children.firstOrNull()
            // With no active child, each timer is compared with its own childId, so all timers are
            // kept.
            val selectedRunning = combined.timers.filter { it.childId == (activeChild?.id ?: it.childId) }

            // Panels without a timer always stay open. A timer panel is hidden while another child
            // is selected.
            val filteredOpenPanel = tail.panel?.takeIf { panel ->
                panel.timer == null || panel.timer.childId == activeChild?.id
            }
            // Only the newest tail.window entries are shown, while the full size is still
            // reported. showLongPressHint is read as a plain value, so it updates only when
            // another source emits. WhileSubscribed(5_000) keeps the upstream alive 5 s after the
            // last subscriber leaves.
            DashboardUiState(
                false,
                combined.children,
                activeChild,
                timeline.take(tail.window),
                timeline.size,
                combined2.loadingOlder,
                selectedRunning,
                filteredOpenPanel,
                tail.prompt,
                tail.edit,
                tail.failure,
                combined2.isOnline,
                combined2.refreshing,
                combined2.refreshing || combined.drainActive,
                combined2.allSynced,
                combined.failedCount,
                combined.unsentCount,
                combined2.session.sessionExpired,
                combined2.session.serverUrl,
                combined2.session.backend,
                showLongPressHint.value,
            )
        }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState())
        // Completed only after uiState has been assigned, so anything awaiting this can read
        // uiState.
        uiStateConstructed.complete(Unit)
    }

    private val resumed = AtomicBoolean(false)

    private val refreshMutex = Mutex()

    private val _stopGuardRequests = MutableStateFlow<RunningTimer?>(null)

    val stopGuardRequests: StateFlow<RunningTimer?> = _stopGuardRequests.asStateFlow()

    companion object {
        // The sign-out text depends on where the data lives: the server, the device only, or the
        // cloud.
        fun signOutCopyFor(backend: Backend): String = when (backend) {
            Backend.BABYBUDDY ->
                "This clears the stored key and local data on this device. Data on the server is untouched."
            Backend.LOCAL ->
                "This permanently clears all data on this device. There is no server copy."
            Backend.CLOUD ->
                "This clears this device's copy. Your encrypted data stays safe in Dravato Cloud."
        }
    }
}
