/*
 * Declares cloud sign-in and sign-up, both reporting their outcome as a CloudLoginResult.
 */
package app.dravato.data.cloud

/** Sign-in/up against the cloud backend. */
interface CloudAuth {
  suspend fun signIn(username: String, password: String, passphrase: String): CloudLoginResult

  /**
   * Callers may omit contactEmail.
   */
  suspend fun signUp(username: String, password: String, passphrase: String, contactEmail: String = ""): CloudLoginResult
}
