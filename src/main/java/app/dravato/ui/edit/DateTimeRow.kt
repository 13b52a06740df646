package app.dravato.ui.edit

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.dravato.domain.TimeEditLogic
import app.dravato.ui.dashboard.dayLabel

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * HH is the 24-hour clock, e.g. "15:00", with no AM/PM marker.
 */
private val timeFormat = DateTimeFormatter.ofPattern("HH:mm")

/**
 * MMM gives the locale's short month name, so "May 8" is the English form.
 */
private val compactDateFormat = DateTimeFormatter.ofPattern("MMM d")

/**
 * A labelled date+time row: the [label] above a rounded readout of [millis], with a calendar
 * button on the right edge of the row.
 *
 * Tapping the readout opens only the time step for the current date; tapping the calendar button
 * runs two steps — pick the date, then the time. The final selection is passed to [onPicked].
 *
 * [modifier] places the whole row. [valueTag] is a test tag for the readout; null omits the tag.
 *
 * [nowMillis] is the current instant, passed to [TimeEditLogic.resolveDialedTime] when only the
 * time was picked.
 */
@Composable
fun DateTimeRow(
    label: String,
    millis: Long,
    nowMillis: Long,
    onPicked: (Long) -> Unit,
    modifier: Modifier = Modifier,
    valueTag: String? = null,
) {
    // The open-picker state machine: Idle = closed, else the current step.
    var step by remember { mutableStateOf<PickerStep>(PickerStep.Idle) }

    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the label column take the leftover width, which pushes the calendar
        // button to the row's right edge.
        Column(Modifier.weight(1f)) {
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // The readout is a clickable rounded Surface that opens the time step for the current date.
            Surface(
                onClick = { step = PickerStep.Time(null) },
                modifier =
                    Modifier.padding(top = 2.dp)
                        .then(if (valueTag != null) Modifier.testTag(valueTag) else Modifier),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {
                Text(
                    text = valueLabel(millis),
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
        }
        // The calendar button always starts at the Date step. The Time step follows only after OK
        // is pressed there.
        IconButton(onClick = { step = PickerStep.Date }) {
            Icon(Icons.Filled.CalendarMonth, contentDescription = "Pick date")
        }
    }

    // At most one dialog is shown at a time. The Time step carries the date chosen in the Date
    // step, or null when opened from the readout.
    when (val current = step) {
        PickerStep.Idle -> Unit
        PickerStep.Date -> DatePickerStep(
            millis = millis,
            onDateChosen = { date -> step = PickerStep.Time(date) },
            onDismiss = { step = PickerStep.Idle },
        )
        is PickerStep.Time -> TimeStep(
            millis = millis,
            date = current.date,
            nowMillis = nowMillis,
            onPicked = { picked ->
                step = PickerStep.Idle
                onPicked(picked)
            },
            onDismiss = { step = PickerStep.Idle },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatePickerStep(
    millis: Long,
    onDateChosen: (LocalDate) -> Unit,
    onDismiss: () -> Unit,
) {
    // The state is created when this step enters composition, so each opening starts from the
    // current millis rather than from a previous selection. The picker reads its date at UTC
    // midnight, so the local date of [millis] is given to it that way.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
    )
    // onDismiss runs before onDateChosen on purpose: it sets the step to Idle, and the later
    // Time(date) write wins. In the reverse order, the date step would close instead of moving on
    // to the time step.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    val picked = state.selectedDateMillis
                    val date =
                        picked?.let { localDateFromDatePickerMillis(it) }
                            ?: Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate()
                    onDateChosen(date)
                },
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
    ) {
        // A null title drops the picker's own heading inside the dialog.
        DatePicker(state = state, title = null)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeStep(
    millis: Long,
    date: LocalDate?,
    nowMillis: Long,
    onPicked: (Long) -> Unit,
    onDismiss: () -> Unit,
) {
    // One zone serves both the dial's initial hour and minute and the recombined instant, so
    // confirming without moving the dial gives back the same wall-clock time on the same date.
    val zone = ZoneId.systemDefault()
    val zoned = Instant.ofEpochMilli(millis).atZone(zone)
    val state =
        rememberTimePickerState(
            initialHour = zoned.hour,
            initialMinute = zoned.minute,
        )
    // As in the date step, the step is reset to Idle before onPicked. The caller's onPicked also
    // sets Idle, so the order here changes nothing.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    val combinedDate = date ?: zoned.toLocalDate()
                    val combined =
                        combinedDate
                            .atTime(state.hour, state.minute)
                            .atZone(zone)
                            .toInstant()
                            .toEpochMilli()
                    // Only the time-only step (no date pick) resolves the dialed time against now;
                    // a chosen date is kept as picked.
                    val result = if (date == null) TimeEditLogic.resolveDialedTime(combined, nowMillis) else combined
                    onPicked(result)
                },
            ) { Text("OK") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text(text = "Select time") },
        text = { TimePicker(state = state) },
    )
}

/**
 * A local picker step's machine state. [Idle] is closed; [Date] is the calendar-grid step; [Time]
 * is the clock-dial step, with the chosen date or null to keep the current one.
 */
private sealed interface PickerStep {
    data object Idle : PickerStep

    data object Date : PickerStep

    /**
     * A null date means the time-only path, which TimeStep resolves against nowMillis.
     */
    data class Time(
        val date: LocalDate?,
    ) : PickerStep
}

/**
 * Convert the picker's selection to a calendar date. `DatePicker` reports the selected day as
 * midnight UTC, so the date is read with [ZoneOffset.UTC] rather than the system zone, which would
 * shift it to the previous day west of UTC.
 */
fun localDateFromDatePickerMillis(pickerMillis: Long): LocalDate =
    Instant.ofEpochMilli(pickerMillis).atZone(ZoneOffset.UTC).toLocalDate()

/**
 * Human-readable label for a point in time, mirroring the dashboard's date phrasing: "Today" /
 * "Yesterday" for those days, otherwise a short date ("May 8"), plus the time ("15:00").
 */
fun valueLabel(millis: Long): String {
    // Uses the system zone, like TimeStep, so the readout shows the same hour and minute the dial
    // opens on.
    val zoned = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
    val day = dayLabel(millis)
    // This relies on dayLabel returning exactly "Today" or "Yesterday". Any other value falls back
    // to the compact date, e.g. "May 8 15:00" versus "Today 09:05".
    val datePart = if (day == "Today" || day == "Yesterday") day else compactDateFormat.format(zoned)
    return "$datePart ${timeFormat.format(zoned)}"
}
