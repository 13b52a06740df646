/*
 * Four sealed cases, three of them data objects; only HttpError carries an Int status.
 */
package app.dravato.data.auth

/** Why a server sign-in failed. */
sealed interface LoginError {
    data object Unreachable : LoginError

    data object BadCredentials : LoginError

    data object NoChildren : LoginError

    data class HttpError(val status: Int) : LoginError
}
