package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The body sent when writing a note.
 */
@Serializable
data class NoteWriteDto(
    val child: Long,
    val note: String,
    val time: String? = null,
)
