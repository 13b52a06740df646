package app.dravato.data.backend

/** Collection names used by the cloud backend. */
object CloudCollections {
    const val USERS = "users"
    /**
     * The stored name differs from the constant: "sync_records".
     */
    const val RECORDS = "sync_records"
}
