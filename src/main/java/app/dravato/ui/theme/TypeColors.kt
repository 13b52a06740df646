/*
 * Maps each event type to a container colour and an on-container colour, with separate values for
 * light and dark themes. argbPair picks the raw ARGB pair from the constants, and pair wraps both
 * values into Compose Colors, so the two methods always agree.
 */
package app.dravato.ui.theme

import androidx.compose.ui.graphics.Color
import app.dravato.domain.model.EventType

/**
 * Per-event-type tonal pairs, for light and dark themes.
 */
object TypeColors {
    /**
     * These literals are Long because 0xFF… is above Int.MAX_VALUE. argbPair narrows them to Int.
     * Each dark on-container value reuses the matching light container value.
     */
    private const val FEEDING_LIGHT = 0xFFFFD9DC
    private const val FEEDING_ON_LIGHT = 0xFF5C1120
    private const val FEEDING_DARK = 0xFF6B2E3B
    private const val FEEDING_ON_DARK = 0xFFFFD9DC

    private const val CHANGE_LIGHT = 0xFFF2E59E
    private const val CHANGE_ON_LIGHT = 0xFF443C00
    private const val CHANGE_DARK = 0xFF574B00
    private const val CHANGE_ON_DARK = 0xFFF2E59E

    private const val SLEEP_LIGHT = 0xFFDFE0FF
    private const val SLEEP_ON_LIGHT = 0xFF1A2050
    private const val SLEEP_DARK = 0xFF3C4273
    private const val SLEEP_ON_DARK = 0xFFDFE0FF

    private const val NOTE_LIGHT = 0xFFCFE5E4
    private const val NOTE_ON_LIGHT = 0xFF0F3C3A
    private const val NOTE_DARK = 0xFF204D4B
    private const val NOTE_ON_DARK = 0xFFCFE5E4

    private const val PUMPING_LIGHT = 0xFFF7D7F0
    private const val PUMPING_ON_LIGHT = 0xFF551049
    private const val PUMPING_DARK = 0xFF6D2A60
    private const val PUMPING_ON_DARK = 0xFFF7D7F0

    private const val TUMMY_LIGHT = 0xFFC4EBC6
    private const val TUMMY_ON_LIGHT = 0xFF0D3A14
    private const val TUMMY_DARK = 0xFF2B5531
    private const val TUMMY_ON_DARK = 0xFFC4EBC6

    /**
     * Color(Int) reads the Int as ARGB, so alpha comes from the top byte, which is 0xFF (fully
     * opaque) for every constant here.
     */
    fun pair(type: EventType, darkTheme: Boolean): TypeColorPair {
        val (container, onContainer) = argbPair(type, darkTheme)
        return TypeColorPair(container = Color(container), onContainer = Color(onContainer))
    }

    /** Returns the ARGB Int pair (container, onContainer). */
    fun argbPair(type: EventType, darkTheme: Boolean): Pair<Int, Int> {
        // There is no else branch, so adding an EventType entry makes this when expression
        // non-exhaustive and stops compilation until a pair is added.
        val pair = when (type) {
            EventType.FEEDING -> if (darkTheme) FEEDING_DARK to FEEDING_ON_DARK
            else FEEDING_LIGHT to FEEDING_ON_LIGHT
            EventType.CHANGE -> if (darkTheme) CHANGE_DARK to CHANGE_ON_DARK
            else CHANGE_LIGHT to CHANGE_ON_LIGHT
            EventType.SLEEP -> if (darkTheme) SLEEP_DARK to SLEEP_ON_DARK
            else SLEEP_LIGHT to SLEEP_ON_LIGHT
            EventType.NOTE -> if (darkTheme) NOTE_DARK to NOTE_ON_DARK
            else NOTE_LIGHT to NOTE_ON_LIGHT
            EventType.PUMPING -> if (darkTheme) PUMPING_DARK to PUMPING_ON_DARK
            else PUMPING_LIGHT to PUMPING_ON_LIGHT
            EventType.TUMMY_TIME -> if (darkTheme) TUMMY_DARK to TUMMY_ON_DARK
            else TUMMY_LIGHT to TUMMY_ON_LIGHT
        }
        // toInt keeps the low 32 bits, so 0xFFFFD9DC becomes the negative Int -9764. That is the
        // standard signed ARGB form.
        return pair.first.toInt() to pair.second.toInt()
    }
}
