package app.dravato.domain.model

/**
 * Carries over the editable fields.
 */
fun Event.toDraft(): EventDraft = EventDraft(
  type = type,
  childId = childId,
  startMillis = startMillis,
  endMillis = endMillis,
  feedingType = feedingType,
  feedingMethod = feedingMethod,
  amount = amount,
  wet = wet,
  solid = solid,
  color = color,
  noteText = noteText,
  milestone = milestone,
)
