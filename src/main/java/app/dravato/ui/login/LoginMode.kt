package app.dravato.ui.login

/** Login mode tabs. */
enum class LoginMode {
    /**
     * Declaration order fixes each entry's ordinal and its position in entries.
     */
    DEVICE,
    SERVER,
    CLOUD,
}
