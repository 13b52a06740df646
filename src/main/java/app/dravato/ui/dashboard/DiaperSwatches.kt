package app.dravato.ui.dashboard

import androidx.compose.ui.graphics.Color

/**
 * The diaper color palette. The wire value ([wire]) is what's stored; [label] is what's shown.
 */
object DiaperSwatches {
    /**
     * The wire value must stay unique, since lookups take the first match on the trimmed input.
     */
    data class Swatch(val wire: String, val label: String, val color: Color)

    /**
     * Matching is case-sensitive, so a stored "Green" finds no swatch. It gets gray, the same
     * color as the gray swatch, and the label "Green".
     */
    val ALL: List<Swatch> = listOf(
        Swatch("black", "Black", Color(0xFF333333)),
        Swatch("brown", "Brown", Color(0xFF8D6E63)),
        Swatch("gray", "Gray", Color(0xFF9E9E9E)),
        Swatch("green", "Green", Color(0xFF43A047)),
        Swatch("orange", "Orange", Color(0xFFFB8C00)),
        Swatch("red", "Pink/red", Color(0xFFE53935)),
        Swatch("white", "White", Color(0xFFFAFAFA)),
        Swatch("yellow", "Yellow", Color(0xFFFDD835)),
    )

    /** The display swatch for a stored color value, falling back to neutral gray for an unknown one. */
    fun colorOf(wire: String?): Color = ALL.firstOrNull { it.wire == wire?.trim() }?.color ?: Color(0xFF9E9E9E)

    /** The display label for a stored color value, else the stored text with its first letter capitalized. */
    fun labelOf(wire: String?): String =
        ALL.firstOrNull { it.wire == wire?.trim() }?.label ?: wire?.replaceFirstChar { it.uppercase() }.orEmpty()
}
