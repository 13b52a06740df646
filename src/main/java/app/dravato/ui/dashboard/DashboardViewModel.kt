package app.dravato.ui.dashboard

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.App
import app.dravato.data.AppContainer
import app.dravato.data.backend.Backend
import app.dravato.data.mapper.serverLocalUuid
import app.dravato.data.prefs.PanelDraft
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.prefs.Session
import app.dravato.data.repo.ChildRepository
import app.dravato.data.repo.EventRepository
import app.dravato.data.repo.TimerRepository
import app.dravato.data.sync.SyncWorker
import app.dravato.domain.DuplicateGuard
import app.dravato.domain.FailureMessage
import app.dravato.domain.FeedingOptions
import app.dravato.domain.StopGuard
import app.dravato.domain.TimeEditLogic
import app.dravato.domain.model.Child
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.domain.model.SyncState
import app.dravato.domain.model.toDraft
import app.dravato.log.BbLog
import app.dravato.widget.WidgetDeepLink
import app.dravato.widget.WidgetRefresher
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

@OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class, kotlinx.coroutines.ObsoleteCoroutinesApi::class)
class DashboardViewModel(
    internal val container: AppContainer,
    /** Application context for WidgetRefresher calls. */
    internal val appContext: Context,
    /** Period of the foreground pull loop. */
    private val resumePullPeriodMs: Long = 60_000L,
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

    internal val TAG_UI = "dravato/ui"

    // ─── Connectivity ─────────────────────────────────────────────────────────

    /**
     * Live connectivity mirror from Android's ConnectivityManager.
     */
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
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

    val uiState: StateFlow<DashboardUiState>

    private val resumed = AtomicBoolean(false)

    private val refreshMutex = Mutex()

    private val _stopGuardRequests = MutableStateFlow<RunningTimer?>(null)
    val stopGuardRequests: StateFlow<RunningTimer?> = _stopGuardRequests.asStateFlow()

    init {
        viewModelScope.launch {
            // Reads only the first session snapshot, so later session changes do not move the
            // active child here.
            activeChildId.value = container.sessionStore.sessionFlow.first().activeChildId
            restoreOpenPanel()
            childRepo.children.collect(ActiveChildCollector(this@DashboardViewModel))
        }
        observeRunningTimersAutoOpen()
        viewModelScope.launch {
            container.entryFailedEvents.collect(FailureBadgeCollector(this@DashboardViewModel))
        }
        viewModelScope.launch {
            WidgetDeepLink.panelRequest.collect(DeepLinkPanelCollector(this@DashboardViewModel))
        }
        viewModelScope.launch {
            WidgetDeepLink.stopRequest.collect(DeepLinkStopCollector(this@DashboardViewModel))
        }

        viewModelScope.launch {
            // Also fires on the first emission, so a pull happens at startup. Only a changed roster
            // counts: the pull rewrites the same rows, which would otherwise start the next pull.
            childRepo.children.distinctUntilChanged().collect { _ ->
                refresh()
            }
        }
        viewModelScope.launch {
            var wasActive = false
            // Refresh on the edge where a drain finishes, not on every emission.
            container.drainActive.collect { active ->
                if (wasActive && !active) refresh()
                wasActive = active
            }
        }
        viewModelScope.launch {
            container.drainActive.collect(AllSyncedCollector(Ref.BooleanRef(), this@DashboardViewModel))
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
        // switch.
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
            activeChildId.flatMapLatest { id -> flow { emitTimeline(this, id) } },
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
                        timer.kind,
                        panelDraftFor(timer.kind, timer.childId),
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
                uiState.value.totalTimelineCount > 0 &&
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

    /**
     * Switch the active child. Before clearing [openPanel], persist the current draft so it can
     * be recovered when the user returns to this child.
     */
    fun selectChild(childId: String) {
        BbLog.d(TAG_UI, "child switch -> $childId")
        // Capture panel and child before they are cleared or reassigned below; the save coroutine
        // runs later and must use the leaving child.
        val leavingPanel = openPanel.value
        val leavingChildId = activeChildId.value
        openPanel.value = null  // Close the panel on switch to prevent cross-child drafts
        if (leavingPanel != null && leavingChildId != null) {
            viewModelScope.launch {
                val snapshot = leavingPanel.draft.copy(false)
                quickActions.savePanel(leavingChildId, leavingPanel.type.name, snapshot)
            }
        }
        activeChildId.value = childId
        // refreshAll runs only after setActiveChild returns, in this coroutine.
        viewModelScope.launch {
            container.sessionStore.setActiveChild(childId)
            WidgetRefresher.refreshAll(appContext)
        }
    }

    /**
     * App returned to the foreground: one immediate refresh, then start the periodic pull
     * loop that runs every [resumePullPeriodMs] while foregrounded. Guarded so this fires
     * once per resume cycle (a repeat call is a no-op; [onAppPaused] resets).
     */
    fun onAppResumed() {
        // getAndSet checks and sets in one step, so two racing resume calls start only one loop.
        if (resumed.getAndSet(true)) return
        BbLog.d(TAG_UI, "app resumed: reconcile pull")
        viewModelScope.launch { doRefresh() }
        periodicPullJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first periodic pull lands one full period after
                // the immediate refresh above.
                delay(resumePullPeriodMs)
                // Skip this tick if another pull is already running.
                if (refreshMutex.tryLock()) {
                    try {
                        pullNow()
                    } finally {
                        refreshMutex.unlock()
                    }
                }
            }
        }
    }

    /**
     * App left the foreground: stop the periodic pull loop. Guarded so the stop fires once
     * per pause cycle (a repeat call is a no-op; [onAppResumed] resets).
     */
    fun onAppPaused() {
        // A pause without a prior resume returns here and cancels nothing.
        if (!resumed.getAndSet(false)) return
        BbLog.d(TAG_UI, "app paused: stop periodic pull")
        // Only the loop is cancelled; an immediate refresh launched on resume may still finish
        // after pausing.
        periodicPullJob?.cancel()
        periodicPullJob = null
    }

    /** Launches a serialized pull. */
    fun refresh() {
        viewModelScope.launch { doRefresh() }
    }

    private suspend fun doRefresh() {
        // Mutex prevents concurrent pull interleaving: a second concurrent call waits
        // until the first completes rather than issuing overlapping pulls.
        refreshMutex.withLock {
            pullNow()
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
        // Only unsent entries need a drain: every drain's end starts a pull, so an idle one would
        // start the next pull.
        if (eventRepo.observeUnsentCount().first() > 0) SyncWorker.enqueue(appContext)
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

    // Feeding chip groups drive subtype + method.
    fun onPanelFeedingTypeChange(wire: String) =
        updateDraft(EventType.FEEDING) { d ->
            d.copy(feedingType = wire, feedingMethod = FeedingOptions.resetMethod(wire, d.feedingMethod))
        }

    fun onPanelFeedingMethodChange(wire: String) =
        updateDraft(EventType.FEEDING) { it.copy(feedingMethod = wire) }

    fun onPanelAmountChange(text: String) {
        // keep only digits and decimal separators
        val clean = text.filter { it.isDigit() || it == '.' || it == ',' }
        updateDraft(null) { it.copy(amountText = clean) }
    }

    fun onPanelWetToggle() =
        updateDraft(EventType.CHANGE) { it.copy(wet = !it.wet) }

    fun onPanelSolidToggle() =
        updateDraft(EventType.CHANGE) { it.copy(solid = !it.solid) }

    fun onPanelColorChange(wire: String) =
        updateDraft(EventType.CHANGE) { it.copy(color = if (it.color == wire) null else wire) }

    fun onPanelNoteChange(text: String) =
        updateDraft(null) { it.copy(noteText = text) }

    fun onPanelMilestoneChange(text: String) =
        updateDraft(EventType.TUMMY_TIME) { it.copy(milestone = text) }

    fun onPanelTextChange(text: String) =
        updateDraft(EventType.NOTE) { it.copy(text = text) }

    /** Backdated start – minutes step, clamped to [0, 1440]. */
    fun onPanelStartAdjustStepped(minutesAgoDelta: Long) {
        val panel = openPanel.value ?: return
        // Start-time adjustments apply only to timed event types; other panels ignore them.
        if (!panel.type.isTimed) return
        updateDraft(null) {
            // Example: 1430 minutes ago plus a 30-minute step gives 1460, which is clamped to 1440
            // (one day).
            it.copy(
                startedMinutesAgo = (it.startedMinutesAgo + minutesAgoDelta.toInt())
                    .coerceIn(0, MAX_STARTED_AGO_MINUTES),
            )
        }
    }

    /** Exact-time override: the picked start time, stated as minutes before the timer began. */
    fun onPanelStartTimePicked(millis: Long) {
        val panel = openPanel.value ?: return
        if (!panel.type.isTimed) return
        // The save moves the timer's own start earlier by these minutes, so they count from it.
        // Example: a pick 5_400_000 ms before the start gives 90. Integer division drops partial
        // minutes. A pick after the start goes below zero and becomes 0.
        val from = uiState.value.runningTimers.firstOrNull { it.kind == panel.type }?.startedAtMillis
            ?: container.serverClock.nowMillis()
        val minutesAgo = ((from - millis) / 60_000L)
            .coerceIn(0, MAX_STARTED_AGO_MINUTES.toLong())
        updateDraft(null) { it.copy(startedMinutesAgo = minutesAgo.toInt()) }
    }

    /**
     * Applies [transform] to the open panel's draft, publishes the result as the
     * open-panel draft and persists it for the active child.
     */
    private fun updateDraft(
        requiredType: EventType?,
        transform: (PanelDraft) -> PanelDraft,
    ) {
        val panel = openPanel.value ?: return
        // A chip tap for a different type than the open panel is not this panel's concern.
        if (requiredType != null && panel.type != requiredType) return
        val newDraft = transform(panel.draft)
        openPanel.value = panel.copy(draft = newDraft)
        // The open panel is updated even with no active child. Only the persisted copy is skipped.
        val childId = uiState.value.activeChild?.id ?: return
        viewModelScope.launch {
            quickActions.savePanel(childId, panel.type.name, newDraft)
        }
    }

    /**
     * A CHANGE needs at least one of wet or solid, and a NOTE needs non-blank text. Every other
     * type can always be saved.
     */
    fun isPanelSaveEnabled(panel: OpenPanel): Boolean = when (panel.type) {
        EventType.CHANGE -> panel.draft.wet || panel.draft.solid
        EventType.NOTE -> panel.draft.text.isNotBlank()
        else -> true
    }

    /** Panel save: build the draft from the user's picks, dup-guard, commit. */
    fun savePanel() {
        val panel = openPanel.value ?: return
        val child = uiState.value.activeChild ?: return
        if (!isPanelSaveEnabled(panel)) return
        BbLog.d(TAG_UI, "panel save ${panel.type.name} child=${child.id}")
        // One timestamp feeds both the event draft and the duplicate check, so they agree.
        val now = container.serverClock.nowMillis()
        val draft = panel.draft.toEventDraft(panel.type, child.id, now)
        viewModelScope.launch {
            val last = eventRepo.latestByType(child.id, panel.type)
            when (val dup = DuplicateGuard.check(now, last)) {
                null -> commitSave(panel.type, child.id, draft, timer = null)
                else -> {
                    heldSave = { commitSave(panel.type, child.id, draft, null) }
                    duplicatePrompt.value = DuplicatePrompt(dup.message, dup.lastEvent.localUuid)
                }
            }
        }
    }

    /** Saves a running timer as an event, checking for duplicates first. */
    fun saveRunningTimer(timer: RunningTimer) {
        BbLog.d(TAG_UI, "strip save ${timer.kind.name} localId=${timer.localId}")
        val child = timer.childId
        // Read before launch, so the event time is the tap time, not when the coroutine runs.
        val now = container.serverClock.nowMillis()
        viewModelScope.launch {
            // Build the event from the stored panel draft for this timer's type.
            val panel = panelDraftFor(timer.kind, child)
            val draft = panel.toEventDraft(timer.kind, child, now)
            val last = eventRepo.latestByType(child, timer.kind)
            when (val dup = DuplicateGuard.check(now, last)) {
                null -> commitSave(timer.kind, child, draft, timer)
                else -> {
                    heldSave = { commitSave(timer.kind, child, draft, timer) }
                    duplicatePrompt.value = DuplicatePrompt(dup.message, dup.lastEvent.localUuid)
                }
            }
        }
    }

    fun discardTimer(timer: RunningTimer) {
        BbLog.d(TAG_UI, "strip discard ${timer.kind.name} localId=${timer.localId}")
        viewModelScope.launch {
            timerRepo.discard(timer)
            // Refresh widgets so they drop the discarded timer.
            WidgetRefresher.refreshAll(appContext)
            // Close the panel of the discarded timer's kind and store its draft collapsed.
            val open = openPanel.value
            // Only a panel of the discarded timer's kind is closed. Its draft is stored under
            // the timer's child.
            if (open != null && open.type == timer.kind) {
                openPanel.value = null
                quickActions.savePanel(
                    timer.childId,
                    open.type.name,
                    open.draft.copy(open = false),
                )
            }
        }
    }

    /** Duplicate-save confirm: run the held save. */
    fun onDuplicateAdd() {
        BbLog.d(TAG_UI, "duplicate prompt: add")
        duplicatePrompt.value = null
        // Take the held save and clear it before launching, so a second confirm tap finds null
        // and cannot run the same save twice.
        val save = heldSave
        heldSave = null
        if (save != null) viewModelScope.launch { save() }
    }

    fun onDuplicateDismiss() {
        BbLog.d(TAG_UI, "duplicate prompt: dismiss")
        duplicatePrompt.value = null
        // Dismissing drops the held save without running it.
        heldSave = null
    }

    internal suspend fun commitSave(
        type: EventType,
        childId: String,
        draft: EventDraft,
        timer: RunningTimer?,
    ) {
        val event =
            if (type.isTimed) {
                // A timed type with no passed timer and no running one returns here, so
                // nothing is saved, no event is emitted, and the panel and its stored draft
                // stay as they are.
                val running = timer ?: timerRepo.findRunning(type, childId) ?: return
                timerRepo.stopAndSave(running, draft)
            } else {
                eventRepo.create(draft)
            }
        // tryEmit never suspends. Once the 4 extra buffer slots are full and undelivered, this
        // event is not delivered.
        _events.tryEmit(DashboardEvent.EntryCreated(event.localUuid))
        // Remember the feeding type and method chosen for this child.
        if (type == EventType.FEEDING && draft.feedingType != null && draft.feedingMethod != null) {
            quickActions.rememberFeeding(
                childId,
                draft.feedingType,
                draft.feedingMethod,
            )
        }
        // Saving clears this panel's stored draft.
        quickActions.clearPanel(childId, type.name)
        // Only this type's panel closes. A different open panel is left as it is.
        if (openPanel.value?.type == type) openPanel.value = null
        WidgetRefresher.refreshAll(appContext)
    }

    /** Open [type]'s panel for [childId]: collapse any other panel and restore the target's draft. */
    internal suspend fun openPanelFor(
        type: EventType,
        childId: String,
    ) {
        BbLog.d(TAG_UI, "openPanelFor ${type.name} child=$childId")
        // Store the panel being left, collapsed, so its fields survive the switch.
        openPanel.value?.let { leaving ->
            if (leaving.type != type) {
                quickActions.savePanel(
                    childId,
                    leaving.type.name,
                    leaving.draft.copy(open = false),
                )
            }
        }
        val saved = panelDraftFor(type, childId)
        val open = saved.copy(open = true)
        // The target's stored draft is marked open, so it restores expanded next time.
        quickActions.savePanel(childId, type.name, open)
        val running = if (type.isTimed) timerRepo.findRunning(type, childId) else null
        val state = openPanel.value
        if (state != null && state.type == type) {
            // Already open: keep the live draft and attach the running timer if it has none.
            BbLog.d(
                TAG_UI,
                "openPanelFor ${type.name}: already open, keeping live draft, timer ${running?.localId ?: state.timer?.localId}",
            )
            // An already attached timer wins over the one just looked up.
            openPanel.value = state.copy(timer = state.timer ?: running)
            return
        }
        // New panel: open it from the stored draft.
        openPanel.value = OpenPanel(type = type, draft = open, timer = running)
        BbLog.d(
            TAG_UI,
            "openPanel set ${type.name} timer=${running?.localId}",
        )
    }

    // ── prefill resolution ─────────────────────────────────────────────────────

    private suspend fun panelDraftFor(type: EventType, childId: String): PanelDraft {
        val saved = quickActions.panel(childId, type.name) ?: PanelDraft()
        // Only a FEEDING panel with no saved feeding type gets the child's default type and
        // method. Saved choices are never overwritten.
        if (type != EventType.FEEDING || saved.feedingType != null) return saved
        val d = quickActions.feedingDefault(childId)
        return saved.copy(feedingType = d.typeWire, feedingMethod = d.methodWire)
    }

    override fun onSavePanel() = savePanel()
    override fun onFeedingTypeChange(wire: String) = onPanelFeedingTypeChange(wire)
    override fun onFeedingMethodChange(wire: String) = onPanelFeedingMethodChange(wire)
    override fun onAmountChange(text: String) = onPanelAmountChange(text)
    override fun onWetToggle() = onPanelWetToggle()
    override fun onSolidToggle() = onPanelSolidToggle()
    override fun onColorChange(wire: String) = onPanelColorChange(wire)
    override fun onNoteChange(text: String) = onPanelNoteChange(text)
    override fun onMilestoneChange(text: String) = onPanelMilestoneChange(text)
    override fun onTextChange(text: String) = onPanelTextChange(text)
    override fun onStartAdjustStepped(minutesAgoDelta: Long) =
        onPanelStartAdjustStepped(minutesAgoDelta)
    override fun onStartTimePicked(millis: Long) = onPanelStartTimePicked(millis)

    // ── older timeline ─────────────────────────────────────────────────────────

    fun loadOlder() {
        // Stops after two successful refreshes in a row that added no rows. A failed refresh or
        // any growth resets the counter to 0, so one empty fetch does not end paging for good.
        if (loadingOlder.value || starvedOlderLoads >= 2) return
        val state = uiState.value
        if (state.timeline.size < state.totalTimelineCount) {
            // More rows are already cached locally; just reveal them.
            visibleCount.value += TIMELINE_PAGE
            return
        }
        viewModelScope.launch {
            loadingOlder.value = true
            try {
                val before = state.totalTimelineCount
                // Each network load asks for 20 more rows per type than the last. The raised limit
                // is kept even when the refresh fails.
                fetchedLimitPerType += TIMELINE_PAGE_PER_TYPE
                val result = eventRepo.refresh(fetchedLimitPerType)
                // Compares against the refreshed state, not the snapshot taken before launching.
                val grew = uiState.value.totalTimelineCount > before
                starvedOlderLoads = if (result is EventRepository.RefreshResult.Success && !grew) {
                    starvedOlderLoads + 1
                } else {
                    0
                }
                visibleCount.value += TIMELINE_PAGE
            } finally {
                loadingOlder.value = false
            }
        }
    }

    // ── Row tap → edit sheet ───────────────────────────────────────────────────

    /** Browser deep link for [event] (the BabyBuddy web-UI page), or null when it
     *  has none: not yet synced (no serverId) or not a Baby Buddy backend/serverUrl. */
    fun webUrlFor(event: Event): String? {
        if (uiState.value.backend != Backend.BABYBUDDY) return null
        val id = event.serverId ?: return null
        val base = uiState.value.serverUrl ?: return null
        // trimEnd keeps a base ending in '/' from producing '//'.
        return base.trimEnd('/') + "/${event.type.uiPath}/$id/"
    }

    /**
     * A row was tapped. Reloads the event from the repository and opens the edit
     * sheet for it; FAILED rows additionally get the failure reason.
     */
    fun onTimelineRowTapped(event: Event) {
        BbLog.d(TAG_UI, "edit open ${event.type.name} ${event.localUuid}")
        viewModelScope.launch {
            // Rereads the stored row so the sheet shows current data. If the row is gone, no sheet
            // opens.
            val local = eventRepo.event(event.localUuid) ?: return@launch
            editState.value = EditState(
                local,
                local.toDraft(),
                if (local.syncState == SyncState.FAILED) presentFailure(local).reason else null,
            )
        }
    }

    fun closeEdit() { editState.value = null }

    /** Generic transform over the sheet's draft (no-op when the sheet is closed). */
    fun onEditDraftChange(transform: (EventDraft) -> EventDraft) {
        val s = editState.value ?: return
        editState.value = s.copy(draft = transform(s.draft))
    }

    fun onEditStartTimeSet(millis: Long) {
        val s = editState.value ?: return
        if (s.event.type.isTimed) {
            // For timed types moveStart may shift the end too, so both values come from it.
            // Untimed types keep their end untouched.
            val (start, end) = TimeEditLogic.moveStart(s.draft.startMillis, s.draft.endMillis, millis)
            onEditDraftChange { it.copy(startMillis = start, endMillis = end) }
        } else {
            onEditDraftChange { it.copy(startMillis = millis) }
        }
    }

    fun onEditEndTimeSet(millis: Long) {
        onEditDraftChange { it.copy(endMillis = millis) }
    }

    /**
     * The validation reason for [state]'s draft (type fields first, then the times
     * against the server clock), or null when the draft is valid.
     */
    fun editValidationReason(state: EditState): String? {
        val d = state.draft
        // Type-field errors win; the time check runs only when they pass.
        TimeEditLogic.validateTypeFields(
            state.event.type,
            d.wet,
            d.solid,
        )?.let { return it }
        return TimeEditLogic.validate(
            d.startMillis, d.endMillis, state.event.type.isTimed, container.serverClock.nowMillis(),
        )
    }
    // ---- Edit sheet ----
    fun saveEdit() {
        BbLog.d(TAG_UI, "edit save ${currentLogId()}")
        val state = editState.value ?: return
        // An invalid draft leaves the sheet open and saves nothing.
        if (editValidationReason(state) != null) return
        val localUuid = state.event.localUuid
        // The state and its uuid are captured first, so the sheet can close at once while the edit
        // still uses the draft.
        editState.value = null // sheet closes
        viewModelScope.launch {
            eventRepo.edit(localUuid, state.draft)
            WidgetRefresher.refreshAll(appContext)
        }
    }

    // ---- Failed-event actions ----
    fun retryEvent(localUuid: String) {
        BbLog.d(TAG_UI, "entry retry $localUuid")
        // Both the edit sheet and the failure dialog close, so neither keeps showing the entry
        // being acted on.
        editState.value = null
        failureDialog.value = null
        viewModelScope.launch { eventRepo.retry(localUuid) }
    }

    fun deleteEvent(localUuid: String) {
        BbLog.d(TAG_UI, "entry delete $localUuid")
        editState.value = null
        failureDialog.value = null
        viewModelScope.launch {
            eventRepo.delete(localUuid)
            WidgetRefresher.refreshAll(appContext)
        }
    }

    fun onFailureBadgeTapped(event: Event) {
        BbLog.d(TAG_UI, "failure dialog ${event.localUuid}")
        viewModelScope.launch { onFailureBadgeTappedInternal(event) }
    }

    /**
     * The stored failure reason translated by FailureMessage, plus the local uuid of the
     * conflicting entry (looked up in the timeline, else in the repository), if there is one.
     */
    private suspend fun presentFailure(event: Event): FailurePresentation {
        // The stored key may be either the UI path or the API path. An unknown key gives no type,
        // so no clash is looked up.
        val clashType = event.conflictUiPath?.let { key ->
            EventType.entries.find { it.uiPath == key || it.apiPath == key }
        }
        // Needs both the server id and a known type. The timeline is searched first, and the
        // repository only when the timeline lacks the entry.
        val clashEvent = if (event.conflictServerId != null && clashType != null) {
            uiState.value.timeline.find {
                it.type == clashType && it.serverId == event.conflictServerId
            } ?: eventRepo.event(serverLocalUuid(clashType, event.conflictServerId))
        } else null
        return FailurePresentation(
            FailureMessage.translate(
                event.failureReason,
                event.conflictUiPath,
                event.conflictServerId,
                clashEvent,
            ),
            clashEvent?.localUuid,
        )
    }

    internal suspend fun onFailureBadgeTappedInternal(event: Event) {
        // Only failed events open the dialog; taps on any other state do nothing.
        if (event.syncState != SyncState.FAILED) return
        val presentation = presentFailure(event)
        failureDialog.value = FailureDialogState(event, presentation.reason, presentation.clashLocalUuid)
    }

    fun dismissFailureDialog() {
        failureDialog.value = null
    }

    /** From the dialog: open the failing entry itself. */
    fun editFromFailureDialog() {
        val entry = failureDialog.value?.event ?: return
        failureDialog.value = null
        onTimelineRowTapped(entry)
    }

    // ---- Sign out ----
    fun signOut() {
        BbLog.d(TAG_UI, "sign out")
        viewModelScope.launch {
            container.signOut()
            // Emitted only after the container has finished signing out.
            _events.tryEmit(DashboardEvent.SignedOut)
            // The ViewModel may be cleared right after sign-out, so the rest runs in the app scope.
            (appContext.applicationContext as? App)?.applicationScope?.launch {
                WidgetRefresher.refreshAll(appContext)
            }
        }
    }

    // New-entry panel draft → EventDraft ending at `now`.
    private fun PanelDraft.toEventDraft(type: EventType, childId: String, now: Long): EventDraft {
        // Accepts a comma as the decimal separator and clamps negatives to zero, so " 1,5 " gives
        // 1.5 and "-3" gives 0.0; unparseable or blank text gives null.
        val amt = amountText.trim().replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0)
        // Backdates the start by whole minutes, so 15 minutes ago is now minus 900_000 ms; the end
        // is always `now`.
        val startMs = now - startedMinutesAgo * 60_000L
        return EventDraft(
            type = type,
            childId = childId,
            startMillis = startMs,
            endMillis = now,
            feedingType = feedingType,
            feedingMethod = feedingMethod,
            amount = when (type) {
                EventType.FEEDING -> amt
                EventType.CHANGE -> amt
                // Pumping always carries an amount, falling back to 0.0 when the text is blank or
                // unparseable.
                EventType.PUMPING -> amt ?: 0.0
                else -> null
            },
            wet = if (type == EventType.CHANGE) wet else null,
            solid = if (type == EventType.CHANGE) solid else null,
            color = if (type == EventType.CHANGE) color?.takeIf { it.isNotBlank() } else null,
            noteText = if (type == EventType.NOTE) text.trim()
            else noteText.trim().takeIf { it.isNotBlank() },
            milestone = if (type == EventType.TUMMY_TIME) milestone.trim().takeIf { it.isNotBlank() } else null,
            // How far the start was backdated from `now`.
            startAdjustMillis = startedMinutesAgo * 60_000L,
        )
    }

    /** Identity of the event being edited as `Type localUuid`, or "none". */
    private fun currentLogId(): String {
        // With no edit in progress this is null, which yields "none".
        val event = editState.value?.event
        return when {
            event != null -> "${event.type.name} ${event.localUuid}"
            else -> "none"
        }
    }

    internal data class Combined(
        val children: List<Child>,
        val timers: List<RunningTimer>,
        val failedCount: Int,
        val unsentCount: Int,
        val drainActive: Boolean,
    )

    internal data class Combined2(
        val session: Session,
        val isOnline: Boolean,
        val refreshing: Boolean,
        val loadingOlder: Boolean,
        val allSynced: Boolean,
    )

    private data class FailurePresentation(
        val reason: String,
        val clashLocalUuid: String?,
    )

    internal data class UiTail(
        val panel: OpenPanel?,
        val prompt: DuplicatePrompt?,
        val edit: EditState?,
        val failure: FailureDialogState?,
        val window: Int,
    )
}
