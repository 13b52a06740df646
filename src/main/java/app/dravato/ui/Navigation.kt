/*
 * Hosts a two-screen navigation graph, login and dashboard, inside a full-screen surface. The
 * caller chooses the first route, and both screens draw their dependencies from the shared
 * AppContainer. Every navigation call shown pops the current route, so the back stack holds one of
 * the two screens at a time.
 */
package app.dravato.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.dravato.data.AppContainer
import app.dravato.ui.dashboard.DashboardScreen
import app.dravato.ui.login.LoginScreen
import app.dravato.ui.login.LoginViewModel
import java.util.Base64

@Composable
fun AppNavHost(startDestination: String, container: AppContainer) {
    // The controller is remembered across recompositions, and both destinations' navigation
    // callbacks share it.
    val navController = rememberNavController()
    Surface(modifier = Modifier.fillMaxSize()) {
        NavHost(navController, startDestination) {
            composable(Routes.LOGIN) {
                // The cast throws if the current context is not a ViewModelStoreOwner.
                val owner = LocalContext.current as ViewModelStoreOwner
                // Because the view model is scoped to the context's store rather than the
                // navigation entry, it outlives the popped login route. This factory runs only
                // when that store holds no LoginViewModel yet, and later visits reuse the existing
                // instance.
                val viewModel: LoginViewModel = viewModel(viewModelStoreOwner = owner) {
                    // The vaultCloudDek lambda wraps the given value with the container's vault
                    // and returns the result as standard Base64 text.
                    LoginViewModel(
                        loginFlow = container.loginFlow,
                        sessionStore = container.sessionStore,
                        // Creates a local child and makes it the active one.
                        onCreateLocalChild = { name, birthDate ->
                            container.childRepository.createLocal(name, birthDate)
                                .also { container.sessionStore.setActiveChild(it.id) }
                        },
                        cloudAuth = container.cloudAuth,
                        vaultCloudDek = { Base64.getEncoder().encodeToString(container.vault.wrap(it)) },
                        cloudHasChildren = { container.cloudHasChildren() },
                        onCloudChildCreated = { child -> container.pushCloudChild(child) },
                    )
                }
                // Dropping the login route from the back stack keeps Back on the dashboard from reopening
                // sign-in.
                LoginScreen(onSignedIn = { navController.navigate(Routes.DASHBOARD) { popUpTo(Routes.LOGIN) { inclusive = true } } }, viewModel = viewModel)
            }
            // The dashboard receives the whole container rather than a view model built here.
            composable(Routes.DASHBOARD) {
                // Both callbacks drop the dashboard route, so Back from login cannot return to the
                // dashboard.
                DashboardScreen(
                    container = container,
                    onSignIn = { navController.navigate(Routes.LOGIN) { popUpTo(Routes.DASHBOARD) { inclusive = true } } },
                    onSignedOut = { navController.navigate(Routes.LOGIN) { popUpTo(Routes.DASHBOARD) { inclusive = true } } },
                )
            }
        }
    }
}
