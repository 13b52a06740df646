/*
 * Pairs the child id with the timer list so both travel as one value.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.RunningTimer

private class AutoOpenCombiner : suspend (String?, List<RunningTimer>) -> Pair<String?, List<RunningTimer>> {
    override suspend operator fun invoke(id: String?, timers: List<RunningTimer>) = id to timers
}
