package app.dravato.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A child on the account. lastName and birthTime may be absent or null.
 */
@Serializable
data class ChildDto(
    val id: Long,
    @SerialName("first_name") val firstName: String,
    @SerialName("last_name") val lastName: String? = null,
    val slug: String,
    @SerialName("birth_date") val birthDate: String,
    @SerialName("birth_time") val birthTime: String? = null,
)
