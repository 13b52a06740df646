package app.dravato.ui.dashboard

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.repo.ChildRepository
import app.dravato.data.repo.EventRepository
import app.dravato.data.repo.TimerRepository
import app.dravato.data.sync.SyncWorker
import app.dravato.domain.StopGuard
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog
import app.dravato.widget.WidgetRefresher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DashboardViewModel(savedStateHandle: SavedStateHandle, appContainer: AppContainer) : ViewModel(), QuickActionCallbacks {
    private val container: AppContainer
    private val appContext: Context
    private val childRepo: ChildRepository
    private val eventRepo: EventRepository
    private val timerRepo: TimerRepository
    private val quickActions: QuickActionStore
    private val refreshing: MutableStateFlow<Boolean>
    private val openPanel: MutableStateFlow<OpenPanel?>

    /** Number of newest events requested per type on each pull. */
    private var fetchedLimitPerType: Int

    private val TAG_UI: String

    val uiState: StateFlow<DashboardUiState>
    private val _stopGuardRequests: MutableStateFlow<RunningTimer?>

    /**
     * Emits the timer whose stop should be confirmed; cleared again by
     * [consumeStopGuardRequest].
     */
    val stopGuardRequests: StateFlow<RunningTimer?>
    init {
        container = appContainer
        appContext = appContainer.context
        childRepo = appContainer.childRepository
        eventRepo = appContainer.eventRepository
        timerRepo = appContainer.timerRepository
        quickActions = appContainer.quickActionStore
        refreshing = MutableStateFlow(false)
        openPanel = MutableStateFlow(null)
        fetchedLimitPerType = DravatoLimits.DASHBOARD_EVENT_LIMIT
        TAG_UI = "Dravato.Dashboard"
        val prefsFlow = appContainer.quickActionStore.flow
        // The UI state is rebuilt whenever any of the five sources emits. The upstream stops 5 s
        // after the last subscriber leaves, and the initial value with isLoading = true is shown
        // until the first combined emission.
        uiState = combine(childRepo.children, prefsFlow, timerRepo.timers, openPanel, refreshing) { childList, prefs, timers, panel, isRefreshing ->
            DashboardUiState(isLoading = false, isRefreshing = isRefreshing, isConnected = true, isOfflineQueueNonEmpty = false, hasQueuedConflict = false, syncError = null, sessionExpired = false, showNoServerPrompt = false, children = childList, activeChildId = prefs.activeChildId, recentEvents = listOf(), runningTimers = timers, pinnedTypes = prefs.effectivePinned(), faceTypes = listOf(), panel = panel)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), DashboardUiState(isLoading = true, isRefreshing = false, isConnected = false, isOfflineQueueNonEmpty = false, hasQueuedConflict = false, syncError = null, sessionExpired = false, showNoServerPrompt = false, children = listOf(), activeChildId = null, recentEvents = listOf(), runningTimers = listOf(), pinnedTypes = EventType.QUICK_ACTIONS, faceTypes = listOf(), panel = null))
        _stopGuardRequests = MutableStateFlow(null)
        stopGuardRequests = _stopGuardRequests.asStateFlow()
    }

    companion object {
        /**
         * Adding a Backend value requires a case here, since this exhaustive when has no else.
         */
        fun signOutCopyFor(backend: Backend): String = when (backend) {
            Backend.BABYBUDDY -> "This clears the stored key and local data on this device. Data on the server is untouched."
            Backend.LOCAL -> "This permanently clears all data on this device. There is no server copy."
            Backend.CLOUD -> "This clears this device's copy. Your encrypted data stays safe in Dravato Cloud."
        }
    }

    private suspend fun pullNow() {
        refreshing.value = true
        try {
            childRepo.refresh()
            // This reads the child list as it stands after the refresh above, so children must be
            // refreshed before their timers.
            for (child in childRepo.children.first()) {
                timerRepo.refresh(child.id)
            }
            eventRepo.refresh(fetchedLimitPerType)
        } finally {
            refreshing.value = false
        }
        WidgetRefresher.refreshAll(appContext)
        SyncWorker.enqueue(appContext)
    }

    fun syncNow() {
        BbLog.d(TAG_UI, "sync now (chip tap)")
        SyncWorker.enqueue(appContext)
        refresh()
    }

    fun onQuickActionTap(type: EventType) {
        // Taps are ignored while no child is active.
        val child = uiState.value.activeChild ?: return
        BbLog.d(TAG_UI, "quick action " + type.name + " child=" + child.id)
        if (type.isTimed) {
            // Only the first running timer of this type is considered.
            val running = uiState.value.runningTimers.firstOrNull { timer -> timer.kind == type }
            if (running != null) {
                requestStopGuard(running)
            } else {
                viewModelScope.launch {
                    timerRepo.start(type, child.id)
                    WidgetRefresher.refreshAll(appContext)
                    openPanelFor(type, child.id)
                }
            }
        } else if (openPanel.value?.type === type) {
            onClosePanel(type)
        } else {
            viewModelScope.launch { openPanelFor(type, child.id) }
        }
    }

    /** Short-running timers are discarded outright; longer ones get a confirmation request. */
    fun requestStopGuard(timer: RunningTimer) {
        viewModelScope.launch {
            // Elapsed time is taken from the server clock, not the device clock. A short run is
            // discarded with no prompt, while a longer one opens its panel first unless that panel
            // is already showing.
            if (StopGuard.shouldConfirm(container.serverClock.nowMillis() - timer.startedAtMillis)) {
                if (openPanel.value?.type !== timer.kind) openPanelFor(timer.kind, timer.childId)
                // StateFlow skips equal values, so this timer is not emitted again until the
                // request is consumed.
                _stopGuardRequests.value = timer
            } else {
                discardTimer(timer)
            }
        }
    }

    fun consumeStopGuardRequest() {
        _stopGuardRequests.value = null
    }

    /** A panel with a running timer goes through the stop guard; otherwise its draft is saved for the active child. */
    override fun onClosePanel(type: EventType) {
        val current = openPanel.value ?: return
        // A close for a type other than the open panel is ignored.
        if (current.type !== type) return
        val timer = current.timer
        if (timer != null) {
            requestStopGuard(timer)
            return
        }
        // The panel closes before the active-child check, so with no active child the draft is
        // dropped unsaved.
        openPanel.value = null
        val childId = uiState.value.activeChild?.id ?: return
        // The draft is stored under the type's name for the active child.
        viewModelScope.launch { quickActions.savePanel(childId, type.name, current.draft.copy(false)) }
    }

    // -- panel draft edits ---------------------------------------------------

    fun onPanelFeedingTypeChange(wire: String) {
        updateDraft(EventType.FEEDING) { draft -> draft.copy(feedingType = wire) }
    }
}
