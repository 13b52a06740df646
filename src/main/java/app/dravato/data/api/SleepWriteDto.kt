package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The body sent when writing a sleep log.
 */
@Serializable
data class SleepWriteDto(
    val child: Long,
    val start: String,
    val end: String,
    val notes: String? = null,
)
