/*
 * Holds fixed composable lambdas for the labels of the quick-edit sheet's buttons, its delete
 * confirmation dialog and its fields, each built once when the object is first used. Lambdas with
 * a RowScope receiver fit button content slots, and plain ones fit title and label slots. The
 * colored labels read the current theme each time they compose.
 */
package app.dravato.ui.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared slot contents for the buttons, dialog and fields of QuickEditSheet.
object ComposableSingletonsQuickEditSheetKt {
  /**
   * It shows a single glyph given as a Unicode escape instead of a word.
   */
  internal val closeButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("\u2715")
      }

  internal val saveButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Save")
      }

  internal val retryButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Retry")
      }

  /**
   * The error color from the theme marks the action as destructive.
   */
  internal val deleteButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Delete", color = MaterialTheme.colorScheme.error)
      }

  /**
   * It has the same text and color as deleteButtonLabel but is a distinct value.
   */
  internal val confirmDeleteButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Delete", color = MaterialTheme.colorScheme.error)
      }

  internal val cancelDeleteButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Cancel")
      }

  internal val deleteDialogTitle: @Composable () -> Unit =
      {
          Text("Delete entry?")
      }

  internal val noteLabel: @Composable () -> Unit =
      {
          Text("Note")
      }

  internal val amountLabel: @Composable () -> Unit =
      {
          Text("Amount")
      }

  internal val milestoneLabel: @Composable () -> Unit =
      {
          Text("Milestone")
      }

  /**
   * It shows the same text as noteLabel but is kept as its own value.
   */
  internal val amountNoteLabel: @Composable () -> Unit =
      {
          Text("Note")
      }
}
