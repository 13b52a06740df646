/*
 * Hosts the Compose UI: on creation it takes the shared container from App, forwards any widget
 * request carried by the launch intent to WidgetDeepLink, then composes the themed root around
 * RootNavigation. onNewIntent forwards requests the same way for intents delivered while the
 * activity already exists. RootNavigation renders nothing until the session store emits a non-null
 * session, then picks the dashboard or login route once and keeps that start destination for the
 * life of the composition.
 */
package app.dravato

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dravato.data.AppContainer
import app.dravato.domain.model.EventType
import app.dravato.log.BbLog
import app.dravato.ui.AppNavHost
import app.dravato.ui.Routes
import app.dravato.ui.theme.BabyBuddyNextTheme
import app.dravato.widget.WidgetActions
import app.dravato.widget.WidgetDeepLink

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast holds only while App is the application class; its onCreate runs before any
        // activity, so container is already set here.
        val container = (application as App).container
        // Handled before setContent, so the request is already with WidgetDeepLink when the UI is
        // first composed.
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
        BbLog.d(BbLog.TAG_START, "activity onCreate done (setContent composed)")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openPanelFromIntent(intent)
    }

    // Forwards a panel-open or timer-stop request carried in the intent extras to WidgetDeepLink.
    private fun openPanelFromIntent(intent: Intent?) {
        val panelName = intent?.getStringExtra(WidgetActions.EXTRA_OPEN_PANEL)
        // valueOf throws on a name that is not an EventType constant; runCatching turns that into
        // null, so a missing or unknown extra is skipped instead of crashing. The stop extra below
        // is checked separately, so one intent can carry both requests.
        val type = panelName?.let { runCatching { EventType.valueOf(it) }.getOrNull() }
        if (type != null) WidgetDeepLink.requestPanel(type)
        intent?.getStringExtra(WidgetActions.EXTRA_STOP_TIMER)?.let { stopType ->
            runCatching { EventType.valueOf(stopType) }.getOrNull()?.let { WidgetDeepLink.requestStop(it) }
        }
    }
}

@Composable
internal fun RootNavigation(container: AppContainer) {
    // With an initial value of null, the first frames compose nothing until the store delivers a
    // session.
    val session by container.sessionStore.sessionFlow.collectAsStateWithLifecycle(initialValue = null)
    // The start destination is resolved once, from the first non-null session emission.
    var startDestination by remember { mutableStateOf<String?>(null) }
    val currentSession = session
    // Once set, the start destination stays fixed; later session emissions, such as a logout, do
    // not change it here.
    if (startDestination == null && currentSession != null) {
        startDestination = if (currentSession.isLoggedIn) Routes.DASHBOARD else Routes.LOGIN
        BbLog.d(BbLog.TAG_START, "start destination resolved: $startDestination")
    }
    startDestination?.let { AppNavHost(it, container) }
}
