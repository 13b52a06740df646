package app.dravato.widget

import app.dravato.domain.model.EventType
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Process-wide bridge that hands a widget tap to the UI: a request to open an [EventType]'s quick
 * panel, or a request to stop that event's running timer. The [EventType] is explicit in the
 * request, never inferred. A state flow (not a one-shot event) so a request received before the UI
 * starts collecting is not lost; [consume]/[consumeStop] reset a delivered request.
 */
object WidgetDeepLink {
    /** The event type whose quick panel a widget tap requested, or null when there is no pending request. */
    val panelRequest: MutableStateFlow<EventType?> = MutableStateFlow(null)

    /** The event type whose running timer a "Stop" tap requested, or null. */
    val stopRequest: MutableStateFlow<EventType?> = MutableStateFlow(null)

    /** Records a tap on the widget for [type]. */
    fun requestPanel(type: EventType) {
        // Overwrites any unread request, so only the latest tap survives. Repeating the pending
        // type emits nothing new.
        panelRequest.value = type
    }

    /** Records a "Stop" tap for [type]. */
    fun requestStop(type: EventType) {
        stopRequest.value = type
    }

    /** Clears the panel request after it has been routed, so it is not replayed. */
    fun consume(type: EventType) {
        // Only clears if the value is still [type]. A newer request for a different type that
        // arrived meanwhile stays pending.
        panelRequest.compareAndSet(type, null)
    }

    /** Clears the stop request after it has been routed, so it is not replayed. */
    fun consumeStop(type: EventType) {
        stopRequest.compareAndSet(type, null)
    }
}
