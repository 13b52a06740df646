package app.dravato.ui.login

/** Steps of the login flow. */
enum class LoginStep {
    /**
     * Reordering entries changes their ordinals and the iteration order of entries.
     */
    MODE,
    DEVICE_CHILD,
    URL,
    CREDENTIALS,
    CLOUD_ENTRY,
}
