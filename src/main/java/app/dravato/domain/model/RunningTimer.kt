package app.dravato.domain.model

/**
 * A timed event currently in progress. [serverTimerId] may be null.
 */
data class RunningTimer(
  val localId: Long,
  val kind: EventType,
  val childId: String,
  val startedAtMillis: Long,
  val serverTimerId: String?,
)
