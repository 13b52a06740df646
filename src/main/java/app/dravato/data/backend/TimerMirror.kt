package app.dravato.data.backend

import app.dravato.domain.model.EventType

/**
 * Mirrors running timers to the cloud backend. [listForChild] and [create]
 * throw [BackendException] on failure.
 */
interface TimerMirror {
  /** Timers the server currently holds for [childId]. */
  @Throws(BackendException::class)
  suspend fun listForChild(childId: String): List<ServerTimer>

  /** Creates a server timer and returns its id. */
  @Throws(BackendException::class)
  suspend fun create(childId: String, kind: EventType, startIso: String): String

  /** Deletes the server timer [serverTimerId]. */
  suspend fun delete(serverTimerId: String)
}
