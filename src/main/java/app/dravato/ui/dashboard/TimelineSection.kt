package app.dravato.ui.dashboard

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.dravato.domain.ElapsedTimeFormatter
import app.dravato.domain.TimelineDayGroups
import app.dravato.domain.model.Event
import app.dravato.domain.model.EventHeadline
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.ui.TestTags
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val rowTimeFormat = DateTimeFormatter.ofPattern("HH:mm")

/** The day header for [millis] in the device's zone: "Today", "Yesterday" or e.g. "May 8". */
fun dayLabel(millis: Long): String {
    val zone = ZoneId.systemDefault()
    return TimelineDayGroups.label(millis, zone, LocalDate.now(zone))
}

/** True when [event] starts a new local day in [events] (newest first), or is the first row. */
internal fun needsHeader(events: List<Event>, event: Event): Boolean {
    val index = events.indexOfFirst { it.localUuid == event.localUuid }
    val previous = events.getOrNull(index - 1)
    return TimelineDayGroups.needsNewLocalDay(previous?.startMillis, event.startMillis, ZoneId.systemDefault())
}

/**
 * The timeline: [runningTimerCard] first when there is one, then the entries of [timeline]
 * (newest first) under their day headers, or the empty state. Reaching the end asks
 * [onLoadOlder] for more; [loadingOlder] shows a spinner there. A row tap goes to [onTapRow], a
 * long-press to [onLongPressRow] and a failed row or its badge to [onFailureBadge].
 * [scrollToUuid] scrolls to that entry; [topInset] keeps the first item clear of the header.
 */
@Composable
fun TimelineSection(
    timeline: List<Event>,
    totalCount: Int,
    loadingOlder: Boolean,
    onTapRow: (Event) -> Unit,
    onLongPressRow: (Event) -> Unit,
    onFailureBadge: (Event) -> Unit,
    onLoadOlder: () -> Unit,
    modifier: Modifier = Modifier,
    scrollToUuid: String? = null,
    runningTimerCard: (@Composable () -> Unit)? = null,
    topInset: Dp = 0.dp,
) {
    val listState = rememberLazyListState()
    val leading = if (runningTimerCard != null) 1 else 0
    // Reaching the end (no further scroll) loads older entries.
    LaunchedEffect(listState, timeline) {
        snapshotFlow { listState.canScrollForward }.collect(LoadOlderCollector(timeline, onLoadOlder))
    }
    // A card that appears goes in front of the rows; the list keeps its first row by key, so
    // scroll up to show the card.
    LaunchedEffect(leading) {
        if (leading > 0) listState.scrollToItem(0)
    }
    val target = timeline.indexOfFirst { it.localUuid == scrollToUuid }
    LaunchedEffect(scrollToUuid, target >= 0) {
        if (target >= 0) listState.animateScrollToItem(target + leading)
    }
    val content = TimelineItemContent(timeline, timeline, onFailureBadge, onTapRow, onLongPressRow)
    LazyColumn(
        modifier = modifier.testTag(TestTags.DASHBOARD_TIMELINE),
        state = listState,
        contentPadding = PaddingValues(top = topInset, bottom = 24.dp),
    ) {
        if (runningTimerCard != null) {
            item(key = "running_timer") { runningTimerCard() }
        }
        if (timeline.isEmpty()) {
            item(key = "empty") { EmptyTimeline() }
        }
        items(
            count = timeline.size,
            key = ItemKeyAt({ (it as Event).localUuid }, timeline),
            contentType = ItemContentTypeAt(NullItemKey, timeline),
        ) { i ->
            with(content) { invoke(i) }
        }
        if (loadingOlder || timeline.size < totalCount) {
            item(key = "older") {
                Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                    if (loadingOlder) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        }
    }
}

@Composable
private fun EmptyTimeline() {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 48.dp)
            .testTag(TestTags.DASHBOARD_EMPTY_TIMELINE),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("No entries yet", style = MaterialTheme.typography.titleMedium)
        Text(
            "Tap a quick action above to log the first one.",
            modifier = Modifier.padding(top = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One timeline entry, under its day header when [showHeader]: the type's icon, the headline, the
 * time (and for timed entries the span and duration) and the sync badge.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TimelineRow(
    event: Event,
    showHeader: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onClickSyncBadge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth()) {
        if (showHeader) {
            Text(
                dayLabel(event.startMillis),
                modifier = Modifier
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 4.dp)
                    .testTag(TestTags.DAY_HEADER),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Row(
            Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = onClick, onLongClick = onLongClick)
                .testTag(TestTags.timelineRow(event.localUuid))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val pair = event.type.typeColorPair()
            Box(
                Modifier.size(36.dp).background(pair.container, MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(
                        if (event.type == EventType.FEEDING) feedingIconRes(event.feedingMethod) else event.type.iconRes(),
                    ),
                    contentDescription = event.type.label,
                    modifier = Modifier.size(20.dp),
                    tint = pair.onContainer,
                )
            }
            Column(Modifier.weight(1f)) {
                Text(
                    EventHeadline.headline(event),
                    style = MaterialTheme.typography.bodyLarge,
                    maxLines = 1,
                )
                Text(
                    rowTimeText(event),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            SyncBadge(
                event.syncState,
                if (event.syncState == SyncState.FAILED) Modifier.clickable(onClick = onClickSyncBadge) else Modifier,
            )
        }
    }
}

/** "09:05" for an instant entry; "09:05–09:40 · 35m" for a timed one. */
private fun rowTimeText(event: Event): String {
    val zone = ZoneId.systemDefault()
    val start = rowTimeFormat.format(Instant.ofEpochMilli(event.startMillis).atZone(zone))
    if (!event.type.isTimed) return start
    val end = rowTimeFormat.format(Instant.ofEpochMilli(event.endMillis).atZone(zone))
    return "$start–$end · ${ElapsedTimeFormatter.durationShort(event.durationMillis)}"
}
