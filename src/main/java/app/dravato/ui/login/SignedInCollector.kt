package app.dravato.ui.login

import kotlinx.coroutines.flow.FlowCollector

/** Invokes [onSignedIn] when a [LoginEvent.SignedIn] event arrives. */
internal class SignedInCollector(private val onSignedIn: () -> Unit) : FlowCollector<LoginEvent> {
    /**
     * Every SignedIn emission calls onSignedIn again, and repeats are not filtered here.
     */
    override suspend fun emit(value: LoginEvent) {
        // The when is checked for exhaustiveness over the sealed interface, so a new LoginEvent
        // subtype must be handled here before this compiles.
        when (value) { LoginEvent.SignedIn -> onSignedIn() }
    }
}
