/*
 * Holds fixed text-only composable lambdas, built once when the object is first used, so callers
 * pass the same instances to slot parameters on every recomposition. Lambdas with a RowScope
 * receiver match the content slot of Material3 buttons, and the rest fit title or label slots.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The suppression covers the RowScope receivers, which none of the lambda bodies read.
 */
@Suppress("UnusedReceiverParameter")
object ComposableSingletonsQuickActionsSectionKt {
    internal val milestoneLabel: @Composable () -> Unit = @Composable {
        Text(text = "Milestone")
    }

    /**
     * The labelMedium style is read from MaterialTheme at composition time, so it follows
     * whichever theme encloses the caller.
     */
    internal val pickTimeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Pick time",
            style = MaterialTheme.typography.labelMedium,
        )
    }

    internal val okButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "OK")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Cancel")
    }

    internal val saveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Save")
    }

    /**
     * Same text as saveButtonLabel; only the SemiBold weight differs.
     */
    internal val boldSaveButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            text = "Save",
            fontWeight = FontWeight.SemiBold,
        )
    }

    internal val closeButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "✕")
    }

    internal val startTimeDialogTitle: @Composable () -> Unit = @Composable {
        Text(text = "When did it start?")
    }

    internal val noteLabel: @Composable () -> Unit = @Composable {
        Text(text = "Note")
    }

    internal val amountLabel: @Composable () -> Unit = @Composable {
        Text(text = "Amount")
    }

    internal val discardButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Discard")
    }

    internal val keepRunningButtonLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Keep running")
    }
}
