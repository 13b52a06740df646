package app.dravato.ui.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.domain.model.EventType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class DashboardViewModel(
    private val container: AppContainer,
    context: Context,
    pollIntervalMs: Long = 60_000L,
) : ViewModel(), QuickActionCallbacks {

    private val timerRepo = container.timerRepository
    private val quickActions = container.quickActionStore

    /**
     * With no replay, events emitted while nobody collects are lost; the 16-slot buffer only
     * absorbs bursts for slow collectors.
     */
    val events = MutableSharedFlow<DashboardEvent>(extraBufferCapacity = 16)

    // Completed once uiState has been built, so awaitDashboardReady can wait on it.
    private val uiStateConstructed = CompletableDeferred<Unit>()

    private val activeChildId = MutableStateFlow<String?>(null)
    private val openPanel = MutableStateFlow<OpenPanel?>(null)
    private val showLongPressHint = MutableStateFlow(false)
    private val totalTimelineCount = MutableStateFlow(0)

    /**
     * Assumed online until the network callback reports a loss.
     */
    private val isOnline = MutableStateFlow(true)

    private val connectivity =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { isOnline.value = true }
        override fun onLost(network: Network) { isOnline.value = false }
    }

    @Volatile
    private var periodicPullJob: Job? = null

    /**
     * Starts as loading and switches to loaded on the first session emission, even a null one, so
     * an absent session yields no active child rather than an endless load. WhileSubscribed(5_000)
     * keeps the session flow collected for 5 s after the last collector leaves.
     */
    val uiState: StateFlow<DashboardUiState> = container.sessionStore.sessionFlow
        .map { session ->
            DashboardUiState(
                loading = false,
                activeChild = session?.children?.firstOrNull(),
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DashboardUiState(loading = true))

    init {
        observeRunningTimersAutoOpen()
        connectivity?.registerDefaultNetworkCallback(networkCallback)
        uiStateConstructed.complete(Unit)
    }

    /** Reopens the first panel of the active child whose saved draft is still marked open. */
    private suspend fun restoreOpenPanel() {
        val childId = activeChildId.value ?: return
        // Goes in declaration order, so the earliest type with an open draft wins.
        for (type in EventType.entries) {
            val draft = quickActions.panel(childId, type.name)
            if (draft == null || !draft.open) continue
            val timer = if (type.isTimed) timerRepo.findRunning(type, childId) else null
            openPanel.value = OpenPanel(type, draft, timer)
            return
        }
    }

    private fun observeRunningTimersAutoOpen() {
        viewModelScope.launch {
            combine(activeChildId, timerRepo.observeRunning()) { childId, running ->
                running.firstOrNull { it.childId == childId }
            }.collect { timer ->
                if (timer != null && openPanel.value == null) {
                    // This only fills an empty slot, so a panel the user already has open is never
                    // replaced by a running timer's panel.
                    openPanel.value = OpenPanel(
                        timer.type,
                        quickActions.panel(timer.childId, timer.type.name),
                        timer,
                    )
                }
            }
        }
    }

    /** Waits up to 10 s for the dashboard to finish loading; null on timeout. */
    internal suspend fun awaitDashboardReady(): DashboardUiState? = withTimeoutOrNull(10_000L) {
        uiStateConstructed.await()
        // Collecting here starts the upstream if nothing else is subscribed, so this can finish
        // without a UI collector.
        uiState.first { !it.loading }
    }

    override fun onCleared() {
        periodicPullJob?.cancel()
        try {
            connectivity?.unregisterNetworkCallback(networkCallback)
        } catch (e: Exception) {
            // The callback may never have been registered.
        }
    }

    fun maybeShowLongPressHint() {
        if (showLongPressHint.value) return
        viewModelScope.launch {
            val session = container.sessionStore.sessionFlow.firstOrNull()
            val backend = session?.backend
            // The hint is limited to the BABYBUDDY backend; a missing session also skips it.
            if (backend != Backend.BABYBUDDY) return@launch
            if (!quickActions.wasLongPressHintShown() &&
                totalTimelineCount.value > 0 &&
                uiState.value.timeline.isNotEmpty()
            ) {
                showLongPressHint.value = true
            }
        }
    }

    fun onLongPressHintShown() {
        // Hidden at once; the persisted flag is written afterwards.
        showLongPressHint.value = false
        viewModelScope.launch {
            quickActions.setLongPressHintShown()
        }
    }
}
