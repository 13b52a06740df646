package app.dravato.data.repo

import app.dravato.data.db.EventEntity
import app.dravato.domain.model.EventDraft
import app.dravato.domain.model.EventType

/** An event row to draft-able fields. */
fun EventEntity.toDraft(): EventDraft = EventDraft(
    type = EventType.valueOf(type),
    childId = childId,
    feedingType = feedingType,
    feedingMethod = feedingMethod,
    amount = amount,
    diaperWet = wet,
    diaperSolid = solid,
    diaperColor = color,
    note = noteText,
    milestone = milestone,
    occurredAtMillis = startMillis,
    endedAtMillis = endMillis,
)
