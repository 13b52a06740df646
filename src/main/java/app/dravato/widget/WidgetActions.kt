package app.dravato.widget

import android.content.Context
import android.content.Intent
import androidx.glance.GlanceModifier
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionStartActivity
import app.dravato.MainActivity
import app.dravato.domain.model.EventType

/**
 * Builds Glance actions that deep-link into [MainActivity] with an "open panel" or "stop timer"
 * extra. One widget tap = one panel: the [EventType] is carried explicitly, never inferred.
 */
object WidgetActions {

    /** Extra key carrying the [EventType] name to open the panel on. */
    const val EXTRA_OPEN_PANEL = "app.dravato.extra.OPEN_PANEL"

    /** Extra key carrying the [EventType] whose running timer MainActivity should stop. */
    const val EXTRA_STOP_TIMER = "app.dravato.extra.STOP_TIMER"

    /** Clickable modifier that opens the panel for [type]. */
    fun openPanelModifier(context: Context, type: EventType): GlanceModifier =
        GlanceModifier.clickable(openPanelAction(context, type))

    /** The [Action] that starts [MainActivity] with the open-panel extra for [type]. */
    fun openPanelAction(context: Context, type: EventType): Action =
        actionStartActivity(openPanelIntent(context, type), actionParametersOf())

    /** Clickable modifier that stops the running timer of [type] — no panel. */
    fun openStopTimerModifier(context: Context, type: EventType): GlanceModifier =
        GlanceModifier.clickable(openStopTimerAction(context, type))

    /** The [Action] that starts [MainActivity] with the stop-timer extra for [type]. */
    fun openStopTimerAction(context: Context, type: EventType): Action {
        val intent = Intent(context, MainActivity::class.java).apply {
            // Stored as the enum name, so MainActivity must map it back by name; renaming an
            // EventType constant changes what is sent.
            putExtra(EXTRA_STOP_TIMER, type.name)
            // Starting an activity from a non-Activity context requires NEW_TASK; Glance fires
            // this intent from outside any activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // No action parameters: the EventType travels only in the intent extra.
        return actionStartActivity(intent, actionParametersOf())
    }

    /** Clickable modifier that opens the app (no specific panel). */
    fun openAppModifier(): GlanceModifier = GlanceModifier.clickable(
        actionStartActivity<MainActivity>(actionParametersOf()),
    )

    /** Intent opening [MainActivity] with the panel extra for [type]. */
    fun openPanelIntent(context: Context, type: EventType): Intent =
        Intent(context, MainActivity::class.java).apply {
            // Same name-based encoding as the stop extra; the two keys differ, so a receiver can
            // tell an open from a stop.
            putExtra(EXTRA_OPEN_PANEL, type.name)
            // Required when the start does not come from an Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
}
