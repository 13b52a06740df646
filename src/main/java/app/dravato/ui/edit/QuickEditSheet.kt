/*
 * Renders a bottom sheet for editing one event: the caller supplies the stored [Event], a working
 * [EventDraft] and a validation result, and the sheet shows a live headline, type-specific fields,
 * time rows and actions. Field edits never replace the draft directly; each one passes an updater
 * function to onDraftChange, so the caller owns the draft and applies changes to its current
 * value. Time picks go through onStartTimeSet and onEndTimeSet instead of the draft updater. The
 * only state held here is whether the delete confirmation is open and, for feedings, whether the
 * eating list is expanded.
 */
package app.dravato.ui.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dravato.R
import app.dravato.domain.FeedingOptions
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventHeadline
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.ui.dialogTestTags
import app.dravato.ui.dashboard.DiaperColorSlider
import app.dravato.ui.dashboard.FeedingCascadeRows
import app.dravato.ui.dashboard.doneKeyboardActions
import app.dravato.ui.dashboard.feedingCascade
import app.dravato.ui.dashboard.iconRes
import app.dravato.ui.dashboard.getImeDoneOptions
import app.dravato.ui.dashboard.typeColorPair
import java.time.format.DateTimeFormatter

private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")
private val compactDateFormat = DateTimeFormatter.ofPattern("MMM d")

/**
 * The quick-edit bottom sheet: the event's icon + headline header with a dismiss
 * button, the type's fields, START / END (or TIME) rows, Save, Retry when the last
 * sync failed, and Delete behind a confirmation dialog. A failed sync shows the
 * server's refusal reason.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickEditSheet(
    event: Event,
    draft: EventDraft,
    validationReason: String?,
    nowMillis: Long,
    /** The server's refusal reason when the event's sync failed, else null. */
    failureReason: String? = null,
    onDraftChange: ((EventDraft) -> EventDraft) -> Unit,
    onStartTimeSet: (Long) -> Unit,
    onEndTimeSet: (Long) -> Unit,
    onSave: () -> Unit,
    /** Retries the failed save. */
    onRetry: () -> Unit,
    onDelete: () -> Unit,
    onClose: () -> Unit,
) {
    // Set by the Delete button and cleared by every exit from the dialog; held with remember, so
    // it lasts across recompositions only while this sheet stays composed.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Read once per composition and used in three places: the header chip's error colors, the
    // reason banner, and whether Retry appears.
    val failed = event.syncState == SyncState.FAILED
    // Swiping the sheet away or tapping outside it calls the same onClose as the Close button, so
    // the caller handles every way of leaving.
    ModalBottomSheet(
        onDismissRequest = onClose,
        modifier = Modifier.dialogTestTags().testTag("edit/sheet"),
    ) {
        // The column scrolls so that the longer field sets, such as a change's toggles, color,
        // amount and note, plus the time rows, still reach Save on short screens.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // Header: the event's icon + headline, dismiss button on the right.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When the sync failed, the chip and its icon and text switch from secondary to
                // error container colors together.
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = if (failed) MaterialTheme.colorScheme.errorContainer else
                        MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    Row(
                        Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    ) {
                        Icon(
                            painter = painterResource(event.type.iconRes()),
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = if (failed) MaterialTheme.colorScheme.onErrorContainer else
                                MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                        // Row has no spacing, so the leading space separates the text from the
                        // icon. The headline is built from the draft, so it updates while the user
                        // edits.
                        Text(
                            " ${headlineFor(event, draft)}",
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.SemiBold,
                            color = if (failed) MaterialTheme.colorScheme.onErrorContainer else
                                MaterialTheme.colorScheme.onSecondaryContainer,
                        )
                    }
                }
                // The weighted spacer takes all free width, pushing Close to the right edge.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) { Text("Close") }
            }
            // The last sync failed: show why.
            if (failed) {
                Surface(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    Row(
                        Modifier.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_bb_warning),
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        // A generic message stands in when the failed event carries no reason.
                        Text(
                            failureReason ?: "The server rejected this entry.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            modifier = Modifier.padding(start = 6.dp),
                        )
                    }
                }
            }
            // Editable fields for the event's type.
            TypeFields(event.type, draft, onDraftChange)
            // Timed events edit START and END; the others a single TIME.
            if (event.type.isTimed) {
                // START writes through onStartTimeSet and END through onEndTimeSet; the values
                // shown come from the draft, and nowMillis is passed on to each row.
                DateTimeRow(
                    "START", draft.startMillis, nowMillis, onStartTimeSet,
                    Modifier.padding(top = 16.dp), valueTag = "edit/sheet/time_start",
                )
                DateTimeRow(
                    "END", draft.endMillis, nowMillis, onEndTimeSet,
                    Modifier.padding(top = 8.dp), valueTag = "edit/sheet/time_end",
                )
            } else {
                // An untimed event keeps its single time in startMillis, so TIME shares START's
                // setter and differs only in label and test tag.
                DateTimeRow(
                    "TIME", draft.startMillis, nowMillis, onStartTimeSet,
                    Modifier.padding(top = 16.dp), valueTag = "edit/sheet/time_time",
                )
            }
            // The same non-null reason that appears here also disables Save below.
            if (validationReason != null) {
                Text(
                    validationReason,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 6.dp).testTag("edit/validation"),
                )
            }
            HorizontalDivider(Modifier.padding(vertical = 12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets Save fill the row's width left over after Retry and Delete, which
                // take only their text width.
                Button(
                    onClick = onSave,
                    // Save is disabled while the draft is invalid.
                    enabled = validationReason == null,
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp)
                        .testTag("edit/save"),
                ) { Text("Save") }
                // Retry appears only for a failed sync and sits beside Save, so the user can
                // resend the stored event or save the edited draft.
                if (failed) TextButton(
                    onClick = onRetry,
                    modifier = Modifier.testTag("edit/retry"),
                ) { Text("Retry") }
                // Delete only opens the confirmation; onDelete runs from the dialog's confirm
                // button.
                TextButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.testTag("edit/delete"),
                ) { Text("Delete") }
            }
        }
    }
    // The dialog is composed beside the sheet rather than inside it, and it shows whenever the
    // flag is true.
    if (showDeleteConfirm) {
        // The text depends on serverId: null means the event only exists on this device, otherwise
        // the server copy is removed too. Confirm clears the flag before calling onDelete, and
        // Cancel or dismissing only clears it.
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            modifier = Modifier
                .dialogTestTags()
                .testTag("edit/delete_confirm"),
            title = { Text("Delete this event?") },
            text = {
                Text(
                    if (event.serverId == null)
                        "This removes it from this device. It was never synced."
                    else "This removes it from the app and the server.",
                )
            },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; onDelete() }) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/** The headline for the event as the draft would change it, via [EventHeadline]. */
private fun headlineFor(event: Event, draft: EventDraft): String =
    EventHeadline.headline(
        event.copy(
            feedingType = draft.feedingType,
            feedingMethod = draft.feedingMethod,
            amount = draft.amount,
            wet = draft.wet,
            solid = draft.solid,
            color = draft.color,
            noteText = draft.noteText,
            milestone = draft.milestone,
        ),
    )

/**
 * Each branch's edits send an updater that copies only its own field from the draft it is handed
 * (it), not the draft captured at composition.
 */
@Composable
private fun TypeFields(
    type: EventType,
    draft: EventDraft,
    onDraftChange: ((EventDraft) -> EventDraft) -> Unit,
) {
    when (type) {
        EventType.FEEDING -> {
            // Held in this branch rather than in the draft, so whether the eating options are
            // expanded is never saved.
            var eatingOpen by remember { mutableStateOf(false) }
            // Derived from the draft and eatingOpen; only isCollapsed is read here, to decide
            // whether amount and note appear.
            val cascade = feedingCascade(draft.feedingType, draft.feedingMethod, eatingOpen)
            // Choosing a method also collapses the eating list, and tapping eating opens it.
            FeedingCascadeRows(
                selectedType = draft.feedingType,
                selectedMethod = draft.feedingMethod,
                eatingOpen = eatingOpen,
                onTypeSelected = { wire ->
                    onDraftChange {
                        // A new feeding type passes the current method to
                        // FeedingOptions.resetMethod together with the new type, so the stored
                        // method is whatever that function returns for the pair.
                        it.copy(feedingType = wire, feedingMethod = FeedingOptions.resetMethod(wire, it.feedingMethod))
                    }
                },
                onMethodSelected = { wire ->
                    onDraftChange { it.copy(feedingMethod = wire) }
                    eatingOpen = false
                },
                onEatingTap = { eatingOpen = true },
                accent = EventType.FEEDING.typeColorPair(),
            )
            // Amount and note only once the cascade has collapsed.
            if (cascade.isCollapsed) {
                // The note field is given an empty string when the draft has no note, and typing
                // stores text, so a cleared note is saved as empty text rather than null.
                EditAmount(draft.amount) { v -> onDraftChange { it.copy(amount = v) } }
                EditNote(draft.noteText.orEmpty()) { v -> onDraftChange { it.copy(noteText = v) } }
            }
        }
        // Wet and Solid may be null in the draft; == true shows null as not selected, and the
        // first tap stores true.
        EventType.CHANGE -> {
            Row(
                Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Example: wet null shows unselected, so a tap sends !false = true; a second tap
                // sends false, not null.
                EditToggle("Wet", draft.wet == true, Modifier.weight(1f)) { v ->
                    onDraftChange { it.copy(wet = v) }
                }
                EditToggle("Solid", draft.solid == true, Modifier.weight(1f)) { v ->
                    onDraftChange { it.copy(solid = v) }
                }
            }
            Text(
                "Color",
                Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelLarge,
            )
            // Tapping the selected color again clears it.
            DiaperColorSlider(draft.color, { wire ->
                onDraftChange { it.copy(color = if (it.color == wire) null else wire) }
            })
            EditAmount(draft.amount) { v -> onDraftChange { it.copy(amount = v) } }
            EditNote(draft.noteText.orEmpty()) { v -> onDraftChange { it.copy(noteText = v) } }
        }
        EventType.SLEEP -> {
            EditNote(draft.noteText.orEmpty()) { v -> onDraftChange { it.copy(noteText = v) } }
        }
        // A note's text uses its own multi-line field with at least two lines and its own test
        // tag, instead of the single-line EditNote field.
        EventType.NOTE -> {
            // A note's text is edited in a multi-line field.
            OutlinedTextField(
                value = draft.noteText ?: "",
                onValueChange = { v -> onDraftChange { it.copy(noteText = v) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag("dashboard/panel/text"),
                label = { Text("Note") },
                keyboardOptions = getImeDoneOptions(),
                keyboardActions = doneKeyboardActions(),
                minLines = 2,
            )
        }
        EventType.PUMPING -> {
            // A missing amount is shown as 0 here, so once the draft's amount becomes null the
            // field is reset to "0" instead of staying empty.
            EditAmount(draft.amount ?: 0.0) { v -> onDraftChange { it.copy(amount = v) } }
            EditNote(draft.noteText.orEmpty()) { v -> onDraftChange { it.copy(noteText = v) } }
        }
        EventType.TUMMY_TIME -> {
            // A cleared milestone is stored as an empty string, not null.
            OutlinedTextField(
                value = draft.milestone ?: "",
                onValueChange = { v -> onDraftChange { it.copy(milestone = v) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp)
                    .testTag("dashboard/panel/milestone"),
                label = { Text("Milestone (optional)") },
                singleLine = true,
                keyboardOptions = getImeDoneOptions(),
                keyboardActions = doneKeyboardActions(),
            )
            EditNote(draft.noteText.orEmpty()) { v -> onDraftChange { it.copy(noteText = v) } }
        }
    }
}

/**
 * The typed text is kept locally and keyed on value, so it is only rebuilt from the draft when the
 * parsed number changes. Input keeps only digits, '.' and ','; a comma becomes a dot before
 * parsing, and anything unparseable becomes null. Example: typing "2,5" sends 2.5, the key
 * changes, and the field redraws as "2.5"; "1." parses to 1.0, and if the amount was already 1.0
 * the typed text stays; "1.2.3" sends null.
 */
@Composable
private fun EditAmount(value: Double?, onChange: (Double?) -> Unit) {
    var text by remember(value) { mutableStateOf(value?.trimAmount() ?: "") }
    OutlinedTextField(
        value = text,
        onValueChange = { raw ->
            text = raw.filter { it.isDigit() || it == '.' || it == ',' }
            onChange(text.trim().replace(',', '.').toDoubleOrNull()?.coerceAtLeast(0.0))
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp)
            .testTag("dashboard/panel/amount"),
        label = { Text("Amount") },
        singleLine = true,
        keyboardOptions = getImeDoneOptions(),
        keyboardActions = doneKeyboardActions(),
    )
}

/**
 * Holds no state: the shown text comes from the draft, and each keystroke is passed straight to
 * onChange.
 */
@Composable
private fun EditNote(value: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp)
            .testTag("dashboard/panel/note"),
        label = { Text("Note (optional)") },
        singleLine = true,
        keyboardOptions = getImeDoneOptions(),
        keyboardActions = doneKeyboardActions(),
    )
}

/**
 * Holds no state: a tap sends the opposite of selected, and the caller decides what is shown next.
 */
@Composable
private fun EditToggle(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onChange: (Boolean) -> Unit,
) {
    // A 48dp filled container, label only.
    val container = if (selected) MaterialTheme.colorScheme.secondaryContainer
    else MaterialTheme.colorScheme.surfaceVariant
    // This Surface overload makes the whole 48dp container the tap target and marks it as selected
    // for accessibility.
    Surface(
        selected = selected,
        onClick = { onChange(!selected) },
        modifier = modifier.height(48.dp),
        shape = MaterialTheme.shapes.medium,
        color = container,
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                label,
                style = MaterialTheme.typography.titleMedium,
                color = if (selected) MaterialTheme.colorScheme.onSecondaryContainer
                else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Whole numbers drop the decimal part (2.0 becomes "2"), and other values keep Double's usual text
 * (2.5 stays "2.5").
 */
private fun Double.trimAmount(): String =
    if (this == toLong().toDouble()) toLong().toString() else toString()
