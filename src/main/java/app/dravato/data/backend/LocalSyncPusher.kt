package app.dravato.data.backend

import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType
import java.util.UUID

/**
 * LOCAL pusher: every "remote write" succeeds trivially. A create mints a
 * random UUID as its id; edits keep the given id.
 */
class LocalSyncPusher : SyncPusher {
    /**
     * Each call mints a new UUID, so repeating one create yields two different ids.
     */
    override suspend fun pushCreate(type: EventType, draft: EventDraft): PushResult =
        PushResult.Ok(UUID.randomUUID().toString())

    override suspend fun pushEdit(type: EventType, serverId: String, draft: EventDraft): PushResult =
        PushResult.Ok(serverId)

    /**
     * serverId is not checked: an id that was never created still reports Deleted.
     */
    override suspend fun pushDelete(type: EventType, serverId: String): PushResult = PushResult.Deleted
}
