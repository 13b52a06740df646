package app.dravato.data.cloud

/** Result of a cloud sign-in/up; [Success] carries the decrypted DEK in memory. */
sealed interface CloudLoginResult {
  /**
   * dek is a ByteArray, so equals and hashCode compare it by reference.
   */
  data class Success(val token: String, val envelope: String, val username: String, val userId: String, val dek: ByteArray) : CloudLoginResult

  data class Failure(val error: CloudError) : CloudLoginResult
}
