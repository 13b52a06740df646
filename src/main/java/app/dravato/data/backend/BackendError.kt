/*
 * Closed set of backend failure cases that BackendException carries; being sealed, a when over it
 * can cover every case without an else branch.
 */
package app.dravato.data.backend

sealed interface BackendError {
    data object NotFound : BackendError
    data object AuthExpired : BackendError
    data class Http(val status: Int, val rawBody: String?) : BackendError
    data class Validation(
        val rawBody: String?,
        val displayReason: String?,
        val conflictUiPath: String? = null,
        val conflictServerId: String? = null,
    ) : BackendError
    /**
     * The timer mirror uses this for statuses 500 to 599 and Http for all others.
     */
    data class ServerError(val status: Int) : BackendError
    data object Unreachable : BackendError
}
