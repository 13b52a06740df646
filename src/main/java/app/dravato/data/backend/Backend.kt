package app.dravato.data.backend

/** The kinds of backend the app can be built against. */
enum class Backend {
    BABYBUDDY,

    /**
     * LOCAL is served by LocalPuller and LocalSyncPusher, which never contact a server.
     */
    LOCAL,

    CLOUD,
}
