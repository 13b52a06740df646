package app.dravato.data.backend

import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity

/** LOCAL [PullGateway]: there is nothing to pull, so every call returns an empty list. */
class LocalPuller : PullGateway {
    /**
     * limitPerType is ignored; the result is empty even for zero or negative limits.
     */
    override suspend fun pullRecentEvents(limitPerType: Int): List<EventEntity> = emptyList()
    override suspend fun listChildren(): List<ChildEntity> = emptyList()
}
