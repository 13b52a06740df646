package app.dravato.data.api

import kotlinx.serialization.Serializable

/**
 * The paged list envelope: [count] is the server's total, whatever limit/offset asked for, and
 * [results] holds this page.
 */
@Serializable
data class PaginatedDto<T>(
    val count: Int,
    val results: List<T>,
)
