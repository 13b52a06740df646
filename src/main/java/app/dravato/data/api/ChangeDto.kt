package app.dravato.data.api

import kotlinx.serialization.Serializable

/** Diaper change record. `wet`/`solid` are real bools here. */
@Serializable
data class ChangeDto(
    val id: Long,
    val child: Long,
    val time: String,
    val wet: Boolean,
    val solid: Boolean,
    val color: String? = null,
    val amount: Double? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList(),
)
