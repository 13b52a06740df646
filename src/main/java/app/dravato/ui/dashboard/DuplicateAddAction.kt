package app.dravato.ui.dashboard

/** Routes a duplicate-add tap to the dashboard viewmodel. */
private class DuplicateAddAction(private val viewModel: DashboardViewModel) : () -> Unit {
    /**
     * Takes no arguments; the viewmodel decides what a duplicate add does.
     */
    override fun invoke() = viewModel.onDuplicateAdd()
}
