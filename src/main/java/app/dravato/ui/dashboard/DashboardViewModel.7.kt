package app.dravato.ui.dashboard

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.repo.EventRepository
import app.dravato.data.repo.TimerRepository
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import app.dravato.log.BbLog
import app.dravato.widget.WidgetRefresher
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DashboardViewModel
    constructor(
        internal val appContext: Context,
        internal val eventRepo: EventRepository,
        internal val timerRepo: TimerRepository,
        private val quickActions: QuickActionStore,
    ) : ViewModel(), QuickActionCallbacks {
        private var heldSave: (suspend () -> Unit)? = null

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
                        open.draft.copy(isOpen = false),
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
                if (type.isTimed()) {
                    // A timed type with no passed timer and no running one returns here, so
                    // nothing is saved, no event is emitted, and the panel and its stored draft
                    // stay as they are.
                    val running = timer ?: timerRepo.findRunning(type, childId) ?: return
                    timerRepo.stopAndSave(running, draft)
                } else {
                    eventRepo.create(draft)
                }
            // tryEmit never suspends. Once the 8 extra buffer slots are full and undelivered, this
            // event is not delivered.
            _events.tryEmit(DashboardEvent.EntryCreated(event.localUuid))
            // Remember the feeding type and method chosen for this child.
            if (type == EventType.FEEDING && draft.feedingType != null && draft.feedingMethod != null) {
                quickActions.rememberFeeding(
                    childId,
                    draft.feedingType!!,
                    draft.feedingMethod!!,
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
                        leaving.draft.copy(isOpen = false),
                    )
                }
            }
            val saved = panelDraftFor(type, childId)
            val open = saved.copy(isOpen = true)
            // The target's stored draft is marked open, so it restores expanded next time.
            quickActions.savePanel(childId, type.name, open)
            val running = if (type.isTimed()) timerRepo.findRunning(type, childId) else null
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

        private val _events = MutableSharedFlow<DashboardEvent>(extraBufferCapacity = 8)
        internal val openPanel = MutableStateFlow<OpenPanel?>(null)
        private val duplicatePrompt = MutableStateFlow<DuplicatePrompt?>(null)
        internal val TAG_UI: String
    }
