/*
 * Adapts a duplicate-add tap into a no-argument viewmodel call, and HeldSave wraps a suspending
 * save as a scope-taking suspend function.
 */
package app.dravato.ui.dashboard

import kotlinx.coroutines.CoroutineScope

/** Routes a duplicate-add tap to the dashboard viewmodel. */
private class DuplicateAddAction(private val viewModel: DashboardViewModel) : () -> Unit {
    override fun invoke() = viewModel.onDuplicateAdd()

    class HeldSave(private val save: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
        // The scope argument is ignored, so invoking only runs the wrapped save.
        override suspend operator fun invoke(scope: CoroutineScope) = save()
    }
}
