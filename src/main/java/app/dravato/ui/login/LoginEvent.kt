package app.dravato.ui.login

/** One-shot events the login view reacts to. */
sealed interface LoginEvent {
    /**
     * A data object carries no payload, and every emission is the same singleton instance.
     */
    data object SignedIn : LoginEvent
}
