package app.dravato

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import app.dravato.ui.theme.BabyBuddyNextTheme
import app.dravato.widget.WidgetDeepLink
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Safe to read here because Application.onCreate has already assigned container.
        val container = (application as App).container
        // Handled before setContent, so a requested panel or stop is passed on before the first
        // composition.
        openPanelFromIntent(intent)
        // Draw behind the system bars; the root Surface pads itself with safeDrawingPadding.
        enableEdgeToEdge()
        setContent {
            BabyBuddyNextTheme {
                Surface(
                    modifier = Modifier
                        .fillMaxSize()
                        .safeDrawingPadding()
                        .testTag("app_root"),
                ) {
                    RootNavigation(container = container)
                }
            }
        }
        BbLog.d("BB/START", "activity onCreate done (setContent composed)")
    }

    /**
     * A running activity gets later widget intents here rather than in onCreate, so they need the
     * same handling.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPanelFromIntent(intent)
    }

    // Forwards a panel-open or timer-stop request carried in the intent extras to WidgetDeepLink.
    private fun openPanelFromIntent(intent: Intent?) {
        val panelName = intent?.getStringExtra("app.dravato.extra.OPEN_PANEL")
        // Unknown or missing names make valueOf throw; runCatching turns that into null and the
        // request is dropped. Panel and stop extras are independent, and both may arrive in one
        // intent.
        val type = panelName?.let { runCatching { EventType.valueOf(it) }.getOrNull() }
        if (type != null) WidgetDeepLink.requestPanel(type)
        intent?.getStringExtra("app.dravato.extra.STOP_TIMER")?.let { stopType ->
            runCatching { EventType.valueOf(stopType) }.getOrNull()?.let { WidgetDeepLink.requestStop(it) }
        }
    }
}
