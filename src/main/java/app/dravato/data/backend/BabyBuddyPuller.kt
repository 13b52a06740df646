/*
 * Pulls children and recent events from the remote API and converts them to database entities,
 * turning any API, HTTP or I/O failure into BackendException. Each public method runs inside wrap,
 * which maps status codes through toBackendError.
 */
package app.dravato.data.backend

import app.dravato.data.api.ApiException
import app.dravato.data.api.BabyBuddyApi
import app.dravato.data.db.ChildEntity
import app.dravato.data.db.EventEntity
import app.dravato.data.mapper.toEntity
import retrofit2.HttpException
import java.io.IOException

/**
 * Production [PullGateway] backed by [app.dravato.data.api.BabyBuddyApi] via [apiProvider],
 * re-resolved per call so a base-URL/token change is picked up.
 *
 * [pullRecentEvents] fans out to all six event endpoints **sequentially**, each limited to
 * `limitPerType` results.
 */
class BabyBuddyPuller(private val apiProvider: () -> BabyBuddyApi) : PullGateway {

    /**
     * Getter, not a stored field, so every use calls apiProvider again, once per request within a
     * single pull.
     */
    private val api: BabyBuddyApi get() = apiProvider()

    /**
     * Only the results of one request with limit 100 are mapped; no further pages are fetched
     * here.
     */
    override suspend fun listChildren(): List<ChildEntity> = wrap {
        api.listChildren(limit = 100).results.map { it.toEntity() }
    }

    override suspend fun pullRecentEvents(limitPerType: Int): List<EventEntity> = wrap {
        val out = mutableListOf<EventEntity>()
        // Results are appended in fixed type order, not sorted by time; any failing request aborts
        // the whole pull and discards earlier results.
        out += api.listFeedings(limit = limitPerType, ordering = "-end").results.map { it.toEntity() }
        out += api.listChanges(limit = limitPerType, ordering = "-time").results.map { it.toEntity() }
        out += api.listSleep(limit = limitPerType, ordering = "-end").results.map { it.toEntity() }
        out += api.listNotes(limit = limitPerType, ordering = "-time").results.map { it.toEntity() }
        out += api.listPumping(limit = limitPerType, ordering = "-end").results.map { it.toEntity() }
        out += api.listTummyTimes(limit = limitPerType, ordering = "-start").results.map { it.toEntity() }
        out
    }

    // One place that maps the api's error vocabulary onto BackendException/BackendError.
    private inline fun <T> wrap(block: () -> T): T = try {
        block()
    } catch (e: ApiException) {
        throw BackendException(e.toBackendError())
    } catch (e: HttpException) {
        throw BackendException(ApiException.from(e).toBackendError())
    } catch (e: IOException) {
        throw BackendException(BackendError.Unreachable)
    }

    /**
     * Example: 403 gives AuthExpired, 502 gives ServerError(502), 404 gives Http(404, rawBody).
     */
    private fun ApiException.toBackendError(): BackendError = when (status) {
        401, 403 -> BackendError.AuthExpired
        in 500..599 -> BackendError.ServerError(status)
        else -> BackendError.Http(status, rawBody)
    }
}
