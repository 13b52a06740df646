package app.dravato.data.backend

import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType

/**
 * Pushes local event writes to the cloud. Results, including failures, come
 * back as a [PushResult].
 */
interface SyncPusher {
  /** Create [draft] of [type] on the server; returns the server's id on [PushResult.Ok]. */
  suspend fun pushCreate(type: EventType, draft: EventDraft): PushResult

  /** Edit the server copy identified by [serverId]. */
  suspend fun pushEdit(type: EventType, serverId: String, draft: EventDraft): PushResult

  /** Delete the server copy identified by [serverId]. */
  suspend fun pushDelete(type: EventType, serverId: String): PushResult
}
