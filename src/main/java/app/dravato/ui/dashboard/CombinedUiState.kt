/*
 * Bundles the dashboard's children, running timers, failed and unsent counts, and drain flag into
 * one DashboardViewModel.Combined value.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.Child
import app.dravato.domain.model.RunningTimer

internal fun combinedUiState(
    children: List<Child>,
    timers: List<RunningTimer>,
    failedCount: Int,
    unsentCount: Int,
    drainActive: Boolean,
) = DashboardViewModel.Combined(children, timers, failedCount, unsentCount, drainActive)
