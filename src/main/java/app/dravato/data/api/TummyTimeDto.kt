/*
 * Holds one tummy-time entry for kotlinx.serialization, keeping start and end as unparsed strings.
 */
package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; they become null or an empty list.
 */
@Serializable
data class TummyTimeDto(
    val id: Long,
    val child: Long,
    val start: String,
    val end: String,
    val duration: String? = null,
    val milestone: String? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList(),
)
