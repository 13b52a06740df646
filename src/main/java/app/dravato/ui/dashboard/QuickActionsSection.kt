package app.dravato.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.dravato.domain.model.EventType
import app.dravato.ui.TestTags
import app.dravato.ui.theme.DurationStyle

/**
 * The quick-action tiles, one per event type, three to a row. A tap goes to [onTap]: it opens the
 * type's panel, starts its timer or, for a type in [runningTypes], stops it. [openType] marks the
 * tile whose panel is open; a running tile shows its time from [runningDurations].
 *
 * Tiles work only while [enabled]; timed tiles also need [timersEnabled].
 */
@Composable
fun QuickActionsGrid(
    enabled: Boolean,
    runningTypes: Set<EventType>,
    openType: EventType?,
    runningDurations: Map<EventType, String>,
    timersEnabled: Boolean,
    onTap: (EventType) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxWidth().padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        for (row in EventType.entries.chunked(3)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for (type in row) {
                    QuickActionTile(
                        type = type,
                        running = type in runningTypes,
                        open = type == openType,
                        duration = runningDurations[type],
                        enabled = enabled && (!type.isTimed || timersEnabled),
                        onTap = { onTap(type) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

@Composable
private fun QuickActionTile(
    type: EventType,
    running: Boolean,
    open: Boolean,
    duration: String?,
    enabled: Boolean,
    onTap: () -> Unit,
    modifier: Modifier,
) {
    val pair = type.typeColorPair()
    // A running timer's tile is drawn strong, the open panel's tile in the type's colour.
    val container = when {
        running -> pair.onContainer
        open -> pair.container
        else -> MaterialTheme.colorScheme.surfaceVariant
    }
    val content = when {
        running -> pair.container
        open -> pair.onContainer
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        onClick = onTap,
        modifier = modifier.heightIn(min = 64.dp).testTag(TestTags.quickAction(type.name.lowercase())),
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        color = container,
        contentColor = content,
    ) {
        Column(
            Modifier.padding(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                painter = painterResource(type.iconRes()),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = content,
            )
            Text(type.label, style = MaterialTheme.typography.labelMedium, maxLines = 1)
            if (running && duration != null) {
                Text(duration, style = DurationStyle, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}
