/*
 * Treats the dashboard state as ready once it has an active child.
 */
package app.dravato.ui.dashboard

private class DashboardReadyCheck : suspend (DashboardUiState) -> Boolean {
    override suspend fun invoke(state: DashboardUiState) = state.activeChild != null
}
