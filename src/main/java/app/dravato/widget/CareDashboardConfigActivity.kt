/*
 * Runs as the widget's configuration screen. It reads the widget id from the launching intent and
 * sets a cancelled result up front. It then shows a Compose form whose state holds the chosen
 * child and the set of visible event types. The child list streams from the app container's child
 * repository, and the first child is picked automatically. Pressing Save resolves the Glance id,
 * stores the choices through CareDashboardWidget.saveConfig, sets an OK result and finishes.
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.dravato.App
import app.dravato.domain.model.EventType
import app.dravato.ui.theme.BabyBuddyNextTheme
import kotlinx.coroutines.launch

/**
 * Configuration for the care dashboard widget: picks the child and the rows to show.
 */
class CareDashboardConfigActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both missing extras and a missing key fall back to INVALID_APPWIDGET_ID, so the check
        // below also covers a launch that carries no id at all.
        val appWidgetId = intent?.extras?.getInt(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID,
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        // The result is set to RESULT_CANCELED before anything else, so leaving by back or by any
        // route other than a completed Save reports cancellation for this widget id.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        val container = (application as App).container
        // These four types serve both as the picker options and as the starting selection, so
        // every row starts visible.
        val visibilityChoices = listOf(
            EventType.FEEDING,
            EventType.CHANGE,
            EventType.SLEEP,
            EventType.PUMPING,
        )
        setContent {
            BabyBuddyNextTheme {
                var selectedChildId by remember { mutableStateOf<String?>(null) }
                var selectedVisibility by remember { mutableStateOf(visibilityChoices.toSet()) }
                val children by container.childRepository.children.collectAsStateWithLifecycle(initialValue = emptyList())
                // This re-runs each time the children list changes but only fills the selection
                // while it is still null, so a child the user picked is never overwritten. With an
                // empty list it stays null and Save stays disabled.
                LaunchedEffect(children) {
                    if (selectedChildId == null) selectedChildId = children.firstOrNull()?.id
                }

                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text("Care dashboard widget", style = MaterialTheme.typography.titleLarge)
                    Text(
                        text = "Shows the last feed, diaper, nap, and pump for one child.",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 2.dp),
                    )

                    ConfigSectionLabel("Child")
                    ChildPicker(
                        options = children.map { it.id to it.firstName },
                        selectedId = selectedChildId,
                        onSelect = { selectedChildId = it },
                    )

                    ConfigSectionLabel("Rows")
                    VisibilityPicker(
                        options = visibilityChoices,
                        selectedTypes = selectedVisibility,
                        onToggled = { type ->
                            selectedVisibility = if (type in selectedVisibility) {
                                selectedVisibility - type
                            } else {
                                selectedVisibility + type
                            }
                        },
                    )

                    Button(
                        onClick = {
                            val childId = selectedChildId ?: return@Button
                            lifecycleScope.launch {
                                val glanceId = GlanceAppWidgetManager(this@CareDashboardConfigActivity)
                                    .getGlanceIdBy(appWidgetId)
                                CareDashboardWidget.saveConfig(
                                    context = this@CareDashboardConfigActivity,
                                    id = glanceId,
                                    childId = childId,
                                    visible = selectedVisibility,
                                )
                                // OK is reported only after the config has been stored, so the
                                // host never sees success without a saved child and row set.
                                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
                                finish()
                            }
                        },
                        enabled = selectedChildId != null && selectedVisibility.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    ) { Text("Save") }
                }
            }
        }
    }
}
