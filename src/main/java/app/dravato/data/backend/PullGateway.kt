package app.dravato.data.backend

import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity

/**
 * Pulls the signed-in user's data from the cloud into the local Room mirror.
 * Kept separate from [SyncPusher], which only pushes local writes.
 */
interface PullGateway {
  /** The user's children, as mirror rows. Throws [BackendException] on failure. */
  @Throws(BackendException::class)
  suspend fun listChildren(): List<ChildEntity>

  /**
   * Events the server holds for the user, up to [limitPerType] rows per event
   * type, as mirror rows. Throws [BackendException] like [listChildren].
   */
  @Throws(BackendException::class)
  suspend fun pullRecentEvents(limitPerType: Int): List<EventEntity>
}
