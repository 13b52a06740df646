package app.dravato.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Manifest-registered entry point for the care-dashboard widget. */
class CareDashboardWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Glance routes this widget's update and resize broadcasts to this instance.
     */
    override val glanceAppWidget: GlanceAppWidget = CareDashboardWidget()
}
