package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * A note for a child, with an optional image and tags.
 */
@Serializable
data class NoteDto(
    val id: Long,
    val child: Long,
    val note: String,
    val time: String,
    val image: String? = null,
    val tags: List<String> = emptyList(),
)
