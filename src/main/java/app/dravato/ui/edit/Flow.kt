package app.dravato.ui.edit

import java.time.LocalDate

/**
 * Sealed, so a when over these states must handle all three.
 */
private sealed interface Flow {
    data object Idle : Flow

    data object Date : Flow

    data class Time(val date: LocalDate?) : Flow
}
