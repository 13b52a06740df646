/*
 * Calls the passphrase-visibility handler that the generate and verify toggles also call.
 */
package app.dravato.ui.login

/** Sign-in passphrase eye-toggle. */
internal class CloudSignInPassphraseToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onCloudPassphraseVisibilityToggle()
}
