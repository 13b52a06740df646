package app.dravato.ui.login

/** Cleartext warning cancel action. */
private class CleartextCancelAction(private val viewModel: LoginViewModel) : () -> Unit {
    /**
     * Shares onCleartextCancel with CleartextCancelAltAction.
     */
    override fun invoke() = viewModel.onCleartextCancel()
}
