package app.dravato

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dravato.data.AppContainer
import app.dravato.log.BbLog
import app.dravato.ui.AppNavHost

@Composable
internal fun RootNavigation(container: AppContainer) {
    // A null initial value means the session is not loaded yet, which is different from being
    // logged out.
    val session by container.sessionStore.sessionFlow.collectAsStateWithLifecycle(initialValue = null)
    // The start destination is resolved once, from the first non-null session emission.
    var startDestination by remember { mutableStateOf<String?>(null) }
    val currentSession = session
    // Later session changes, such as a logout, do not change the start destination.
    if (startDestination == null && currentSession != null) {
        startDestination = if (currentSession.isLoggedIn) "dashboard" else "login"
        BbLog.d("BB/START", "start destination resolved: $startDestination")
    }
    // Nothing is drawn until the first session arrives.
    startDestination?.let { AppNavHost(it, container) }
}
