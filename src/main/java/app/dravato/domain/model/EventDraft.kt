package app.dravato.domain.model

/** Event data without local or server ids. */
data class EventDraft(
    val type: EventType,
    val childId: String,
    val startMillis: Long,
    val endMillis: Long,
    val feedingType: String? = null,
    val feedingMethod: String? = null,
    val amount: Double? = null,
    val wet: Boolean? = null,
    val solid: Boolean? = null,
    val color: String? = null,
    val noteText: String? = null,
    val milestone: String? = null,
    val startAdjustMillis: Long = 0L,
)
