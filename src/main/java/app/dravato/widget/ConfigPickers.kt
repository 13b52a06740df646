package app.dravato.widget

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dravato.domain.model.EventType

/*
 * Pickers shared by the widget configure screens.
 */

/** Heading above one picker. */
@Composable
internal fun ConfigSectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

/** One chip per child (id to first name); the chip of [selectedId] is selected. */
@Composable
internal fun ChildPicker(
    options: List<Pair<String, String>>,
    selectedId: String?,
    onSelect: (String) -> Unit,
) {
    ChipRow {
        options.forEach { (id, name) ->
            FilterChip(selected = id == selectedId, onClick = { onSelect(id) }, label = { Text(name) })
        }
    }
}

/** One chip per event type, labelled as on the widget; exactly one is selected. */
@Composable
internal fun EventTypePicker(
    options: List<EventType>,
    selected: EventType,
    onSelect: (EventType) -> Unit,
) {
    ChipRow {
        options.forEach { type ->
            FilterChip(
                selected = type == selected,
                onClick = { onSelect(type) },
                label = { Text(WidgetStateMapper.slotLabel(type)) },
            )
        }
    }
}

/** One chip per offered row; each tap toggles that row in or out of [selectedTypes]. */
@Composable
internal fun VisibilityPicker(
    options: List<EventType>,
    selectedTypes: Set<EventType>,
    onToggled: (EventType) -> Unit,
) {
    ChipRow {
        options.forEach { type ->
            FilterChip(
                selected = type in selectedTypes,
                onClick = { onToggled(type) },
                label = { Text(WidgetStateMapper.rowLabel(type)) },
            )
        }
    }
}

/** A horizontally scrolling row, so every chip stays reachable on a narrow screen. */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}
