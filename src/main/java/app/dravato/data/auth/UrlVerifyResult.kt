package app.dravato.data.auth

import app.dravato.domain.NormalizedServerUrl

/** Outcome of the server URL reachability check. */
sealed interface UrlVerifyResult {
    /** The server answered; [cleartext] is true for plain `http://`. */
    data class Reached(val url: NormalizedServerUrl, val cleartext: Boolean) : UrlVerifyResult

    data class HttpError(val status: Int) : UrlVerifyResult

    data object Unreachable : UrlVerifyResult
}
