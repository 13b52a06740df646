/*
 * Holds fixed composable lambdas for the icon, title and button slots of the date and time
 * pickers, each built once when the object is first used. Lambdas with a RowScope receiver fit
 * button content slots, while plain ones fit icon and title slots.
 */
package app.dravato.ui.edit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dravato.R

// Shared slot contents for the date and time pickers of DateTimeRow.
object ComposableSingletonsDateTimeRowKt {
  /**
   * The string is the icon's content description. The tint reads the theme's onSurfaceVariant
   * color each time it composes.
   */
  internal val pickDateIcon: @Composable () -> Unit =
      {
          Icon(
              painterResource(R.drawable.ic_bb_calendar),
              "Pick date",
              Modifier.size(20.dp),
              tint = MaterialTheme.colorScheme.onSurfaceVariant,
          )
      }

  /**
   * It shows the same text as timeCancelButtonLabel but is a separate value.
   */
  internal val dateCancelButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Cancel")
      }

  internal val timeCancelButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Cancel")
      }

  internal val pickTimeTitle: @Composable () -> Unit =
      {
          Text("Pick a time")
      }

  /**
   * Only one OK label exists, while there are two Cancel labels.
   */
  internal val okButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("OK")
      }

  internal val nextButtonLabel: @Composable RowScope.() -> Unit =
      {
          Text("Next")
      }
}
