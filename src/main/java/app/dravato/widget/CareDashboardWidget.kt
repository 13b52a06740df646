package app.dravato.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import app.dravato.App
import app.dravato.domain.model.EventType
import app.dravato.ui.dashboard.feedingIconRes
import app.dravato.ui.dashboard.iconRes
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
        val loaded = loadState(context, configuredChildId(getAppWidgetState(context, id)))
        provideContent {
            val childId = configuredChildId(currentState())
            // Reloaded on each refresh, which a session that is still alive would otherwise miss.
            val state by produceState(loaded, WidgetRefresher.generation.intValue, childId) { value = loadState(context, childId) }
            val glanceContext = LocalContext.current
            // Read from the widget's state here, which an update re-reads even while a running
            // session keeps this composition alive.
            val visible = visibleRows(currentState())
            GlanceTheme {
                CareDashboardContent(context = glanceContext, state = state.copy(rows = state.rows.filter { it.type in visible }))
            }
        }
    }

    private suspend fun loadState(context: Context, configuredChildId: String?): CareDashboardState {
        val container = (context.applicationContext as App).container
        // The dashboard shows the child its configure screen stored, else the currently active one.
        val childId = configuredChildId ?: container.quickActionActions.activeChildId()

        // With no child, the default empty state is shown.
        return if (childId == null) {
            CareDashboardState()
        } else {
            // first() takes one snapshot; later changes show only after the next update.
            val children = container.childRepository.children.first()
            val childName = children.firstOrNull { it.id == childId }?.firstName

            // Running timers of other children, labelled with their first names.
            val allRunning = container.timerRepository.snapshotRunning()
            val crossTimers = allRunning.filter { it.childId != childId }
                .let {
                    WidgetStateMapper.crossChildTimers(
                        timers = allRunning,
                        childId = childId,
                        otherChildFirstNames = it.map { t -> t.childId }.distinct()
                            .associateWith { cid -> children.firstOrNull { c -> c.id == cid }?.firstName.orEmpty() },
                        nowMillis = container.serverClock.nowMillis(),
                    )
                }

            // Latest timeline of that child.
            val timeline = container.eventRepository.observeTimeline(childId).first()
            WidgetStateMapper.careDashboard(
                events = timeline,
                timers = allRunning,
                childId = childId,
                nowMillis = container.serverClock.nowMillis(),
                // Every row; the composition keeps the configured ones.
                visible = visibleRows(emptyPreferences()),
                childName = childName,
            ).copy(crossChild = crossTimers)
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
            // Runs after the state write so that the composition reads the new config.
            CareDashboardWidget().update(context, id)
        }
    }
}

/** Cell sizes for the care dashboard: compact, and the height from which spacing is relaxed. */
internal val SIZE_COMPACT = DpSize(width = 250.dp, height = 110.dp)
internal val SIZE_RELAXED = DpSize(width = 250.dp, height = 180.dp)

/** The care-dashboard widget body. */
@Composable
internal fun CareDashboardContent(context: Context, state: WidgetStateMapper.CareDashboardState) {
    val colors = GlanceTheme.colors
    // Two layouts off the live cell height (see `SIZE_RELAXED`): roomier spacing and larger text
    // when tall, dense when compact. Recomputes on a resize.
    val relaxed = LocalSize.current.height >= SIZE_RELAXED.height
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(colors.widgetBackground)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val name = state.childName
        // The name header is left out entirely when there is no child name, so rows start at the
        // top.
        if (name != null) {
            Text(
                text = name,
                style = TextStyle(color = colors.onSurface, fontSize = if (relaxed) 15.sp else 14.sp, fontWeight = FontWeight.Bold),
                modifier = GlanceModifier.padding(bottom = 4.dp),
                maxLines = 1,
            )
        }
        // Running timers come first. Each row's tap opens the stop-timer action for that event
        // kind.
        state.runningSince.forEach { running ->
            CareRow(
                iconRes = running.kind.iconRes(),
                label = runningStateLabel(running.kind, running.sinceText),
                detail = running.elapsedText,
                accent = true,
                action = WidgetActions.openStopTimerModifier(context, running.kind),
                relaxed = relaxed,
            )
        }
        // Feeding rows use a method-specific icon. The detail joins only the non-null parts with "
        // · ", and is an empty string when both are null.
        state.rows.forEach { row ->
            CareRow(
                iconRes = if (row.type == EventType.FEEDING) feedingIconRes(row.feedingMethod) else row.type.iconRes(),
                label = row.label,
                detail = listOfNotNull(row.timeText, row.detailText).joinToString(" · "),
                accent = false,
                action = WidgetActions.openAppModifier(),
                relaxed = relaxed,
            )
        }
        // Rows about other children are labelled like "<first name>'s <noun>" and open the app on
        // tap.
        state.crossChild.forEach { crossTimer ->
            CareRow(
                iconRes = crossTimer.kind.iconRes(),
                label = "${crossTimer.childFirstName}'s ${WidgetStateMapper.friendlyNoun(crossTimer.kind)}",
                detail = crossTimer.elapsedText,
                accent = false,
                action = WidgetActions.openAppModifier(),
                relaxed = relaxed,
            )
        }
    }
}

/**
 * Any kind not listed falls back to "Tracking since". For example, SLEEP with "2:15 PM" gives
 * "Asleep since 2:15 PM".
 */
private fun runningStateLabel(kind: EventType, sinceText: String): String {
    val phrase = when (kind) {
        EventType.SLEEP -> "Asleep since"
        EventType.FEEDING -> "Feeding since"
        EventType.PUMPING -> "Pumping since"
        EventType.TUMMY_TIME -> "Tummy time since"
        else -> "Tracking since"
    }
    return "$phrase $sinceText"
}

@Composable
private fun CareRow(
    iconRes: Int, label: String, detail: String, accent: Boolean,
    action: GlanceModifier, relaxed: Boolean,
) {
    val colors = GlanceTheme.colors
    val rowModifier = if (accent) {
        // Own rounded container: the running-timer state reads at a glance, and the tap target
        // for stopping the timer is a generous chip.
        GlanceModifier.background(colors.primaryContainer)
            .cornerRadius(12.dp)
            .padding(horizontal = 12.dp, vertical = 8.dp)
    } else {
        GlanceModifier.padding(vertical = if (relaxed) 6.dp else 2.dp)
    }
    val tint = if (accent) colors.onPrimaryContainer else colors.onSurface
    // Order matters here. The container styling follows the full-width fill, and the action comes
    // last, so the whole padded row is the tap target.
    Row(
        modifier = GlanceModifier.fillMaxWidth().then(rowModifier).then(action),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon reuses the label as its description, so screen readers announce what the row
        // tracks.
        Image(
            provider = ImageProvider(iconRes),
            contentDescription = label,
            modifier = GlanceModifier.size(24.dp),
            colorFilter = ColorFilter.tint(tint),
        )
        // The weight lets the label take the leftover width, which pushes the detail to the
        // trailing edge and truncates the label first.
        Text(
            text = label,
            style = TextStyle(color = tint, fontSize = if (relaxed) 14.sp else 13.sp, fontWeight = FontWeight.Medium),
            modifier = GlanceModifier.defaultWeight().padding(start = 6.dp),
            maxLines = 1,
        )
        Text(
            text = detail,
            style = TextStyle(color = tint, fontSize = if (relaxed) 13.sp else 12.sp),
            maxLines = 1,
        )
    }
}
