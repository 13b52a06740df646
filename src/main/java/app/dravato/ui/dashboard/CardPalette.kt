package app.dravato.ui.dashboard

import androidx.compose.ui.graphics.Color

/**
 * Set of colors used to draw a dashboard card.
 */
internal data class CardPalette(
    val content: Color,
    val contentDim: Color,
    val chip: Color,
    val saveBg: Color,
    val saveIcon: Color,
    val field: Color,
    val fieldText: Color,
    val fieldHint: Color,
    val accent: Color,
    val band: Color,
    val summaryBg: Color,
    val chipSelected: Color,
    val chipSelectedText: Color,
    val destructive: Color,
)
