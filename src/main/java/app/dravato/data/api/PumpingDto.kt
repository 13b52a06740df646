/*
 * Holds one pumping record as kotlinx-serializable data; duration, amount, notes and tags may be
 * absent from input.
 */
package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * Start and end are required and kept as raw strings, never parsed into times here.
 */
@Serializable
data class PumpingDto(
    val id: Long,
    val child: Long,
    val start: String,
    val end: String,
    val duration: String? = null,
    val amount: Double? = null,
    val notes: String? = null,
    val tags: List<String> = emptyList(),
)
