/*
 * Turns a widget tap into a timer start: onAction maps the string parameter to an EventType, and
 * runStart starts that timer for the active child and then calls WidgetRefresher.refreshAll.
 */
package app.dravato.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import app.dravato.App
import app.dravato.domain.model.EventType

class WidgetTimerStartAction : ActionCallback {

    override suspend fun onAction(
        context: Context,
        glanceId: GlanceId,
        parameters: ActionParameters,
    ) {
        val rawType = parameters[KEY_TYPE] ?: return
        // The name must match an EventType constant exactly; an unknown or missing value ends the
        // action without any refresh.
        val type = EventType.entries.find { it.name == rawType } ?: return
        runStart(context, type)
    }

    suspend fun runStart(context: Context, type: EventType) {
        val container = (context.applicationContext as App).container
        val qa = container.quickActionActions
        // With no active child, the method returns before the refresh.
        val childId = qa.activeChildId() ?: return
        // Only timed event types get a timer, and only if none is running yet.
        if (type.isTimed) {
            val running = qa.runningTimer(type, childId)
            if (running == null) qa.startTimer(type, childId)
        }
        // This runs for untimed types too, and when a timer was already running.
        WidgetRefresher.refreshAll(context)
    }

    companion object {
        /**
         * Whoever builds the action must store the type name under this same key.
         */
        val KEY_TYPE = ActionParameters.Key<String>("timer_type")
    }
}
