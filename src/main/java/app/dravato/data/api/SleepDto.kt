package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * A sleep log. Fields with defaults may be absent from input.
 */
@Serializable
data class SleepDto(
    val id: Long,
    val child: Long,
    val start: String,
    val end: String,
    val notes: String? = null,
)
