package app.dravato.ui.dashboard

/** Scene motif for the timer. */
enum class TimerSceneMotif {
    /**
     * Four constants, so ordinal runs from 0 for NIGHT to 3 for BOTTLE.
     */
    NIGHT, MILK, SUN, BOTTLE
}
