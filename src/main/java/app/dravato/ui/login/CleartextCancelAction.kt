package app.dravato.ui.login

/** Cleartext warning cancel action. */
internal class CleartextCancelAction(private val viewModel: LoginViewModel) : () -> Unit {
    /**
     * Shares onCleartextCancel with CleartextCancelAltAction.
     */
    override fun invoke() = viewModel.onCleartextCancel()
}
