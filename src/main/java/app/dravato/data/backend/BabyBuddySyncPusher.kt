/*
 * Sends locally recorded baby events to a Baby Buddy server as create, edit or delete calls. Each
 * call picks the endpoint that matches the event type and converts the draft with that type's
 * mapper. Failures come back as a PushResult error instead of being thrown: ApiException,
 * HttpException and IOException are each mapped to a BackendError. Creates and edits share one
 * error wrapper, while deletes handle errors on their own because they must read the HTTP status.
 */
package app.dravato.data.backend

import app.dravato.data.api.ApiException
import app.dravato.data.api.BabyBuddyApi
import app.dravato.data.mapper.toChangeWrite
import app.dravato.data.mapper.toFeedingWrite
import app.dravato.data.mapper.toNoteWrite
import app.dravato.data.mapper.toPumpingWrite
import app.dravato.data.mapper.toSleepWrite
import app.dravato.data.mapper.toTummyTimeWrite
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType

import java.io.IOException

import kotlinx.serialization.json.Json

import retrofit2.HttpException

/**
 * Thin [SyncPusher] wrapper around [BabyBuddyApi] that maps `ApiException`,
 * `HttpException`, and `IOException` into the `PushResult` / `BackendError` taxonomy.
 * 404 on DELETE is treated as success — the target row is already gone,
 * which is the goal of a delete anyway.
 */
class BabyBuddySyncPusher(
    private val apiProvider: () -> BabyBuddyApi,
    private val json: Json,
) : SyncPusher {

    /**
     * The server's numeric id from the create response becomes the serverId, so later edits and
     * deletes can address the row.
     */
    override suspend fun pushCreate(type: EventType, draft: EventDraft): PushResult = wrap {
        val id = when (type) {
            EventType.FEEDING -> apiProvider().createFeeding(draft.toFeedingWrite()).id
            EventType.CHANGE -> apiProvider().createChange(draft.toChangeWrite()).id
            EventType.SLEEP -> apiProvider().createSleep(draft.toSleepWrite()).id
            EventType.NOTE -> apiProvider().createNote(draft.toNoteWrite()).id
            EventType.PUMPING -> apiProvider().createPumping(draft.toPumpingWrite()).id
            EventType.TUMMY_TIME -> apiProvider().createTummyTime(draft.toTummyTimeWrite()).id
        }
        PushResult.Ok(serverId = id.toString())
    }

    /**
     * The serverId must be the decimal string produced by pushCreate, because it is parsed back to
     * a Long for the PATCH path.
     */
    override suspend fun pushEdit(type: EventType, serverId: String, draft: EventDraft): PushResult = wrap {
        val id = serverId.toLong()
        when (type) {
            EventType.FEEDING -> apiProvider().patchFeeding(id, draft.toFeedingWrite())
            EventType.CHANGE -> apiProvider().patchChange(id, draft.toChangeWrite())
            EventType.SLEEP -> apiProvider().patchSleep(id, draft.toSleepWrite())
            EventType.NOTE -> apiProvider().patchNote(id, draft.toNoteWrite())
            EventType.PUMPING -> apiProvider().patchPumping(id, draft.toPumpingWrite())
            EventType.TUMMY_TIME -> apiProvider().patchTummyTime(id, draft.toTummyTimeWrite())
        }
        // A successful PATCH keeps the caller's serverId; the response body is not read.
        PushResult.Ok(serverId = serverId)
    }

    /**
     * This method does not use wrap because the delete calls return a Response whose status code
     * has to be checked here. A non-2xx status does not arrive as an exception.
     */
    override suspend fun pushDelete(type: EventType, serverId: String): PushResult = try {
        val id = serverId.toLong()
        val resp = when (type) {
            EventType.FEEDING -> apiProvider().deleteFeeding(id)
            EventType.CHANGE -> apiProvider().deleteChange(id)
            EventType.SLEEP -> apiProvider().deleteSleep(id)
            EventType.NOTE -> apiProvider().deleteNote(id)
            EventType.PUMPING -> apiProvider().deletePumping(id)
            EventType.TUMMY_TIME -> apiProvider().deleteTummyTime(id)
        }
        // For example, a DELETE that returns 404 yields Deleted. A DELETE that returns 409 yields
        // Err(Http(409, null)), with no body attached.
        if (resp.isSuccessful || resp.code() == 404) PushResult.Deleted
        else PushResult.Err(BackendError.Http(resp.code(), null))
    } catch (api: ApiException) {
        PushResult.Err(api.toBackendError())
    } catch (http: HttpException) {
        PushResult.Err(ApiException.from(http).toBackendError())
    } catch (io: IOException) {
        PushResult.Err(BackendError.Unreachable)
    }

    /**
     * Being inline lets the lambda make the suspend API calls of pushCreate and pushEdit.
     * ApiException is caught first so that its parsed details are kept.
     */
    private inline fun wrap(block: () -> PushResult): PushResult {
        return try {
            block()
        } catch (api: ApiException) {
            PushResult.Err(api.toBackendError())
        } catch (http: HttpException) {
            PushResult.Err(ApiException.from(http).toBackendError())
        } catch (io: IOException) {
            PushResult.Err(BackendError.Unreachable)
        }
    }

    /**
     * The auth check runs first, so a 403 with a token message becomes AuthExpired rather than a
     * generic Http error. For example, status 503 becomes ServerError(503), and status 422 becomes
     * Http(422, rawBody).
     */
    private fun ApiException.toBackendError(): BackendError = when {
        isAuthFailure() -> BackendError.AuthExpired
        // When the body was not parsed into validation details, the reason and conflicting-entry
        // fields stay null and only rawBody is carried.
        status == 400 -> BackendError.Validation(
            rawBody,
            validation?.displayReason,
            validation?.conflictingEntry?.uiPath,
            validation?.conflictingEntry?.serverId,
        )
        status == 404 -> BackendError.NotFound
        status in 500..599 -> BackendError.ServerError(status)
        else -> BackendError.Http(status, rawBody)
    }

    /**
     * Treats a `401`, or a `403` whose body reports an invalid, expired or
     * missing token, as an expired authentication.
     */
    private fun ApiException.isAuthFailure(): Boolean =
        when (status) {
            401 -> true
            403 -> {
                // A null body becomes an empty string, so a 403 without a body is not treated as
                // an auth failure.
                val body = rawBody.orEmpty()
                body.contains("Invalid token", ignoreCase = true) ||
                    body.contains("access has expired", ignoreCase = true) ||
                    body.contains("credentials were not provided", ignoreCase = true)
            }
            else -> false
        }
}
