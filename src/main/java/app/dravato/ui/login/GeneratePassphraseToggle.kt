/*
 * Calls the passphrase-visibility handler that the sign-in and verify toggles also call.
 */
package app.dravato.ui.login

/** Generated-passphrase eye-toggle. */
internal class GeneratePassphraseToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onCloudPassphraseVisibilityToggle()
}
