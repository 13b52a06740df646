package app.dravato.ui.dashboard

import app.dravato.domain.model.Event
import app.dravato.domain.model.EventDraft

/** An event currently being edited. */
data class EditState(val event: Event, val draft: EventDraft, val failureReason: String? = null)
