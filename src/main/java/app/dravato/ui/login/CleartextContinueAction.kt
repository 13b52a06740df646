/*
 * A no-argument function that forwards each call to the view model's cleartext-continue handler.
 */
package app.dravato.ui.login

/** Cleartext warning continue action. */
internal class CleartextContinueAction(private val viewModel: LoginViewModel) : () -> Unit {
    override fun invoke() = viewModel.onCleartextContinue()
}
