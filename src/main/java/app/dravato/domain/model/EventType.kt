package app.dravato.domain.model

/**
 * Event categories.
 *
 *  - [apiPath] is the REST path segment for the type.
 *  - [uiPath] is the path segment the UI uses for the type.
 *  - [isTimed] means the event has a start/end window.
 *  - [serverTimerName] is the name of the server-side timer for the type, if any.
 */
enum class EventType(
  val apiPath: String,
  val uiPath: String,
  val isTimed: Boolean,
  val serverTimerName: String?,
) {
  FEEDING("feedings", "feedings", isTimed = true, serverTimerName = "Feeding-BBapp:1"),
  CHANGE("changes", "changes", isTimed = false, serverTimerName = null),
  SLEEP("sleep", "sleep", isTimed = true, serverTimerName = "Sleep-BBapp:2"),
  NOTE("notes", "notes", isTimed = false, serverTimerName = null),
  PUMPING("pumping", "pumping", isTimed = true, serverTimerName = "Pumping-BBapp:4"),
  /**
   * The only type whose API and UI segments differ, so the two are not interchangeable.
   */
  TUMMY_TIME("tummy-times", "tummy-time", isTimed = true, serverTimerName = "Tummy time-BBapp:3"),
  ;

  companion object {
    /**
     * Matches only apiPath and returns null for an unknown segment, so the UI segment "tummy-time"
     * finds nothing.
     */
    fun fromApiPath(apiPath: String): EventType? = entries.firstOrNull { it.apiPath == apiPath }
  }
}
