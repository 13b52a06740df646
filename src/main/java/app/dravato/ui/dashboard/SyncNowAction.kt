package app.dravato.ui.dashboard

/** Runs an immediate sync from the header action. */
private class SyncNowAction(private val viewModel: DashboardViewModel) : () -> Unit {
    /**
     * Fires on every tap, with no debouncing at this level.
     */
    override fun invoke() = viewModel.syncNow()
}
