package app.dravato.ui.dashboard

import app.dravato.domain.FeedingOptions

/**
 * The Feeding panel's cascading type → method selector. States:
 *  - No type chosen (`showTypeRow`, `!showMethodRow`, `!showSummary`) →
 *    just the type chips.
 *  - Type chosen but not collapsed (`showTypeRow`, `showMethodRow`,
 *    `!showSummary`) → both rows, so the choices can be changed.
 *  - Type and method chosen and not expanded (`!showTypeRow`,
 *    `!showMethodRow`, `showSummary`) → a collapsed summary line.
 *
 * [summaryText] is the composed label, non-null only in collapsed mode.
 */
data class FeedingCascade(
    val showTypeRow: Boolean,
    val showMethodRow: Boolean,
    val showSummary: Boolean,
    val summaryText: String?,
) {

    // True when the panel is in its collapsed summary mode rather than either the
    // type-only (pre-choice) or type + method (post-type, pre-collapse) layout.
    val isCollapsed: Boolean get() = showSummary

    /**
     * Both labels accept null for an unchosen wire value and delegate to FeedingOptions, so they
     * match the wording feedingCascade puts into summaryText.
     */
    companion object {
        /** Human label for a feeding type wire value. */
        fun typeLabel(wire: String?): String = FeedingOptions.typeLabel(wire)

        /** Human label for a feeding method wire value. */
        fun methodLabel(wire: String?): String = FeedingOptions.methodLabel(wire)
    }
}

/**
 * Compute the cascade state. [typeWire]/[methodWire] are the chosen wire values,
 * null while unchosen; [expanded] keeps the rows open even when both are chosen.
 *
 * Collapses only once *both* type and method are chosen and not expanded; the
 * method row shows whenever a type is chosen and the cascade is not collapsed.
 */
fun feedingCascade(typeWire: String?, methodWire: String?, expanded: Boolean): FeedingCascade {
    // A type with no method never collapses; expanded reopens both rows even when both values are
    // chosen.
    val collapsed = typeWire != null && methodWire != null && !expanded
    return FeedingCascade(
        showTypeRow = !collapsed,
        showMethodRow = typeWire != null && !collapsed,
        showSummary = collapsed,
        summaryText = if (collapsed) {
            // Reached only when collapsed, so both wire values are non-null here.
            FeedingOptions.typeLabel(typeWire) + " · " + FeedingOptions.methodLabel(methodWire)
        } else null,
    )
}
