/*
 * A no-argument function that forwards each call to the view model's passphrase-regenerate
 * handler.
 */
package app.dravato.ui.login

/** Generate-step "Regenerate" action. */
internal class PassphraseRegenerateAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onCloudPassphraseRegenerate()
}
