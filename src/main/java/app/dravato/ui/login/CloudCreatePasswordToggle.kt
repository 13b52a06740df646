/*
 * Calls the password-visibility handler that the sign-in and server password toggles also call.
 */
package app.dravato.ui.login

/** Create-account password eye-toggle. */
internal class CloudCreatePasswordToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onPasswordVisibilityToggle()
}
