package app.dravato.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Manifest entry point for [QuickActionsWidget]. Owns no logic of its own. */
class QuickActionsWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance hands this receiver's widget updates to this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = QuickActionsWidget()
}
