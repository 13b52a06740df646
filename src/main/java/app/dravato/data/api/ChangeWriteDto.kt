/*
 * Holds one serializable change entry for a child; wet and solid are required, other details
 * default to null.
 */
package app.dravato.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ChangeWriteDto(
    val child: Long,
    val time: String? = null,
    val wet: Boolean,
    val solid: Boolean,
    val color: String? = null,
    val amount: Double? = null,
    val notes: String? = null,
)
