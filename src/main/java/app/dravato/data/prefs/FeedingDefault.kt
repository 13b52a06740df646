package app.dravato.data.prefs

import app.dravato.domain.FeedingOptions

/**
 * Default feeding type/method for the Log panel, as wire values. Consumed as an
 * initial value only: it seeds the panel when it opens.
 */
data class FeedingDefault(
    val typeWire: String,
    val methodWire: String,
) {
    /**
     * Shared by every caller; its fields are vals, so variants come from copy() without altering
     * it.
     */
    companion object {
        /**
         * Used when there is no usable prior feeding to derive a default from.
         */
        val FALLBACK: FeedingDefault = FeedingDefault(
            typeWire = FeedingOptions.DEFAULT_TYPE,
            methodWire = FeedingOptions.DEFAULT_METHOD,
        )
    }
}
