package app.dravato.ui.login

/** Banner states shown on the login screen. */
enum class LoginBanner {
    /**
     * Adding or reordering entries shifts the ordinals of the later entries.
     */
    UNREACHABLE,
    BAD_CREDENTIALS,
    NO_CHILDREN,
    HTTP_ERROR,
    SESSION_EXPIRED,
    USERNAME_TAKEN,
    WRONG_PASSPHRASE,
}
