package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The body sent when writing a feeding.
 */
@Serializable
data class FeedingWriteDto(
    val child: Long,
    val start: String,
    val end: String,
    val type: String,
    val method: String,
    val amount: Double? = null,
    val notes: String? = null,
)
