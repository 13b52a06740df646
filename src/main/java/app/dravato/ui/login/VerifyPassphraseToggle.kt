/*
 * Calls the passphrase-visibility handler that the sign-in and generate toggles also call.
 */
package app.dravato.ui.login

/** Verify-step passphrase eye-toggle. */
internal class VerifyPassphraseToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onCloudPassphraseVisibilityToggle()
}
