/*
 * Packs the session, online, refreshing, older-page loading and all-synced flags into one
 * DashboardViewModel.Combined2 value.
 */
package app.dravato.ui.dashboard

import app.dravato.data.prefs.Session

internal fun combinedUiState2(
    session: Session,
    isOnline: Boolean,
    refreshing: Boolean,
    loadingOlder: Boolean,
    allSynced: Boolean,
) = DashboardViewModel.Combined2(session, isOnline, refreshing, loadingOlder, allSynced)
