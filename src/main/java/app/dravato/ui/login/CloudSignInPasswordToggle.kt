/*
 * Calls the password-visibility handler that the create-account and server toggles also call.
 */
package app.dravato.ui.login

/** Sign-in password eye-toggle. */
internal class CloudSignInPasswordToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onPasswordVisibilityToggle()
}
