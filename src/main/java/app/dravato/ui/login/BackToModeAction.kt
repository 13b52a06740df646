package app.dravato.ui.login

/** "Back to mode" action. */
internal class BackToModeAction(private val viewModel: LoginViewModel) : () -> Unit {
    /**
     * Wraps the handler as a plain () -> Unit so it can be passed as a callback.
     */
    override fun invoke() = viewModel.onBackToMode()
}
