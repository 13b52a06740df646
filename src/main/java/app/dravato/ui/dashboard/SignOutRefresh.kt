package app.dravato.ui.dashboard

import app.dravato.widget.WidgetRefresher

/**
 * This uses the view model's appContext, so it needs no screen context and can run after the
 * screen closes.
 */
internal suspend fun DashboardViewModel.signOutRefresh() {
    // Refresh every home-screen widget after signing out.
    WidgetRefresher.refreshAll(appContext)
}
