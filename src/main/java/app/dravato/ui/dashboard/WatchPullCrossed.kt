/*
 * Bridges pull-to-refresh state into a flow so that threshold crossings produce haptic feedback,
 * and the caller-held boolean keeps the crossed flag between emissions.
 */
package app.dravato.ui.dashboard

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.hapticfeedback.HapticFeedback

/** Puts a light haptic tick where the pull-to-refresh gesture crosses its threshold. */
@OptIn(ExperimentalMaterial3Api::class)
private suspend fun watchPullCrossed(
    pullState: PullToRefreshState,
    haptics: HapticFeedback,
    pullCrossedState: MutableState<Boolean>,
) {
    // snapshotFlow emits each changed distance fraction, and collect suspends for as long as the
    // calling coroutine runs.
    snapshotFlow { pullState.distanceFraction }.collect(PullCrossedCollector(haptics, pullCrossedState))
}
