/*
 * Draws the inline card of a panel whose timer is running: a live elapsed counter, a band to move
 * the start time earlier, the shared type fields and Save, with two dialogs layered on top. The
 * effective start is the timer's start moved earlier by the draft's startedMinutesAgo. Both the
 * counter and the stop-guard text measure from that point to nowMillis, so the counter advances
 * only when the caller recomposes with a newer nowMillis. Colours come from a timer scene when
 * sceneFor finds one, and otherwise from the theme. The time-pick dialog's visibility is local
 * state, while the stop-guard dialog follows showStopGuard alone.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dravato.domain.ElapsedTimeFormatter
import app.dravato.domain.StopGuard
import app.dravato.domain.TimeEditLogic
import app.dravato.ui.TestTags
import app.dravato.ui.dialogTestTags
import app.dravato.ui.theme.TimerCounterStyle
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * A 24-hour hours-and-minutes pattern for the "Started" line. The zone is supplied when each time
 * is formatted.
 */
private val startFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The inline card of a timed [panel] whose timer runs: the elapsed time at [nowMillis], when it
 * started with steps and a time pick to move the start earlier, the type's fields, Save (enabled
 * when [saveEnabled]) and ✕, which stops the timer through the stop guard. Every edit goes to
 * [callbacks].
 *
 * While [showStopGuard] is true the stop-guard confirmation is shown; its Save, Keep running and
 * Discard call [onGuardSave], [onGuardKeep] and [onGuardDiscard].
 */
@Composable
fun RunningTimerCard(
    panel: OpenPanel,
    nowMillis: Long,
    saveEnabled: Boolean,
    callbacks: QuickActionCallbacks,
    showStopGuard: Boolean,
    onGuardSave: () -> Unit,
    onGuardKeep: () -> Unit,
    onGuardDiscard: () -> Unit,
) {
    // A panel with no timer draws nothing here, the card and both dialogs included.
    val timer = panel.timer ?: return
    // The lowercased type name keys the card's and Save's test tags, so SLEEP gives "sleep".
    val typeKey = panel.type.name.lowercase()
    val scene = sceneFor(panel.type)
    // A scene's own colours win. Without a scene this falls back to the same theme palette the
    // creation sheet uses.
    val palette = scene?.palette() ?: themePalette(panel.type)
    val pair = panel.type.typeColorPair()
    // Save gets stronger colours than the fields: either the scene's strong pair, or the type pair
    // reversed so that onContainer becomes the background.
    val strong = if (scene != null) {
        StrongColors(Color(scene.saveStrongBg), Color(scene.saveStrongText))
    } else {
        StrongColors(pair.onContainer, pair.container)
    }
    // The start moved earlier by the draft's minutes, as the save stores it.
    val startMillis = timer.startedAtMillis - panel.draft.startedMinutesAgo * 60_000L
    // Worked example: with a timer started at 10:00 and startedMinutesAgo set to 5, startMillis is
    // 09:55. At 10:20 elapsed is then 25 minutes, or 1,500,000 ms.
    val elapsed = nowMillis - startMillis
    // picking survives recompositions and only controls whether the start-time dialog is shown.
    var picking by remember { mutableStateOf(false) }

    // With a scene the card itself is transparent, so the scene layers drawn inside show through.
    // Without one it takes the type's container colour.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .testTag(TestTags.timerCard(typeKey)),
        colors = CardDefaults.cardColors(
            containerColor = if (scene != null) Color.Transparent else pair.container,
            contentColor = palette.content,
        ),
    ) {
        // The Box stacks its children in order, so the gradient and backdrop are drawn first and
        // the content column lies on top.
        Box {
            if (scene != null) {
                // Both scene layers use matchParentSize, so they follow the size of the content
                // column and add none of their own.
                Box(Modifier.matchParentSize().background(scene.backgroundBrush()))
                SceneBackdrop(scene, Modifier.matchParentSize())
            }
            Column(Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A small rounded chip in the palette's chip colour holds the icon, unlike the
                    // bare icon in the creation sheet.
                    Box(
                        Modifier.size(32.dp).background(palette.chip, MaterialTheme.shapes.small),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(panel.type.iconRes()),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = palette.content,
                        )
                    }
                    Text(
                        panel.type.label,
                        modifier = Modifier.padding(start = 8.dp),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = palette.content,
                    )
                    Spacer(Modifier.weight(1f))
                    // ✕ only reports onClosePanel. Any stop confirmation appears when the caller
                    // sets showStopGuard, not from this button directly.
                    TextButton(
                        onClick = { callbacks.onClosePanel(panel.type) },
                        modifier = Modifier.testTag(TestTags.PANEL_CLOSE),
                        content = ComposableSingletonsQuickActionsSectionKt.closeButtonLabel,
                    )
                }
                // The counter formats elapsed time from the adjusted start, so a step in the band
                // below changes it on the next recomposition.
                Text(
                    ElapsedTimeFormatter.timerCounter(elapsed),
                    modifier = Modifier.padding(top = 4.dp),
                    style = TimerCounterStyle,
                    color = palette.content,
                )
                // The trailing lambda opens the time picker. The step buttons inside report
                // through callbacks on their own.
                StartedAgoRow(startMillis, panel.draft.startedMinutesAgo, palette, callbacks) { picking = true }
                PanelFields(panel, callbacks, palette)
                // Save's test tag includes the type key, unlike the sheet's single PANEL_SAVE tag.
                // Only saveEnabled decides whether it can be pressed.
                Button(
                    onClick = callbacks::onSavePanel,
                    enabled = saveEnabled,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                        .height(52.dp)
                        .testTag(TestTags.timerSave(typeKey)),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = strong.container,
                        contentColor = strong.onContainer,
                    ),
                    content = ComposableSingletonsQuickActionsSectionKt.boldSaveButtonLabel,
                )
            }
        }
    }

    // Both dialogs are composed after the Card, outside its layout, and each shows only while its
    // flag is true.
    if (picking) {
        // Confirming closes the dialog before reporting the chosen millis. Cancel and an outside
        // tap only close it.
        StartTimeDialog(
            startMillis = startMillis,
            nowMillis = nowMillis,
            onPicked = { millis ->
                picking = false
                callbacks.onStartTimePicked(millis)
            },
            onDismiss = { picking = false },
        )
    }
    if (showStopGuard) {
        // A tap outside the dialog counts as Keep running, so dismissing never saves or discards
        // the timer.
        AlertDialog(
            onDismissRequest = onGuardKeep,
            modifier = Modifier.dialogTestTags().testTag(TestTags.STOP_DIALOG),
            title = { Text(StopGuard.DIALOG_TITLE) },
            text = { Text(StopGuard.dialogBody(panel.type.label, elapsed)) },
            confirmButton = {
                TextButton(
                    onClick = onGuardSave,
                    modifier = Modifier.testTag(TestTags.STOP_DIALOG_SAVE),
                    content = ComposableSingletonsQuickActionsSectionKt.saveButtonLabel,
                )
            },
            dismissButton = {
                Row {
                    // Discard and Keep running share the dismiss slot in one Row, which leaves
                    // Save alone as the confirm button.
                    TextButton(
                        onClick = onGuardDiscard,
                        modifier = Modifier.testTag(TestTags.STOP_DIALOG_DISCARD),
                        content = ComposableSingletonsQuickActionsSectionKt.discardButtonLabel,
                    )
                    TextButton(
                        onClick = onGuardKeep,
                        modifier = Modifier.testTag(TestTags.STOP_DIALOG_KEEP),
                        content = ComposableSingletonsQuickActionsSectionKt.keepRunningButtonLabel,
                    )
                }
            },
        )
    }
}

/**
 * When the timer started, the steps that move the start earlier or back (in
 * [TimeEditLogic.STEP_LARGE_MINUTES] and [TimeEditLogic.STEP_SMALL_MINUTES]) and Pick time.
 */
@Composable
private fun StartedAgoRow(
    startMillis: Long,
    minutesEarlier: Int,
    palette: CardPalette,
    callbacks: QuickActionCallbacks,
    onPick: () -> Unit,
) {
    // The band colour is applied between the two paddings. The outer 8 dp therefore stays a gap
    // above the band, and the inner padding is space inside it.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .background(palette.band, MaterialTheme.shapes.small)
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .testTag(TestTags.PANEL_STARTED_AGO),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The adjusted start is formatted in the device's default zone, so a start at 09:55
            // reads "Started 09:55".
            Text(
                "Started " + startFormat.format(Instant.ofEpochMilli(startMillis).atZone(ZoneId.systemDefault())),
                style = MaterialTheme.typography.bodyMedium,
                color = palette.content,
            )
            // The suffix shows only when minutesEarlier is above zero. Zero or less shows none.
            if (minutesEarlier > 0) {
                Text(
                    " · $minutesEarlier min earlier",
                    modifier = Modifier.testTag(TestTags.PANEL_STARTED_ADJUST),
                    style = MaterialTheme.typography.bodySmall,
                    color = palette.contentDim,
                )
            }
            // The spacer pushes Pick time to the right end of the first line.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onPick,
                modifier = Modifier.testTag(TestTags.PANEL_STARTED_PICK),
                content = ComposableSingletonsQuickActionsSectionKt.pickTimeButtonLabel,
            )
        }
        // A positive step moves the start earlier, a negative one back towards the timer's start.
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // The four steps run from the largest backward step to the largest forward step,
            // mirrored around zero.
            for (minutes in listOf(
                -TimeEditLogic.STEP_LARGE_MINUTES,
                -TimeEditLogic.STEP_SMALL_MINUTES,
                TimeEditLogic.STEP_SMALL_MINUTES,
                TimeEditLogic.STEP_LARGE_MINUTES,
            )) {
                // Positive steps get an explicit plus and negative ones keep their own minus, so a
                // step of 5 would read "-5m" and "+5m". The label also keys the step's test tag.
                val label = (if (minutes > 0) "+" else "") + "${minutes}m"
                // Each button passes its signed minutes unchanged to onStartAdjustStepped. The
                // card only shows the result through the next draft.
                TextButton(
                    onClick = { callbacks.onStartAdjustStepped(minutes) },
                    modifier = Modifier.testTag(TestTags.startedAgoStep(label)),
                ) {
                    Text(label, color = palette.accent, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
    }
}

/** The time dial for "When did it start?"; a dialed time still ahead of now means yesterday's. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StartTimeDialog(
    startMillis: Long,
    nowMillis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    val zone = ZoneId.systemDefault()
    val start = Instant.ofEpochMilli(startMillis).atZone(zone)
    // The dial opens at the hour and minute of the current adjusted start in the default zone.
    val state = rememberTimePickerState(initialHour = start.hour, initialMinute = start.minute)
    // On OK the dialed hour and minute are placed on today's date, taken from nowMillis, and
    // resolveDialedTime turns that and nowMillis into the reported time. At 00:30, for example,
    // dialing 23:50 first builds today's 23:50, which lies after now.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsQuickActionsSectionKt.startTimeDialogTitle,
        text = { TimePicker(state = state) },
        confirmButton = {
            TextButton(
                onClick = {
                    val today = Instant.ofEpochMilli(nowMillis).atZone(zone).toLocalDate()
                    val dialed = today.atTime(state.hour, state.minute).atZone(zone).toInstant().toEpochMilli()
                    onPicked(TimeEditLogic.resolveDialedTime(dialed, nowMillis))
                },
                content = ComposableSingletonsQuickActionsSectionKt.okButtonLabel,
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsQuickActionsSectionKt.cancelButtonLabel)
        },
    )
}
