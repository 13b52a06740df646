package app.dravato.ui.login

/** Generate-step "Create my own" action. */
internal class PassphraseCreateOwnAction(private val viewModel: LoginViewModel) : () -> Unit {
    /**
     * Exposes onCloudPassphraseCreateOwn as a plain callback for the generate step.
     */
    override fun invoke() = viewModel.onCloudPassphraseCreateOwn()
}
