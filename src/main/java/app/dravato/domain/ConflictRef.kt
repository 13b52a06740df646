package app.dravato.domain

/** A link to the server entry a 400 complains about. */
data class ConflictRef(
    /** Resource-type segment of the link, e.g. `feeding`. */
    val uiPath: String,
    val serverId: String,
)
