package app.dravato.ui.dashboard

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.dravato.R
import app.dravato.domain.model.EventType
import app.dravato.domain.model.SyncState
import app.dravato.ui.theme.TypeColorPair
import app.dravato.ui.theme.TypeColors

/*
 * Small UI primitives shared across multiple dashboard rows / sheets.
 */

/**
 * Maps an event type to its canonical vector drawable.
 */
fun EventType.iconRes(): Int = when (this) {
    // This when has no else branch, so adding an EventType fails compilation here until it gets an
    // icon.
    EventType.FEEDING -> R.drawable.ic_bb_feeding
    EventType.CHANGE -> R.drawable.ic_bb_diaper
    EventType.SLEEP -> R.drawable.ic_bb_sleep
    EventType.NOTE -> R.drawable.ic_bb_notes
    EventType.PUMPING -> R.drawable.ic_bb_pumping
    EventType.TUMMY_TIME -> R.drawable.ic_bb_tummy_time
}

/**
 * Maps a feeding entry's raw `feeding_method` string to the feeding
 * icon that matches that fed-end. NULL / unknown values fall back to
 * the plain `ic_bb_feeding` asset.
 */
fun feedingIconRes(feedingMethod: String?): Int = when (feedingMethod) {
    "left breast" -> R.drawable.ic_bb_feeding_left
    "right breast" -> R.drawable.ic_bb_feeding_right
    "both breasts" -> R.drawable.ic_bb_feeding_both
    else -> R.drawable.ic_bb_feeding
}

/**
 * Exhaustive like iconRes, so a new EventType needs an emoji here too.
 */
val EventType.emoji: String
    get() = when (this) {
        EventType.FEEDING -> "🍼"
        EventType.CHANGE -> "🧷"
        EventType.SLEEP -> "🌙"
        EventType.NOTE -> "📝"
        EventType.PUMPING -> "🥛"
        EventType.TUMMY_TIME -> "👶"
    }

/** Emoji for a feeding row given its fed-end. All variants render 🍼. */
fun feedingEmoji(feedingMethod: String?): String = "🍼"

/**
 * Exhaustive like iconRes, so a new EventType needs a label here too.
 */
val EventType.label: String
    get() = when (this) {
        EventType.FEEDING -> "Feeding"
        EventType.CHANGE -> "Diaper"
        EventType.SLEEP -> "Sleep"
        EventType.NOTE -> "Notes"
        EventType.PUMPING -> "Pumping"
        EventType.TUMMY_TIME -> "Tummy time"
    }

/** Shared IME options for the Done button on single-line text fields. */
private val imeDoneOptions = KeyboardOptions(imeAction = ImeAction.Done)

/**
 * [KeyboardActions] whose Done action dismisses the keyboard by
 * force-clearing focus on the current focus manager.
 */
@Composable
fun doneKeyboardActions(): KeyboardActions {
    // The focus manager is read during composition; the onDone lambda keeps this instance.
    val focusManager = LocalFocusManager.current
    // force = true clears focus even if the focused node would not release it, which dismisses the
    // keyboard.
    return KeyboardActions(onDone = { focusManager.clearFocus(force = true) })
}

/** Stable reference to the Done IME options. */
fun getImeDoneOptions(): KeyboardOptions = imeDoneOptions

/** Color pair for this event type, picked for the system light / dark theme. */
@Composable
fun EventType.typeColorPair(): TypeColorPair =
    TypeColors.pair(this, isSystemInDarkTheme())

/**
 * Picks the sync chip state: offline wins over syncing, which wins over
 * all-synced; otherwise the chip is hidden.
 */
internal fun syncChipState(
    isOnline: Boolean,
    syncing: Boolean,
    allSynced: Boolean = false,
): SyncChipState = when {
    // Order sets priority: offline is checked first, so isOnline = false with syncing = true still
    // gives Offline. allSynced defaults to false, so callers that omit it never get AllSynced.
    !isOnline -> SyncChipState.Offline
    syncing -> SyncChipState.Syncing
    allSynced -> SyncChipState.AllSynced
    else -> SyncChipState.Hidden
}

/**
 * Top-chrome pill that surfaces network and sync state without
 * taking up the row layout. Actual per-row sync detail lives on
 * [SyncBadge] — the chip is a coarse status signal.
 */
@Composable
fun SyncStatusChip(
    state: SyncChipState,
    onTap: () -> Unit,
) {
    // The Crossfade is keyed on the chip state, so each change between states fades over 150 ms,
    // including fading to and from the empty Hidden content.
    Crossfade(
        targetState = state,
        animationSpec = tween(150),
        label = "sync-chip",
    ) { current ->
        when (current) {
            // Hidden emits nothing, so the chip takes no space in the top chrome.
            SyncChipState.Hidden -> Unit
            // All three visible states share the "dashboard/sync_chip" test tag, so tests find the
            // chip whatever its state.
            SyncChipState.Offline -> Surface(
                onClick = onTap,
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.surfaceVariant,
                modifier = Modifier.testTag("dashboard/sync_chip"),
            ) {
                Text(
                    "Offline · changes saved on device",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only this state is a polite live region, so accessibility services announce the
            // syncing text without interrupting current speech.
            SyncChipState.Syncing -> Surface(
                onClick = onTap,
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
                modifier = Modifier
                    .testTag("dashboard/sync_chip")
                    .semantics { liveRegion = LiveRegionMode.Polite },
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    CircularProgressIndicator(
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(12.dp),
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                    Text("Syncing…", style = MaterialTheme.typography.labelSmall)
                }
            }
            // AllSynced has no onClick, so unlike Offline and Syncing this chip is not tappable
            // and onTap is never called.
            SyncChipState.AllSynced -> Surface(
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer,
                modifier = Modifier.testTag("dashboard/sync_chip"),
            ) {
                Text(
                    "All synced ✓",
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Tiny pill icon overlaid on each event row. Renders distinct visuals
 * for each [SyncState] so the user can tell at-a-glance which rows have
 * not yet flushed upstream.
 */
@Composable
fun SyncBadge(
    state: SyncState,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier goes on the Crossfade, not on the badges, so it also applies when
    // SYNCED renders nothing.
    Crossfade(
        targetState = state,
        modifier = modifier,
        animationSpec = tween(150),
        label = "sync-badge",
    ) { targetState ->
        when (targetState) {
            // A synced row shows no badge; only rows still syncing or failed are marked.
            SyncState.SYNCED -> Unit
            SyncState.PENDING -> {
                // The fixed ARGB color here ignores the theme and dark mode, unlike
                // FailedIconBadge, which uses colorScheme.error.
                Surface(
                    shape = CircleShape,
                    color = Color(0xFF9E9E9E),
                    contentColor = Color.White,
                    modifier = Modifier
                        .size(18.dp)
                        .testTag("dashboard/badge_pending"),
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "0×",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
            // The failed badge is 16 dp, smaller than the 18 dp pending badge.
            SyncState.FAILED -> FailedIconBadge()
        }
    }
}

/**
 * Badge for the FAILED state: a small circle tinted with
 * `colorScheme.error`.
 */
@Composable
fun FailedIconBadge(modifier: Modifier = Modifier) {
    // No contentColor is passed, so the "!" takes the Surface's default content color for the
    // error color.
    Surface(
        shape = CircleShape,
        color = MaterialTheme.colorScheme.error,
        modifier = modifier
            .size(16.dp)
            .testTag("dashboard/badge_failed"),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Text(
                text = "!",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * Small circular swatch previewing a color setting.
 */
@Composable
fun ColorSwatchDot(color: Color, modifier: Modifier = Modifier) {
    // The background is drawn in a circle shape, so the 10 dp box shows as a round dot.
    Box(
        modifier = modifier
            .size(10.dp)
            .background(color, CircleShape),
    )
}
