/*
 * Maps a list index to the content type of the event there.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Event>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
