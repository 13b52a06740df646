/*
 * Shows the all-synced indicator when the watched flag falls from true to false while online, then
 * hides it after a settle delay.
 */
package app.dravato.ui.dashboard

import androidx.lifecycle.viewModelScope

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class AllSyncedCollector(
    private val previous: Ref.BooleanRef,
    private val viewModel: DashboardViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a true-to-false step counts: true then false shows it, while false then false does
        // nothing.
        if (previous.element && !value && viewModel.isOnline.value) {
            viewModel.allSyncedVisible.value = true
            viewModel.allSyncedSettleJob?.cancel()
            viewModel.allSyncedSettleJob = viewModel.viewModelScope.launch {
                delay(DashboardViewModel.ALL_SYNCED_SETTLE_MS)
                viewModel.allSyncedVisible.value = false
            }
        }
        previous.element = value
    }
}
