package app.dravato.ui.dashboard

import app.dravato.data.prefs.PanelDraft
import app.dravato.domain.model.EventType
import app.dravato.domain.model.RunningTimer

/**
 * An in-line quick-action logging panel open on the Dashboard. [type] names the
 * event type the panel logs; [timer] is the panel's running timer, if any.
 */
data class OpenPanel(
    val type: EventType,
    val draft: PanelDraft,
    val timer: RunningTimer?,
)
