package app.dravato.ui.dashboard

/** Sync status shown by the sync chip. */
sealed interface SyncChipState {
    /**
     * Data objects give readable toString and singleton equality without any fields.
     */
    data object AllSynced : SyncChipState
    data object Syncing : SyncChipState
    data object Offline : SyncChipState
    data object Hidden : SyncChipState
}
