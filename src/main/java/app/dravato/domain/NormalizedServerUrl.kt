package app.dravato.domain

/**
 * A normalized server URL. [isCleartext] flags plain `http://`.
 */
data class NormalizedServerUrl(
    val url: String,
    val isCleartext: Boolean,
)
