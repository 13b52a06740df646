/*
 * Models a stored event: a required local uuid, an optional server id, sync bookkeeping fields,
 * and the timing and detail fields that EventDraft also carries.
 */
package app.dravato.domain.model

/**
 * Sync state defaults to SYNCED and both timestamps default to 0. durationMillis never goes
 * negative, so a start of 5000 and an end of 3000 give 0, not -2000.
 */
data class Event(
    val localUuid: String,
    val serverId: String?,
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
    val syncState: SyncState = SyncState.SYNCED,
    val failureReason: String? = null,
    val conflictUiPath: String? = null,
    val conflictServerId: String? = null,
    val createdAtMillis: Long = 0L,
    val updatedAtMillis: Long = 0L,
) {
    /** Clamped to ≥0. */
    val durationMillis: Long get() = (endMillis - startMillis).coerceAtLeast(0L)
}
