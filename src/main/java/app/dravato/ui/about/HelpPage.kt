package app.dravato.ui.about

/**
 * Private to this file; equality and copy come from the data class.
 */
private data class HelpPage(val title: String, val icon: Int, val body: String)
