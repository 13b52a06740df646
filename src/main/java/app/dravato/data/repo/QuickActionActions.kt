package app.dravato.data.repo

import app.dravato.data.prefs.QuickActionStore
import app.dravato.data.prefs.SessionStore
import app.dravato.domain.ServerClock
import app.dravato.domain.StopGuard
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer
import kotlinx.coroutines.flow.firstOrNull

/**
 * Thin wrapper over the repositories the quick-action handler needs: resolve the active child,
 * find/start/discard the running timer of a type, and read the latest event of a type.
 */
class QuickActionActions(
    private val timerRepository: TimerRepository,
    private val eventRepository: EventRepository,
    private val quickActionStore: QuickActionStore,
    private val childRepository: ChildRepository,
    private val sessionStore: SessionStore,
    private val serverClock: ServerClock,
) {
    /** The active child id, falling back to the first known child, or null. */
    suspend fun activeChildId(): String? =
        sessionStore.sessionFlow.firstOrNull()?.activeChildId
            ?: childRepository.children.firstOrNull()?.firstOrNull()?.id

    /** The currently running timer of [kind] for [childId], if any. */
    suspend fun runningTimer(kind: EventType, childId: String): RunningTimer? =
        timerRepository.findRunning(kind, childId)

    /** Start a timer of [kind]. */
    suspend fun startTimer(kind: EventType, childId: String): RunningTimer =
        timerRepository.start(kind, childId)

    /** Discard [timer]. */
    suspend fun discardTimer(timer: RunningTimer) {
        // Discarding never consults stopGuardNeeded, so a caller that wants the long-running
        // confirmation must check it before calling this. Which child a timer belongs to is taken
        // from the timer itself, not from activeChildId.
        timerRepository.discard(timer)
    }

    /** True if stopping [timer] right now needs a confirmation. */
    fun stopGuardNeeded(timer: RunningTimer): Boolean =
        StopGuard.shouldConfirm(serverClock.nowMillis() - timer.startedAtMillis)

    /** The most recent event of [type] for [childId], if any. */
    suspend fun latestEvent(childId: String, type: EventType): Event? =
        eventRepository.latestByType(childId, type)
}
