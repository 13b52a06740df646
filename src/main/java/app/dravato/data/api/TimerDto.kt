/*
 * Serializable timer record in which only id is required and every other field defaults to null
 * when missing.
 */
package app.dravato.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TimerDto(
    val id: Long,
    val child: Long? = null,
    val name: String? = null,
    val start: String? = null,
    val duration: String? = null,
    val user: Long? = null,
)
