/*
 * Builds a one-line text for an event by switching on its type and joining optional parts with " ·
 * ", skipping null, blank or non-positive values; amountText and trimNumber format amounts so that
 * whole numbers print without a decimal.
 */
package app.dravato.domain.model

/**
 * User-facing one-line summary of an [Event]. A "breast milk" feeding type is treated as
 * "no type chosen".
 */
object EventHeadline {
  fun headline(event: Event): String = when (event.type) {
    EventType.FEEDING -> {
      val method = event.feedingMethod?.replaceFirstChar { it.uppercase() } ?: "Feed"
      val type = event.feedingType
        ?.takeIf { it.isNotBlank() && it != "breast milk" }
        ?.replaceFirstChar { it.uppercase() }
        ?.let { " · $it" } ?: ""
      method + type + amountText(event)
    }
    EventType.CHANGE -> when {
      event.wet == true && event.solid == true -> "Wet + Solid"
      event.wet == true -> "Wet"
      event.solid == true -> "Solid"
      else -> "Diaper change"
    }
    EventType.SLEEP -> "Sleep"
    // Uses only the note's first line; a null note or a blank first line yields "Note".
    EventType.NOTE -> event.noteText?.lineSequence()?.firstOrNull().orEmpty().ifBlank { "Note" }
    EventType.PUMPING -> "Pump" + amountText(event)
    EventType.TUMMY_TIME -> "Tummy time" + (event.milestone?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: "")
  }

  private fun amountText(event: Event): String =
    event.amount?.takeIf { it > 0.0 }?.let { " · Amount: ${trimNumber(it)}" } ?: ""

  /**
   * Whole values print as integers: 120.0 becomes "120", while 2.5 stays "2.5".
   */
  private fun trimNumber(value: Double): String = if (value == value.toLong().toDouble()) {
    value.toLong().toString()
  } else {
    value.toString()
  }
}
