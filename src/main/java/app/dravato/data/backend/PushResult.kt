package app.dravato.data.backend

/** Outcome of a [SyncPusher] call. */
sealed interface PushResult {
  /** Create/edit succeeded; [serverId] is the cloud's id for the event. */
  data class Ok(val serverId: String) : PushResult

  /** Delete succeeded. */
  data object Deleted : PushResult

  /** The attempt failed with [error]. */
  data class Err(val error: BackendError) : PushResult
}
