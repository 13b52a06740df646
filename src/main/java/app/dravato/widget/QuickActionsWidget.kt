package app.dravato.widget

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceTheme
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import app.dravato.App
import app.dravato.domain.model.EventType

/**
 * The quick-action widget: a grid of configurable slots, one per [EventType],
 * for the active child.
 *
 * Slot types and the child are kept in the widget's Glance preferences (see
 * [saveConfig]). The rendered state is (re)computed by [provideGlance] from the
 * active child, the configured slots, the running timers and the latest entry
 * of each slot's type.
 */
class QuickActionsWidget : GlanceAppWidget() {

    /**
     * Glance composes the content once for each listed size and the launcher picks the best fit,
     * so every size renders from the same slots.
     */
    override val sizeMode: SizeMode = SizeMode.Responsive(
        setOf(
            SIZE_GRID,
            SIZE_ROW,
            SIZE_TALL,
        ),
    )

    override val stateDefinition: GlanceStateDefinition<Preferences> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val container = (context.applicationContext as App).container
        val prefs: Preferences = getAppWidgetState(context, PreferencesGlanceStateDefinition, id)
        // No active child → no slots to show.
        val childId = container.quickActionActions.activeChildId()
        val slots = if (childId == null) {
            emptyList()
        } else {
            val slotTypes = configuredSlots(prefs)
            // Read once so every slot's elapsed time is measured against the same instant.
            val nowMillis = container.serverClock.nowMillis()
            val latest = slotTypes.associateWith { type ->
                container.eventRepository.latestByType(childId, type)
            }
            // Types with no entry are dropped; the !! cannot throw because nulls are filtered out
            // just before.
            val latestEventByType = latest.filterValues { it != null }.mapValues { it.value!! }
            WidgetStateMapper.quickActionSlots(
                slotTypes,
                container.timerRepository.snapshotRunning(),
                childId,
                nowMillis,
                latestEventByType,
            )
        }
        provideContent {
            GlanceTheme {
                QuickActionsContent(slots)
            }
        }
    }

    companion object {
        val KEY_CHILD_ID: Preferences.Key<String> = stringPreferencesKey("child_id")

        internal fun slotKey(index: Int): Preferences.Key<String> =
            stringPreferencesKey("slot$index")

        /** Slot types used where a slot has no valid saved type. */
        val DEFAULT_SLOTS: List<EventType> = listOf(
            EventType.SLEEP,
            EventType.FEEDING,
            EventType.CHANGE,
            EventType.PUMPING,
        )

        /**
         * Always yields four slots. A missing key or a name not in EventType makes valueOf throw,
         * and runCatching turns that into the default for that index.
         */
        fun configuredSlots(prefs: Preferences): List<EventType> =
            (0 until 4).map { index ->
                runCatching {
                    val name = prefs[slotKey(index)].orEmpty()
                    EventType.valueOf(name)
                }.getOrNull() ?: DEFAULT_SLOTS[index]
            }

        /**
         * The child this widget is showing, or `null` when no string is saved under
         * [KEY_CHILD_ID].
         */
        fun configuredChildId(prefs: Preferences): String? =
            prefs.asMap()[KEY_CHILD_ID] as? String

        /**
         * Writes the child and slot config via Glance's own state API and
         * re-renders the widget.
         */
        suspend fun saveConfig(
            context: Context,
            id: GlanceId,
            childId: String,
            slots: List<EventType>,
        ) {
            updateAppWidgetState(context, id) { prefs ->
                prefs[KEY_CHILD_ID] = childId
                // Slot keys follow list index, and configuredSlots reads back only indices 0 to 3.
                slots.forEachIndexed { index, type ->
                    prefs[slotKey(index)] = type.name
                }
            }
            // Re-runs provideGlance for this id so the saved config shows at once.
            QuickActionsWidget().update(context, id)
        }
    }
}
