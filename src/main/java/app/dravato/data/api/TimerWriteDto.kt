/*
 * Timer payload without id, duration or user, in which every field defaults to null.
 */
package app.dravato.data.api

import kotlinx.serialization.Serializable

@Serializable
data class TimerWriteDto(
    val child: Long? = null,
    val name: String? = null,
    val start: String? = null,
)
