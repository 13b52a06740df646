package app.dravato.ui.dashboard

import androidx.compose.material3.SnackbarHostState

/** Shows the snackbar telling that a row hasn't synced yet. */
private suspend fun showUnsyncedSnackbar(snackbar: SnackbarHostState) {
    // Suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar("This entry hasn't synced yet.")
}
