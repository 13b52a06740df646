@file:JvmName("FeedingCascadeKt")

package app.dravato.ui.dashboard

import app.dravato.domain.FeedingOptions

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
