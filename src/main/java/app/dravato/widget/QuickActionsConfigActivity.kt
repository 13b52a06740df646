/*
 * Runs when a home-screen widget host starts configuring a quick actions widget. It reads the
 * widget id from the launching intent and presets a canceled result for that id. It then shows a
 * Compose form holding a selected child id and a list of event-type slots in local state. The
 * child list comes from the app container's child repository. Save stores the child and slots in
 * the widget's Glance state in a coroutine, then reports success and finishes.
 */
package app.dravato.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dravato.App
import app.dravato.domain.model.EventType
import app.dravato.ui.theme.BabyBuddyNextTheme
import kotlinx.coroutines.launch

/**
 * Configure screen for the quick actions widget: picks the child and the four
 * event types shown on the widget's buttons, and saves them to the widget's
 * Glance state.
 */
class QuickActionsConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Default to RESULT_CANCELED until the config has been saved.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Without a usable id there is no widget to configure, so the screen closes before any
        // result or content is set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish(); return
        }
        // With this preset, leaving the screen any way other than a completed Save reports
        // cancellation for this widget id.
        setResult(
            RESULT_CANCELED,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
        )

        val container = (application as App).container
        setContent {
            BabyBuddyNextTheme {
                // Both values use remember, not rememberSaveable, so they survive recomposition
                // but start over if the activity is recreated.
                var selectedChildId by remember { mutableStateOf<String?>(null) }
                var slots by remember { mutableStateOf(QuickActionsWidget.DEFAULT_SLOTS) }

                val children by container.childRepository.children.collectAsStateWithLifecycle(emptyList())
                // The effect reruns whenever the children list changes. It fills in the first
                // child only while nothing is selected, so it never overwrites the user's pick. An
                // empty list leaves the selection null, which keeps Save disabled.
                LaunchedEffect(children) {
                    if (selectedChildId == null) selectedChildId = children.firstOrNull()?.id
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Quick actions widget", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Sleep, Pump, and Tummy start their timer with one tap; the others open the app.",
                        modifier = Modifier.padding(top = 2.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )

                    ConfigSectionLabel("Child")
                    ChildPicker(
                        options = children.map { it.id to it.firstName },
                        selectedId = selectedChildId,
                        onSelect = { selectedChildId = it },
                    )

                    // Reading slots[i] for i from 0 to 3 requires DEFAULT_SLOTS to hold at least
                    // four entries. A pick for "Button 2" copies the list and replaces index 1.
                    // Assigning the new list to the state, rather than mutating the old one, is
                    // what triggers recomposition.
                    for (i in 0 until 4) {
                        ConfigSectionLabel("Button ${i + 1}")
                        EventTypePicker(
                            options = EventType.entries,
                            selected = slots[i],
                            onSelect = { t -> slots = slots.toMutableList().also { it[i] = t } },
                        )
                    }

                    // Save is enabled only while a child is selected; the null check in onClick
                    // repeats that guard at click time.
                    Button(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp),
                        enabled = selectedChildId != null,
                        onClick = {
                            val childId = selectedChildId ?: return@Button
                            lifecycleScope.launch {
                                // The platform widget id is translated into the GlanceId that
                                // saveConfig needs, and this lookup suspends, so it runs inside
                                // the lifecycle coroutine.
                                val glanceId = GlanceAppWidgetManager(this@QuickActionsConfigActivity)
                                    .getGlanceIdBy(appWidgetId)
                                QuickActionsWidget.saveConfig(
                                    context = this@QuickActionsConfigActivity,
                                    id = glanceId,
                                    childId = childId,
                                    slots = slots,
                                )
                                // RESULT_OK is set only after saveConfig has returned, so the host
                                // hears of success only once the configuration is stored.
                                setResult(
                                    RESULT_OK,
                                    Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId),
                                )
                                finish()
                            }
                        },
                    ) { Text("Save") }
                }
            }
        }
    }
}
