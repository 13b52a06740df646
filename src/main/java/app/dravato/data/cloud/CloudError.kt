/*
 * Lists the typed cloud failures; only HTTP carries data, the response status code.
 */
package app.dravato.data.cloud

/** Typed cloud failure. */
sealed interface CloudError {
  data object USERNAME_TAKEN : CloudError

  data class HTTP(val status: Int) : CloudError

  data object BAD_CREDENTIALS : CloudError

  data object UNREACHABLE : CloudError

  data object WRONG_PASSPHRASE : CloudError
}
