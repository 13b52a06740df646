/*
 * Turns a Retrofit HTTP failure into an exception that keeps the status, the body text and the
 * parsed field errors. The message reads "HTTP 400: reason" when validation is present and just
 * "HTTP 400" otherwise.
 */
package app.dravato.data.api

import app.dravato.domain.ConflictPolicy
import app.dravato.domain.DrfError
import retrofit2.HttpException

/**
 * Typed network failure. Carries the HTTP status, the raw body, and the parsed
 * DRF `{field: [reason]}` payload when the body contains per-field errors.
 */
class ApiException(
    val status: Int,
    val rawBody: String?,
    val validation: DrfError?,
) : Exception("HTTP $status${validation?.let { ": ${it.displayReason}" } ?: ""}") {

    companion object {
        /**
         * Wrap an `HttpException` into a typed [ApiException], reading the raw
         * body ONCE (it's a consumable) and parsing DRF field errors from it.
         */
        fun from(e: HttpException): ApiException {
            // If the body can't be read, rawBody is null and the HTTP failure is still returned.
            val rawBody = try {
                e.response()?.errorBody()?.string()
            } catch (_: Exception) {
                null
            }
            // Whatever parse400Body returns for this body, null included, becomes validation.
            return ApiException(e.code(), rawBody, ConflictPolicy.parse400Body(rawBody))
        }
    }
}
