/*
 * Shows a fully expanded modal bottom sheet for an open panel: a header with the type's icon,
 * label and ✕, then the shared PanelFields, then a full-width Save. Its colours come from
 * themePalette, so the sheet follows the Material colour scheme and the type's colour pair, never
 * a timer scene. The sheet holds no draft of its own. Dismissing it by swipe or scrim and tapping
 * ✕ both call onClosePanel with the panel's type. Save calls onSavePanel and is gated only by the
 * saveEnabled flag the caller passes in.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dravato.ui.TestTags
import app.dravato.ui.dialogTestTags

/**
 * The bottom sheet that logs an instant entry (a diaper change or a note) from the open [panel]:
 * the type's fields, Save (enabled when [saveEnabled]) and ✕, which closes the panel and keeps
 * its draft. Every edit goes to [callbacks].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateEntrySheet(
    panel: OpenPanel,
    saveEnabled: Boolean,
    callbacks: QuickActionCallbacks,
) {
    // One palette tints the header icon, colours Save and is handed to PanelFields, so the whole
    // sheet shares one set of colours.
    val palette = themePalette(panel.type)
    // Fully expanded, so Save is on screen without a drag.
    ModalBottomSheet(
        onDismissRequest = { callbacks.onClosePanel(panel.type) },
        modifier = Modifier.dialogTestTags().testTag(TestTags.panel(panel.type.name.lowercase())),
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The column scrolls, so a tall set of fields, such as a feeding's chips plus amount and
        // note, can still be scrolled to Save on a short screen. The bottom padding keeps Save off
        // the sheet's lower edge.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, with a null content description, because the type's
                // label is written right beside it.
                Icon(
                    painter = painterResource(panel.type.iconRes()),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = palette.accent,
                )
                Text(
                    panel.type.label,
                    modifier = Modifier.padding(start = 8.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The weighted spacer takes the leftover width, which pushes ✕ to the right end of
                // the header row.
                Spacer(Modifier.weight(1f))
                // ✕ reports the same onClosePanel call as a swipe or scrim dismiss, so both ways
                // out of the sheet behave alike.
                TextButton(
                    onClick = { callbacks.onClosePanel(panel.type) },
                    modifier = Modifier.testTag(TestTags.PANEL_CLOSE),
                    content = ComposableSingletonsQuickActionsSectionKt.closeButtonLabel,
                )
            }
            // The type's own fields. Each edit inside them goes straight to callbacks, and the
            // sheet only sees the result through the next panel it is given.
            PanelFields(panel, callbacks, palette)
            // Save only reports the tap. Whether it can be pressed is decided by the caller
            // through saveEnabled, not by anything the fields here check.
            Button(
                onClick = callbacks::onSavePanel,
                enabled = saveEnabled,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp)
                    .height(52.dp)
                    .testTag(TestTags.PANEL_SAVE),
                colors = ButtonDefaults.buttonColors(
                    containerColor = palette.saveBg,
                    contentColor = palette.saveIcon,
                ),
                content = ComposableSingletonsQuickActionsSectionKt.boldSaveButtonLabel,
            )
        }
    }
}
