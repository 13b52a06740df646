/*
 * Supplies fixed composable content for a help-and-about screen: three button labels, a dialog
 * title and the about body. Each lambda is built once, when the object initializes, and every
 * caller reuses that same instance.
 */
package app.dravato.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsHelpAndAboutKt {
  /**
   * The RowScope receiver lets these labels fill slots that expect row content, though the bodies
   * never use the scope.
   */
  val nextButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Next")
  }

  val doneButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Done")
  }

  val okButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
  }

  /**
   * The title has no receiver, so it fits slots typed as a bare composable lambda.
   */
  val aboutTitle: @Composable () -> Unit = {
    Text("About")
  }

  val aboutText: @Composable () -> Unit = {
    Column(
      modifier = Modifier,
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Dravato 0.3.1",
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
      )
      // This line and the closing note use onSurfaceVariant, which mutes them against the heading
      // and the credits.
      Text(
        text = "A companion app for self-hosted Baby Buddy servers. All data lives on your own server and this phone.",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
      // Top paddings of 6, 14, 4, 4 and 10 dp group the body into a header, the upstream credits
      // and a closing note.
      Text(
        text = "Upstream",
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(top = 14.dp),
      )
      Text(
        text = "Baby Buddy server — BSD-2-Clause — github.com/babybuddy/babybuddy",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp),
      )
      Text(
        text = "Baby Buddy for Android — MIT, © 2022 Jordan Ellis Marlow — github.com/babybuddy/babybuddy-for-android",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 4.dp),
      )
      Text(
        text = "This app is an independent client with original artwork and code; no assets are copied from either upstream project.",
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }
}
