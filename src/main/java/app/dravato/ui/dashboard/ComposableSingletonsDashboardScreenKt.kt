package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable slot contents used by DashboardScreen.
object `ComposableSingletons$DashboardScreenKt` {
    /**
     * Each lambda here is built once and reused, so every recomposition gets the same instance and
     * callers can skip work. The name's integer must stay distinct from the others. This one draws
     * nothing inside its box.
     */
    internal val `lambda$1534742829`: @Composable BoxScope.() -> Unit = { }

    internal val `lambda$2145194918`: @Composable () -> Unit = { Text(text = "Sign out?") }

    /**
     * The color is read from MaterialTheme during composition, so it follows the active theme's
     * error color.
     */
    internal val `lambda$1714350157`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Sign out",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda$_421533045`: @Composable RowScope.() -> Unit = { Text(text = "Cancel") }

    internal val `lambda$_611929172`: @Composable () -> Unit = {
        Text(text = "Already logged?")
    }

    internal val `lambda$_1203119552`: @Composable RowScope.() -> Unit = {
        Text(text = "Add")
    }

    internal val `lambda$616385745`: @Composable RowScope.() -> Unit = {
        Text(text = "View last entry")
    }

    /**
     * The glyph is a single character, and the titleLarge style is what makes it large enough to
     * read as a menu icon.
     */
    internal val `lambda$1235692178`: @Composable RowScope.() -> Unit = {
        Text(
            text = "⋮",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    internal val `lambda$1534045994`: @Composable () -> Unit = { Text(text = "Sign out") }

    internal val `lambda$_793338029`: @Composable () -> Unit = { Text(text = "Help") }

    internal val `lambda$_80140110`: @Composable () -> Unit = {
        Text(text = "About")
    }
}
