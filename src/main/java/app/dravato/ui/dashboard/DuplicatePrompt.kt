package app.dravato.ui.dashboard

/** A held "this might be a duplicate" confirmation: the message plus the local UUID of the last event. */
data class DuplicatePrompt(val message: String, val lastEventLocalUuid: String)
