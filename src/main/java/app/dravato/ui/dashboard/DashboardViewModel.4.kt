package app.dravato.ui.dashboard

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.AppContainer
import app.dravato.data.prefs.QuickActionStore
import app.dravato.log.BbLog
import app.dravato.widget.WidgetRefresher
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DashboardViewModel(
    private val container: AppContainer,
    /** Application context for WidgetRefresher calls. */
    private val appContext: Context,
    /** Period of the foreground pull loop. */
    private val resumePullPeriodMs: Long,
) : ViewModel(), QuickActionCallbacks {

    private val quickActions: QuickActionStore = container.quickActionStore

    private val activeChildId = MutableStateFlow<String?>(null)
    private val openPanel = MutableStateFlow<OpenPanel?>(null)

    private val TAG_UI = BbLog.TAG_UI

    private val resumed = AtomicBoolean(false)
    private val refreshMutex = Mutex()

    /**
     * The running periodic pull loop, or null. Volatile so the pause callback and the
     * pull coroutine see the same reference.
     */
    @Volatile
    private var periodicPullJob: Job? = null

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
}
