package app.dravato.data.backend

/** Collection names used by the cloud backend. */
object CloudCollections {
    const val USERS = "users"
    /** The encrypted entry and child records. */
    const val RECORDS = "sync_records"
}
