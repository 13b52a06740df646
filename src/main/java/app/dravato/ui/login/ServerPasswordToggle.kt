/*
 * Calls the password-visibility handler that both cloud password toggles also call.
 */
package app.dravato.ui.login

/** Server password eye-toggle. */
internal class ServerPasswordToggle(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onPasswordVisibilityToggle()
}
