package app.dravato.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.LocalContext
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import app.dravato.App
import app.dravato.domain.model.EventType
import app.dravato.widget.WidgetStateMapper.CareDashboardState
import kotlinx.coroutines.flow.first

/**
 * The care dashboard widget.
 *
 * Each instance stores a child and a chosen set of metric rows in its
 * state-definition preferences; [saveConfig] writes those then updates the
 * instance. Responds to the compact and relaxed sizes.
 */
class CareDashboardWidget : GlanceAppWidget() {

    override val sizeMode: SizeMode = SizeMode.Responsive(setOf(SIZE_COMPACT, SIZE_RELAXED))

    override val stateDefinition: GlanceStateDefinition<Preferences> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val container = (context.applicationContext as App).container
        val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        // The dashboard shows the currently active child.
        val childId = container.quickActionActions.activeChildId()

        // With no active child, the default empty state is shown.
        val state = if (childId == null) {
            CareDashboardState()
        } else {
            // first() takes one snapshot; later changes show only after the next update.
            val children = container.childRepository.getChildren().first()
            val childName = children.firstOrNull { it.id == childId }?.firstName

            // Running timers of other children, labelled with their first names.
            val allRunning = container.timerRepository.snapshotRunning()
            val crossTimers = allRunning.filter { it.childId != childId }
                .let {
                    WidgetStateMapper.crossChildTimers(
                        entries = allRunning,
                        activeChildId = childId,
                        nameFor = it.map { t -> t.childId }.distinct()
                            .associateWith { cid -> children.firstOrNull { c -> c.id == cid }?.firstName },
                        nowMillis = container.serverClock.nowMillis(),
                    )
                }

            // Latest timeline of the active child.
            val timeline = container.eventRepository.observeTimeline(childId).first()
            WidgetStateMapper.careDashboard(
                timeline = timeline,
                runningTimers = allRunning,
                activeChildId = childId,
                nowMillis = container.serverClock.nowMillis(),
                visibleRows = visibleRows(prefs),
                childName = childName,
            ).copy(sideTimers = crossTimers)
        }

        provideContent {
            val glanceContext = LocalContext.current
            GlanceTheme {
                CareDashboardContent(context = glanceContext, state = state)
            }
        }
    }

    companion object {
        /** Bound child id. */
        val KEY_CHILD_ID = stringPreferencesKey("child_id")

        /**
         * The key comes from the enum name, for example "row_SLEEP", so renaming a constant drops
         * its stored flag and the row becomes visible again.
         */
        private fun rowKey(type: EventType) = booleanPreferencesKey("row_${type.name}")

        /** Metric rows visible in the dashboard. Rows without a stored flag are visible. */
        fun visibleRows(prefs: Preferences): Set<EventType> = listOf(
            EventType.FEEDING,
            EventType.CHANGE,
            EventType.SLEEP,
            EventType.PUMPING,
        ).filter { prefs[rowKey(it)] ?: true }.toSet()

        /**
         * Returns null when the key is missing or holds a non-string value.
         */
        fun configuredChildId(prefs: Preferences): String? = prefs.asMap()[KEY_CHILD_ID] as? String

        /** Persist the instance config and refresh the glance. */
        suspend fun saveConfig(
            context: Context,
            id: GlanceId,
            childId: String,
            visible: Set<EventType>,
        ) {
            updateAppWidgetState(context, id) { prefs ->
                prefs[KEY_CHILD_ID] = childId
                // Writes an explicit false for every unselected type, because a missing flag reads
                // as visible; skipping them would leave previously hidden rows visible.
                EventType.entries.forEach { type ->
                    prefs[rowKey(type)] = type in visible
                }
            }
            // Runs after the state write so that provideGlance reads the new config.
            CareDashboardWidget().update(context, id)
        }
    }
}
