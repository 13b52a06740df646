/*
 * Renders the timeline row at a lazy-list index, taking the event from items and passing the
 * events list to needsHeader.
 */
package app.dravato.ui.dashboard

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import app.dravato.domain.model.Event
import app.dravato.domain.model.SyncState

class TimelineItemContent(
    private val items: List<Event>,
    private val events: List<Event>,
    private val onFailureBadge: (Event) -> Unit,
    private val onTapRow: (Event) -> Unit,
    private val onLongPressRow: (Event) -> Unit,
) {
    /**
     * Being a LazyItemScope extension lets the row use animateItem, so it must run inside a lazy
     * list item.
     */
    @Composable
    fun LazyItemScope.invoke(i: Int) {
        val event = items[i]
        // A failed event sends a normal row tap to onFailureBadge instead of onTapRow.
        val failed = event.syncState == SyncState.FAILED
        val hasHeader = needsHeader(events, event)
        TimelineRow(
            event = event,
            showHeader = hasHeader,
            onClick = {
                if (failed) onFailureBadge(event) else onTapRow(event)
            },
            onLongClick = { onLongPressRow(event) },
            onClickSyncBadge = { onFailureBadge(event) },
            modifier = Modifier.animateItem(),
        )
    }
}
