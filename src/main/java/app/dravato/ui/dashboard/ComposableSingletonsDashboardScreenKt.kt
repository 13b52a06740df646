package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable slot contents used by DashboardScreen.
object ComposableSingletonsDashboardScreenKt {
    /**
     * Each lambda here is built once and reused, so every recomposition gets the same instance and
     * callers can skip work. This one draws nothing inside its box.
     */
    internal val emptyIndicator: @Composable BoxScope.() -> Unit = { }

    internal val signOutDialogTitle: @Composable () -> Unit = { Text(text = "Sign out?") }

    /**
     * The color is read from MaterialTheme during composition, so it follows the active theme's
     * error color.
     */
    internal val signOutButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign out",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    internal val duplicateDialogTitle: @Composable () -> Unit = {
        Text(text = "Already logged?")
    }

    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    internal val viewLastEntryButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "View last entry")
    }

    /**
     * The glyph is a single character, and the titleLarge style is what makes it large enough to
     * read as a menu icon.
     */
    internal val overflowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "⋮",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val signOutMenuText: @Composable () -> Unit = { Text(text = "Sign out") }

    internal val helpMenuText: @Composable () -> Unit = { Text(text = "Help") }

    internal val aboutMenuText: @Composable () -> Unit = {
        Text(text = "About")
    }
}
