package app.dravato.ui.dashboard

/** Routes a child selection to the dashboard viewmodel. */
private class ChildSelectAction(private val viewModel: DashboardViewModel) : (String) -> Unit {
    /**
     * The child string is passed through as given, with no check here.
     */
    override fun invoke(child: String) = viewModel.selectChild(child)
}
