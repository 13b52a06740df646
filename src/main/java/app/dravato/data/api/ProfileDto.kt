package app.dravato.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The signed-in user's profile, which carries the API key.
 */
@Serializable
data class ProfileDto(
    val user: User? = null,
    @SerialName("api_key") val apiKey: String? = null,
) {
    @Serializable
    data class User(
        val username: String? = null,
    )
}
