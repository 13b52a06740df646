/*
 * Two dashboard composables for offline sync problems: a dialog for an edit that failed to sync,
 * and a banner shown when the session has expired. Both take their data from parameters and report
 * every user action through callbacks, so the caller decides what each choice does. The dialog's
 * only state of its own is a flag that opens a second delete-confirmation dialog. The banner holds
 * no state.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dravato.R
import app.dravato.domain.FailureMessage
import app.dravato.ui.dialogTestTags

/**
 * Action dialog for a failed edit. It shows the reason and the user's choices; Edit / Retry /
 * Delete behaviour is supplied by the caller. "Delete" needs a second tap to confirm.
 */
@Composable
fun FailureDialog(
    state: FailureDialogState,
    onEdit: () -> Unit,
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onShowClash: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Kept across recompositions by remember, but reset when FailureDialog leaves composition, so
    // a reopened dialog always starts without the confirm step.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Back presses and outside taps only call onDismiss. Edit is the primary button, and the other
    // choices sit together in the dismiss slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.dialogTestTags()
            .testTag("edit/failure_dialog"),
        title = ComposableSingletons.syncErrorText,
        text = { Text(text = state.reason) },
        confirmButton = {
            Button(
                onClick = onEdit, modifier = Modifier.testTag("edit/failure_dialog/edit"),
            ) { ComposableSingletons.editButtonContent(this) }
        },
        dismissButton = {
            Row {
                // Shown only when the failure names a clashing local entry. The null check lets
                // the UUID be passed on as a non-null String.
                if (state.clashLocalUuid != null) {
                    // onDismiss runs before onShowClash, so this dialog is closed before the
                    // caller moves to the clashing entry.
                    TextButton(
                        onClick = {
                            onDismiss()
                            onShowClash(state.clashLocalUuid)
                        },
                    ) { ComposableSingletons.showEntryButtonContent(this) }
                }
                // Retry goes straight to the caller without a confirmation step. This dialog does
                // not close itself, so the caller must hide it if needed.
                TextButton(
                    onClick = onRetry, modifier = Modifier.testTag("edit/failure_dialog/retry"),
                ) { ComposableSingletons.retryButtonContent(this) }
                // Tapping Delete does not call onDelete. It only raises the flag, so nothing is
                // deleted until the second dialog is confirmed.
                TextButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.testTag("edit/failure_dialog/delete"),
                ) { ComposableSingletons.deleteButtonContent(this) }
            }
        },
    )
    // The confirmation opens as a second dialog, while the failure dialog stays composed beneath
    // it.
    if (showDeleteConfirm) {
        // Dismissing or cancelling clears the flag without calling onDelete. Confirming clears the
        // flag first, then calls onDelete.
        AlertDialog(
            modifier = Modifier.dialogTestTags()
                .testTag("edit/failure_dialog/delete_confirm"),
            onDismissRequest = { showDeleteConfirm = false },
            title = ComposableSingletons.deleteDialogTitle,
            text = {
                Text(
                    // An offline create never reached the server, so deleting it is local-only.
                    if (state.event.serverId == null) {
                        "This removes it from this device. It was never synced."
                    } else {
                        "This removes it from the app and the server."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { showDeleteConfirm = false; onDelete() },
                ) {
                    // A never-synced entry only goes from this device.
                    if (state.event.serverId == null) {
                        ComposableSingletons.deleteLocallyButtonContent(this)
                    } else {
                        // A synced entry uses the same delete label as the first dialog's Delete
                        // button.
                        ComposableSingletons.deleteButtonContent(this)
                    }
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { ComposableSingletons.cancelButtonContent(this) }
            },
        )
    }
}

/**
 * Shown when the authenticated session is gone; asks the user to sign in again.
 * [unsentCount] is the number of events that have not been sent yet.
 */
@Composable
fun SessionExpiredBanner(
    unsentCount: Int,
    onSignIn: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier is applied first, and then full width, 4dp vertical padding and the
    // test tag are added.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp)
            .testTag("dashboard/session_expired"),
        color = MaterialTheme.colorScheme.errorContainer,
        shape = MaterialTheme.shapes.small,
    ) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only: with a null contentDescription, screen readers rely on the message
            // text.
            Icon(
                painterResource(R.drawable.ic_bb_warning),
                contentDescription = null,
                Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.onErrorContainer,
            )
            // weight(1f) gives the message the width left over after the icon and the button, so
            // the button stays at the end even when the message is long.
            Text(
                FailureMessage.sessionExpired(unsentCount),
                modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
            // Only reports the tap. The banner stays visible until the caller stops showing it.
            TextButton(onClick = onSignIn) { ComposableSingletons.signInButtonContent(this) }
        }
    }
}
