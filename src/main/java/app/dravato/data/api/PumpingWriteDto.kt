package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The body sent when writing a pumping log.
 */
@Serializable
data class PumpingWriteDto(
    val child: Long,
    val start: String,
    val end: String,
    val amount: Double? = null,
    val notes: String? = null,
)
