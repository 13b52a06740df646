/*
 * Pairs a container color with the content color drawn over it.
 */
package app.dravato.ui.dashboard

import androidx.compose.ui.graphics.Color

internal data class StrongColors(val container: Color, val onContainer: Color)
