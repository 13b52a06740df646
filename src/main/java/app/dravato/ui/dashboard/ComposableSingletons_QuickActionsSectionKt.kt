package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The RowScope receivers go unused in these bodies; they only make the lambdas fit row-scoped
 * content slots, hence the suppression.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletons_QuickActionsSectionKt {
    /**
     * Each lambda is held once in this object, so every caller shares one instance rather than
     * building a new one per composition.
     */
    internal val lambda_57318492: @Composable () -> Unit = @Composable {
        Text(text = "Milestone")
    }

    internal val lambda_1911820958: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Pick time",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    internal val lambda_1351230562: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }

    internal val lambda_n17230048: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val lambda_792141126: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    /**
     * Kept separate from the plain "Save" lambda because its weight differs; merging them changes
     * one caller's look.
     */
    internal val lambda_n2118384611: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Save",
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val lambda_n1646438537: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "✕")
    }

    internal val lambda_n1471661701: @Composable () -> Unit = @Composable {
        Text(text = "When did it start?")
    }

    internal val lambda_n607872239: @Composable () -> Unit = @Composable {
        Text(text = "Note")
    }

    internal val lambda_n446699370: @Composable () -> Unit = @Composable {
        Text(text = "Amount")
    }

    internal val lambda_n1547232907: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Discard")
    }

    internal val lambda_n1514328820: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep running")
    }
}
