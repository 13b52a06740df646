/*
 * Maps a list index to the key computed for that event.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.Event

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Event>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
