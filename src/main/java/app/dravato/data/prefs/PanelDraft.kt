package app.dravato.data.prefs

import kotlinx.serialization.Serializable

/**
 * Persisted draft of a Log panel's inputs.
 *
 * `feedingType`/`feedingMethod` null means "nothing chosen yet". An empty
 * `amountText` means "nothing typed".
 *
 * @param startedMinutesAgo whole minutes since the panel's timer began, as of
 * the time the draft was saved.
 */
@Serializable
data class PanelDraft(
    val open: Boolean = false,
    val feedingType: String? = null,
    val feedingMethod: String? = null,
    val amountText: String = "",
    val wet: Boolean = false,
    val solid: Boolean = false,
    val color: String? = null,
    val extraOpen: Boolean = false,
    val noteText: String = "",
    val milestone: String = "",
    /** The timer gate's title text. */
    val text: String = "",
    val startedMinutesAgo: Int = 0,
)
