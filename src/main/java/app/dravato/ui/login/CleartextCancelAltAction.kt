package app.dravato.ui.login

/** Second cleartext warning cancel action. */
internal class CleartextCancelAltAction(private val viewModel: LoginViewModel) : () -> Unit {
    /**
     * Calls the same handler as CleartextCancelAction, so either cancel path behaves identically.
     */
    override fun invoke() = viewModel.onCleartextCancel()
}
