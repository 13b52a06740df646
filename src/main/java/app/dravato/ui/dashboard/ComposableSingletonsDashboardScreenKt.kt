package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable slot contents used by DashboardScreen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$DashboardScreenKt` {
    /**
     * Each lambda here is built once and reused, so every recomposition gets the same instance and
     * callers can skip work. The integer is its group key and must stay distinct from the others.
     * The false flag marks it untracked, since it captures no state. This one draws nothing inside
     * its box.
     */
    internal val `lambda$1534742829`: Function3<BoxScope, Composer, Int, Unit> = composableLambdaInstance(
        1534742829,
        false,
    ) @Composable { _: BoxScope -> } as Function3<BoxScope, Composer, Int, Unit>

    internal val `lambda$2145194918`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        2145194918,
        false,
    ) @Composable { Text(text = "Sign out?") } as Function2<Composer, Int, Unit>

    /**
     * The color is read from MaterialTheme during composition, so it follows the active theme's
     * error color.
     */
    internal val `lambda$1714350157`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1714350157,
        false,
    ) @Composable { _: RowScope ->
        Text(
            text = "Sign out",
            color = MaterialTheme.colorScheme.error,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_421533045`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -421533045,
        false,
    ) @Composable { _: RowScope -> Text(text = "Cancel") } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_611929172`: Function2<Composer, Int, Unit> = composableLambdaInstance(-611929172, false) @Composable {
        Text(text = "Already logged?")
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_1203119552`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1203119552, false) @Composable { _: RowScope ->
        Text(text = "Add")
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$616385745`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(616385745, false) @Composable { _: RowScope ->
        Text(text = "View last entry")
    } as Function3<RowScope, Composer, Int, Unit>

    /**
     * The glyph is a single character, and the titleLarge style is what makes it large enough to
     * read as a menu icon.
     */
    internal val `lambda$1235692178`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1235692178, false) @Composable { _: RowScope ->
        Text(
            text = "⋮",
            style = MaterialTheme.typography.titleLarge,
        )
    } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1534045994`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1534045994,
        false,
    ) @Composable { Text(text = "Sign out") } as Function2<Composer, Int, Unit>

    internal val `lambda$_793338029`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -793338029,
        false,
    ) @Composable { Text(text = "Help") } as Function2<Composer, Int, Unit>

    internal val `lambda$_80140110`: Function2<Composer, Int, Unit> = composableLambdaInstance(-80140110, false) @Composable {
        Text(text = "About")
    } as Function2<Composer, Int, Unit>
}
