package app.dravato.data.api

import kotlinx.serialization.Serializable

//feeding
@Serializable
data class FeedingDto(
    val id: Long,
    val child: Long,
    val start: String,
    val end: String,
    val duration: String? = null,
    val type: String,
    val method: String,
    val amount: Double? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList()
)
