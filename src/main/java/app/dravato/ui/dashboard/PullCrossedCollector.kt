/*
 * Turns a stream of pull fractions into at most one haptic tick per threshold crossing, and uses
 * the shared boolean state to remember that the tick already fired.
 */
package app.dravato.ui.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.flow.FlowCollector

/** Fires a haptic tick when the pull fraction first crosses the refresh threshold. */
internal class PullCrossedCollector(private val haptics: HapticFeedback, private val pullCrossedState: MutableState<Boolean>) :
    FlowCollector<Float> {
    override suspend fun emit(fraction: Float) {
        if (fraction >= 1f && !pullCrossedState.value) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            pullCrossedState.value = true
        } else if (fraction < 0.9f) {
            // Re-arming only below 0.9 leaves a gap where a fraction of 0.95 after 1.0 cannot
            // trigger a second tick.
            pullCrossedState.value = false
        }
    }
}
