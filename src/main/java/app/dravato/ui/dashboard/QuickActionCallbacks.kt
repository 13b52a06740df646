/*
 * Gathers the inputs a quick-action panel sends, such as field edits, toggles, feeding choices,
 * start-time changes, save and close, so that one object can handle them all.
 */
package app.dravato.ui.dashboard

import app.dravato.domain.model.EventType

/** Quick-action panel callbacks, bundled into one object. */
interface QuickActionCallbacks {
    fun onTextChange(text: String)
    fun onAmountChange(text: String)
    fun onNoteChange(text: String)
    fun onColorChange(wire: String)
    fun onMilestoneChange(text: String)
    fun onWetToggle()
    fun onSolidToggle()
    fun onFeedingTypeChange(wire: String)
    fun onFeedingMethodChange(wire: String)
    fun onStartAdjustStepped(minutesAgoDelta: Long)
    fun onStartTimePicked(millis: Long)
    fun onSavePanel()
    /**
     * Takes the panel's event type, so one handler can close any open panel.
     */
    fun onClosePanel(type: EventType)
}
