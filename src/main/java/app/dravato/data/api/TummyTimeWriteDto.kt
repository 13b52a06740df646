package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The body sent when writing a tummy time log.
 */
@Serializable
data class TummyTimeWriteDto(
    val child: Long,
    val start: String,
    val end: String,
    val milestone: String? = null,
    val notes: String? = null,
)
