package app.dravato.data.auth

import app.dravato.domain.NormalizedServerUrl

/** Outcome of a server sign-in; [Success] carries the server and the API key that was stored. */
sealed interface LoginResult {
    data class Success(val server: NormalizedServerUrl, val apiKey: String) : LoginResult

    data class Failure(val error: LoginError) : LoginResult
}
