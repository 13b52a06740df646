package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

/** State for the failure dialog shown for an event that could not be saved. */
data class FailureDialogState(
    val event: Event,
    val reason: String,
    /**
     * When the failure is a clash with an existing entry, the local uuid of that
     * entry. Null for ordinary failures.
     */
    val clashLocalUuid: String? = null,
)
