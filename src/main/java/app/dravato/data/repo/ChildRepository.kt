package app.dravato.data.repo

import app.dravato.data.backend.BackendError
import app.dravato.data.backend.BackendException
import app.dravato.data.backend.PullGateway
import app.dravato.data.db.BabyBuddyDatabase
import app.dravato.data.db.ChildEntity
import app.dravato.data.mapper.toModel
import app.dravato.domain.model.Child
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.io.IOException
import java.util.UUID

/**
 * Child repository. The Room table is the local cache and the source of truth for the UI. Reads
 * ([children]) are reactive off it. [refresh] pulls the child list and upserts it into the cache.
 * [createLocal] adds a client-side profile without a server.
 */
class ChildRepository(
    private val puller: PullGateway,
    private val db: BabyBuddyDatabase,
) {
    /** Reactive local list, as domain models. */
    val children: Flow<List<Child>> = db.childDao().observeAll().map { entities ->
        entities.map { it.toModel() }
    }

    /** Fetch the upstream child roster and upsert it into the local cache. */
    suspend fun refresh(): RefreshResult {
        // Only BackendException and IOException become a Failure; any other exception, including
        // coroutine cancellation, reaches the caller.
        return try {
            val dao = db.childDao()
            val fetched = puller.listChildren()
            // Fetched rows are only written here, so cached children absent from the fetch stay in
            // the table.
            dao.upsertAll(fetched)
            RefreshResult.Success
        } catch (e: BackendException) {
            // Every backend error other than Unreachable and AuthExpired is reported as
            // HTTP_ERROR.
            when (e.error) {
                is BackendError.Unreachable -> RefreshResult.Failure(RefreshResult.Reason.UNREACHABLE)
                is BackendError.AuthExpired -> RefreshResult.Failure(RefreshResult.Reason.AUTH_EXPIRED)
                else -> RefreshResult.Failure(RefreshResult.Reason.HTTP_ERROR)
            }
        } catch (e: IOException) {
            // A raw I/O failure is reported the same as an unreachable server.
            RefreshResult.Failure(RefreshResult.Reason.UNREACHABLE)
        }
    }

    /**
     * Create a child locally only. It exists in the local cache (and so the picker) without a
     * server round-trip.
     */
    suspend fun createLocal(firstName: String, birthDate: String): Child {
        // A fresh random UUID keeps each locally created profile's id distinct from the others
        // made here.
        val localId = UUID.randomUUID().toString()
        val entity = ChildEntity(
            id = localId,
            firstName = firstName.trim(),
            lastName = null,
            birthDate = birthDate,
            birthTime = null,
            slug = "local-$localId", // placeholder for a local-only row
        )
        db.childDao().upsertAll(listOf(entity))
        // The returned model is built from this entity, not re-read from the table.
        return entity.toModel()
    }

    /** Wipe the cache. */
    suspend fun clear() {
        db.childDao().clear()
    }

    sealed interface RefreshResult {
        data object Success : RefreshResult
        data class Failure(val reason: Reason) : RefreshResult
        enum class Reason { UNREACHABLE, AUTH_EXPIRED, HTTP_ERROR }
    }
}
