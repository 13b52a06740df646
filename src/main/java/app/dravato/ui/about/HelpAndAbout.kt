/*
 * Shows two dialogs. HelpDialog steps through a fixed list of help pages one at a time and keeps
 * the page index in saveable state. AboutDialog shows a fixed title and text. Button labels and
 * the about content are shared lambdas from ComposableSingletonsHelpAndAboutKt; each help page's
 * icon, title and body come from helpPages by index.
 */
package app.dravato.ui.about

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dravato.R

/**
 * Private to this file; equality and copy come from the data class.
 */
private data class HelpPage(val title: String, val icon: Int, val body: String)

/**
 * List order is display order. With these four pages the index runs 0 to 3, and adding a page
 * moves the Done button onto the new last one.
 */
private val helpPages = listOf(
    HelpPage(
        "Log an entry",
        R.drawable.ic_bb_diaper,
        "Tap a quick action to log. Diaper changes and notes open a panel: fill it in and tap Save. " +
            "Feeding, sleep, tummy time and pumping start a timer.",
    ),
    HelpPage(
        "Timers",
        R.drawable.ic_bb_clock,
        "A running timer shows as a card above the timeline. Move its start with the steps or Pick time, " +
            "then tap Save. Tap its quick action again to stop it: save, discard or keep it running.",
    ),
    HelpPage(
        "Edit entries",
        R.drawable.ic_bb_notes,
        "Tap an entry to change its times and fields or to delete it. Pull down to refresh; older " +
            "entries load as you scroll.",
    ),
    HelpPage(
        "Sync",
        R.drawable.ic_bb_cloud_up,
        "Entries are saved on this phone first and sent when you are online. A badge marks an entry " +
            "that is waiting or that failed; tap a failed one to see why.",
    ),
)

// Fixed slot contents come from ComposableSingletonsHelpAndAboutKt.

/** The help pages, one at a time: Next moves on, Done on the last page closes via [onDismiss]. */
@Composable
fun HelpDialog(onDismiss: () -> Unit) {
    /**
     * rememberSaveable keeps the current page across configuration changes such as rotation; each
     * time the dialog enters composition it starts again at page 0.
     */
    var index by rememberSaveable { mutableIntStateOf(0) }
    val page = helpPages[index]
    /**
     * True only on the final page, for example index 3 when there are four pages; it picks both
     * the button label and the click action.
     */
    val last = index == helpPages.lastIndex
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { Icon(painterResource(page.icon), contentDescription = null, Modifier.size(28.dp)) },
        title = { Text(page.title) },
        text = {
            Column {
                Text(page.body)
                // Shows the 1-based position, so index 2 of four pages reads "3 of 4".
                Text(
                    "${index + 1} of ${helpPages.size}",
                    modifier = Modifier.padding(top = 12.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (last) onDismiss() else index++ },
                content = if (last) {
                    // onClick only increments index when not on the last page, so index never
                    // passes lastIndex and helpPages[index] stays in range.
                    ComposableSingletonsHelpAndAboutKt.doneButtonLabel
                } else {
                    ComposableSingletonsHelpAndAboutKt.nextButtonLabel
                },
            )
        },
    )
}

/** The app's name, version and credits; OK closes via [onDismiss]. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // Tapping outside and pressing OK both call onDismiss; this dialog keeps no state of its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsHelpAndAboutKt.aboutTitle,
        text = ComposableSingletonsHelpAndAboutKt.aboutText,
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsHelpAndAboutKt.okButtonLabel)
        },
    )
}
