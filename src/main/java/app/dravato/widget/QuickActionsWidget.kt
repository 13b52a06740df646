package app.dravato.widget

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import app.dravato.App
import app.dravato.domain.model.EventType
import app.dravato.ui.dashboard.iconRes
import app.dravato.ui.theme.TypeColors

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
        val loaded = loadSlots(context)
        provideContent {
            // Reloaded on each refresh, which a session that is still alive would otherwise miss.
            val slots by produceState(loaded, WidgetRefresher.generation.intValue) { value = loadSlots(context) }
            // Read from the widget's state here, which an update re-reads even while a running
            // session keeps this composition alive.
            val configured = configuredSlots(currentState())
            GlanceTheme {
                QuickActionsContent(configured.mapNotNull { type -> slots.firstOrNull { it.type == type } })
            }
        }
    }

    private suspend fun loadSlots(context: Context): List<WidgetStateMapper.QuickActionSlot> {
        val container = (context.applicationContext as App).container
        // No active child → no slots to show.
        val childId = container.quickActionActions.activeChildId()
        return if (childId == null) {
            emptyList()
        } else {
            // Every type; the composition picks the configured ones.
            val slotTypes = EventType.entries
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
            // Updates this id's glance, whose composition reads the saved config, so it shows at once.
            QuickActionsWidget().update(context, id)
        }
    }
}

/* ---- Layout sizes ----------------------------------------------------- */

private val SIZE_GRID = DpSize(110.dp, 110.dp)
private val SIZE_ROW = DpSize(250.dp, 110.dp)   // wide: all slots in one row
private val SIZE_TALL = DpSize(110.dp, 220.dp)  // tall: rows of two

/* ---- Content composable ----------------------------------------------- */

@Composable
fun QuickActionsContent(slots: List<WidgetStateMapper.QuickActionSlot>) {
    Column(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground)
            .padding(2.dp),
    ) {
        val context = LocalContext.current
        val size = LocalSize.current

        // The width test runs first, so a widget that is both wide and tall still gets the single
        // row.
        when {
            // Single row: wide widget
            size.width >= SIZE_ROW.width -> {
                // This weighted empty box and the one after the row share the leftover height,
                // which keeps the fixed 56dp row vertically centred.
                Box(GlanceModifier.defaultWeight()) {}
                Row(modifier = GlanceModifier.fillMaxWidth().height(56.dp)) {
                    slots.forEach { slot ->
                        Box(GlanceModifier.defaultWeight()) { SlotCell(context, slot) }
                    }
                }
                Box(GlanceModifier.defaultWeight()) {}
            }
            // Fixed-height rows of 2: tall widget
            size.height >= SIZE_TALL.height -> {
                // This spacer and the one after the rows centre the fixed 72dp rows vertically
                // inside the taller widget.
                Box(GlanceModifier.defaultWeight()) {}
                // Slots are split into pairs, so five slots give rows of 2, 2 and 1, and the last
                // row gets one filler cell.
                slots.chunked(2).forEach { rowSlots ->
                    Row(modifier = GlanceModifier.fillMaxWidth().height(72.dp)) {
                        rowSlots.forEach { slot ->
                            Box(GlanceModifier.defaultWeight()) { SlotCell(context, slot) }
                        }
                        // Fill empty trailing slots so the last incomplete row keeps
                        // the same cell width as full rows (no widening/squishing).
                        repeat(2 - rowSlots.size) {
                            Box(GlanceModifier.defaultWeight()) {}
                        }
                    }
                }
                Box(GlanceModifier.defaultWeight()) {}
            }
            // Weighted rows of 2 (default)
            else -> {
                // Each row takes an equal share of the height, so three rows split it into thirds,
                // and an empty slot list draws nothing.
                slots.chunked(2).forEach { rowSlots ->
                    Row(modifier = GlanceModifier.fillMaxWidth().defaultWeight()) {
                        rowSlots.forEach { slot ->
                            Box(GlanceModifier.defaultWeight()) { SlotCell(context, slot) }
                        }
                        // Fill empty trailing slots so the last incomplete row keeps
                        // the same cell width as full rows (no widening/squishing).
                        repeat(2 - rowSlots.size) {
                            Box(GlanceModifier.defaultWeight()) {}
                        }
                    }
                }
            }
        }
    }
}

/* ---- Single slot cell ------------------------------------------------- */

@Composable
private fun SlotCell(context: Context, slot: WidgetStateMapper.QuickActionSlot) {
    val colors = GlanceTheme.colors

    // Running timers: tap opens the stop panel; otherwise the tap runs the slot action.
    val tapModifier = if (slot.running) {
        // The stop panel takes the slot's type, so the tap opens the panel for the timer shown in
        // this cell.
        WidgetActions.openStopTimerModifier(context, slot.type)
    } else {
        GlanceModifier.clickable(slotAction(context, slot.type))
    }

    // Type-coloured background when running; dark/light follows the
    // night-mode state of the current context.
    val isDark = (LocalContext.current.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    // The pair is always looked up, but it is used only when the slot is running, and idle slots
    // take the theme colours.
    val (bgArgb, fgArgb) = TypeColors.argbPair(slot.type, isDark)
    val cellBackground = if (slot.running) ColorProvider(Color(bgArgb)) else colors.surfaceVariant
    val cellForeground = if (slot.running) ColorProvider(Color(fgArgb)) else colors.onSurface

    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .padding(2.dp),
    ) {
        // The outer box's 2dp padding leaves a gap between neighbouring cells, and this inner box
        // carries the tap target and the rounded fill.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .then(tapModifier)
                .background(cellBackground)
                .cornerRadius(12.dp)
                .padding(horizontal = 4.dp, vertical = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Type glyph
                @Suppress("RestrictedApi")
                Image(
                    provider = ImageProvider(slot.type.iconRes()),
                    contentDescription = slot.label,
                    modifier = GlanceModifier.size(24.dp),
                    colorFilter = ColorFilter.tint(cellForeground),
                )

                // Timer readout (running) or label (idle)
                val displayedText = if (slot.running) slot.elapsedText ?: slot.label else slot.label
                // A running slot whose elapsed text is null shows its label instead.
                Text(
                    text = displayedText,
                    style = TextStyle(
                        color = cellForeground,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium,
                    ),
                    maxLines = 1,
                )

                // Last-event age hint (only when idle)
                if (!slot.running && slot.lastText != null) {
                    // The age hint is drawn at 55% alpha of the theme text colour so it reads as
                    // secondary to the label.
                    Text(
                        text = slot.lastText,
                        style = TextStyle(
                            color = ColorProvider(colors.onSurface.getColor(context).copy(alpha = 0.55f)),
                            fontSize = 10.sp,
                        ),
                        maxLines = 1,
                    )
                }
            }
        }
    }
}

/* ---- Slot tap action -------------------------------------------------- */

// Timed types start a timer directly; every other type opens its panel.
private fun slotAction(context: Context, type: EventType): Action = when (type) {
    // The type crosses to the callback as its enum name, so renaming an entry changes the value
    // the callback receives.
    EventType.SLEEP, EventType.PUMPING, EventType.TUMMY_TIME -> actionRunCallback<WidgetTimerStartAction>(
        actionParametersOf(WidgetTimerStartAction.KEY_TYPE to type.name),
    )
    else -> WidgetActions.openPanelAction(context, type)
}
