package app.dravato.ui.dashboard

import kotlinx.coroutines.CoroutineScope

/**
 * The given scope is ignored; save runs in the caller's coroutine.
 */
private class DuplicateAddAction(private val save: suspend () -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) = save()
}
