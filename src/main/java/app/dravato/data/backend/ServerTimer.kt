package app.dravato.data.backend

/** One live timer as the server knows it. */
data class ServerTimer(
  /** The cloud's timer id. */
  val id: String,
  val name: String?,
  val childId: String?,
  /** Start time as the server stored it. */
  val startIso: String?,
)
