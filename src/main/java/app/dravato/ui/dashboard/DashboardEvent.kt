/*
 * Dashboard events form a closed set: an entry created, carrying its localUuid string, or a
 * sign-out.
 */
package app.dravato.ui.dashboard

sealed interface DashboardEvent {
    data class EntryCreated(val localUuid: String) : DashboardEvent
    data object SignedOut : DashboardEvent
}
