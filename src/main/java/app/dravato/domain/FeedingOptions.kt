package app.dravato.domain

/**
 * The feeding type/method vocabularies. Wire values not in these lists are
 * displayed as themselves.
 */
object FeedingOptions {

    /**
     * [wire] is the value exchanged with the server and compared in lookups. [label] is display
     * text only.
     */
    data class Option(val wire: String, val label: String)

    val TYPES = listOf(
        Option("breast milk", "Breast milk"),
        Option("formula", "Formula"),
        Option("fortified breast milk", "Fortified milk"),
        Option("solid food", "Solid food"),
    )

    val NURSING_METHODS = listOf(
        Option("left breast", "Left breast"),
        Option("right breast", "Right breast"),
        Option("both breasts", "Both breasts"),
        Option("bottle", "Bottle"),
        Option("parent fed", "Parent fed"),
        Option("self fed", "Self fed"),
    )

    val FEEDING_METHODS = listOf(
        Option("bottle", "Bottle"),
        Option("parent fed", "Parent fed"),
        Option("self fed", "Self fed"),
    )

    /**
     * Aliases NURSING_METHODS because every FEEDING_METHODS wire value is also in it. This lets
     * methodLabel resolve any method with one lookup.
     */
    val ALL_METHODS = NURSING_METHODS

    /** Nursing grid for breast milk, bottle + parent fed + self fed otherwise. */
    fun methodsFor(typeWire: String?): List<Option> =
        if (typeWire == "breast milk") NURSING_METHODS else FEEDING_METHODS

    /**
     * Method normalization: keeps [currentMethodWire] if it is valid for the
     * new type's methods, otherwise falls back to bottle.
     */
    fun resetMethod(newTypeWire: String?, currentMethodWire: String?): String {
        // For example, switching from breast milk with "left breast" to formula returns "bottle",
        // while "self fed" is kept. A null method also returns "bottle".
        if (currentMethodWire != null &&
            methodsFor(newTypeWire).any { it.wire == currentMethodWire }) {
            return currentMethodWire
        }
        return DEFAULT_METHOD
    }

    /** Type default: breast milk. */
    const val DEFAULT_TYPE = "breast milk"

    /** Method default: bottle. */
    const val DEFAULT_METHOD = "bottle"

    /** Display label for a feeding type wire value (unknown values render as themselves). */
    fun typeLabel(wire: String?): String =
        TYPES.firstOrNull { it.wire == wire }?.label
            ?: wire?.replaceFirstChar { it.uppercase() }
            ?: "Breast milk"

    /** Display label for a method wire value. */
    fun methodLabel(wire: String?): String =
        ALL_METHODS.firstOrNull { it.wire == wire }?.label
            ?: wire?.replaceFirstChar { it.uppercase() }
            ?: "Bottle"
}
