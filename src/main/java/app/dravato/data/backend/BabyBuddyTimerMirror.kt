package app.dravato.data.backend

import app.dravato.data.api.ApiException
import app.dravato.data.api.BabyBuddyApi
import app.dravato.data.api.TimerWriteDto
import app.dravato.domain.model.EventType
import java.io.IOException
import retrofit2.HttpException

/**
 * [TimerMirror] backed by the Baby Buddy timers API: create a timer, delete it,
 * and list the timers of one child.
 */
class BabyBuddyTimerMirror(
    /** Resolved on every call rather than once at construction. */
    private val apiProvider: () -> BabyBuddyApi,
) : TimerMirror {

    /**
     * childId.toLong() throws NumberFormatException for a non-numeric id, and wrap does not catch
     * it, so it escapes unchanged.
     */
    override suspend fun create(childId: String, kind: EventType, startIso: String): String = wrap {
        val timer = apiProvider().createTimer(
            TimerWriteDto(childId.toLong(), kind.serverTimerName, startIso),
        )
        timer.id.toString()
    }

    override suspend fun delete(serverTimerId: String) {
        try {
            val response = apiProvider().deleteTimer(serverTimerId.toLong())
            // 404 = already gone: that's a successful stop, not an error.
            if (!response.isSuccessful && response.code() != 404) {
                // This exception is not among the catches below, so it reaches the caller as
                // IllegalStateException, not BackendException.
                throw IllegalStateException("Check failed.")
            }
        } catch (e: ApiException) {
            throw BackendException(e.toBackendError())
        } catch (e: HttpException) {
            throw BackendException(ApiException.from(e).toBackendError())
        } catch (e: IOException) {
            throw BackendException(BackendError.Unreachable)
        }
    }

    override suspend fun listForChild(childId: String): List<ServerTimer> = wrap {
        apiProvider().listTimers(childId.toLong(), 100).results.map { timer ->
            ServerTimer(
                timer.id.toString(),
                timer.name,
                timer.child?.toString(),
                timer.start,
            )
        }
    }

    /**
     * Being inline lets the block call suspend API methods from the calling suspend function.
     */
    private inline fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (e: ApiException) {
        throw BackendException(e.toBackendError())
    } catch (e: HttpException) {
        throw BackendException(ApiException.from(e).toBackendError())
    } catch (e: IOException) {
        // Every IOException becomes Unreachable, whatever its cause.
        throw BackendException(BackendError.Unreachable)
    }

    /** 5xx maps to [BackendError.ServerError], any other status to [BackendError.Http]. */
    private fun ApiException.toBackendError(): BackendError = when {
        // For example, 503 becomes ServerError(503), while 404 becomes Http(404, rawBody), not
        // NotFound.
        status in 500..599 -> BackendError.ServerError(status)
        else -> BackendError.Http(status, rawBody)
    }
}
