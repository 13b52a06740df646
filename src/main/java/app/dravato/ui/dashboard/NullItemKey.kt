/*
 * Returns null as the key for every item passed in.
 */
package app.dravato.ui.dashboard

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
