package app.dravato.ui.dashboard

import app.dravato.data.prefs.Session

/**
 * Four Booleans are passed by position here, so reordering them would silently swap fields.
 */
internal fun combinedUiState2(
    session: Session,
    activeChildId: Boolean,
    hasUnconfirmed: Boolean,
    isOnline: Boolean,
    isSyncing: Boolean,
) = DashboardViewModel.Combined2(session, activeChildId, hasUnconfirmed, isOnline, isSyncing)
