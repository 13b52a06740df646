/*
 * Holds fixed composable lambdas for the dashboard's button labels, the delete dialog's title and
 * a sync error message. Each one is stored in a val, so every read returns the same lambda
 * instance.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons {

    /**
     * The RowScope receiver lets this be passed straight into a Material button's content slot.
     * The text colour comes from MaterialTheme when the lambda is composed, so it follows the
     * current colour scheme.
     */
    internal val signInButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Sign in",
                color = MaterialTheme.colorScheme.onErrorContainer
            )
        }

    internal val cancelButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Cancel")
        }

    /**
     * This label takes the theme's error colour, as the locally-deleting label below also does.
     */
    internal val deleteButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Delete",
                color = MaterialTheme.colorScheme.error
            )
        }

    /**
     * This has no RowScope receiver, so it fits plain composable slots such as a dialog title.
     */
    internal val deleteDialogTitle: @Composable (() -> Unit) =
        {
            Text(text = "Delete entry?")
        }

    internal val deleteLocallyButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(
                text = "Delete locally",
                color = MaterialTheme.colorScheme.error
            )
        }

    internal val retryButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Retry")
        }

    internal val editButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Edit")
        }

    internal val showEntryButtonContent: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "Show entry")
        }

    /**
     * This is also a plain lambda, usable wherever no row scope is given.
     */
    internal val syncErrorText: @Composable (() -> Unit) =
        {
            Text(text = "Couldn't sync this entry")
        }
}
