package app.dravato.ui.theme

import androidx.compose.ui.graphics.Color

/** Container and on-container colours for one event type. */
data class TypeColorPair(val container: Color, val onContainer: Color)
