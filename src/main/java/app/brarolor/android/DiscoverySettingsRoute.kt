/*
 * Shows the discovery settings screen, backed by a view model made from the optional discovery
 * graph in the app dependencies; back pops the stack and adding an entry opens
 * "add_discovery_provider".
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.settings.DiscoverySettingsScreen
import app.brarolor.android.settings.DiscoverySettingsViewModel

internal class DiscoverySettingsRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // With no discovery graph the composable returns early and the destination stays blank.
        val graph = dependencies.discovery ?: return
        val factory = viewModelFactory {
            addInitializer(DiscoverySettingsViewModel::class) {
                graph.makeDiscoverySettingsViewModel(null)
            }
        }
        // The factory runs only when the current view model store owner lacks this view model, so
        // recompositions reuse one instance.
        val viewModel = viewModel<DiscoverySettingsViewModel>(factory = factory)
        DiscoverySettingsScreen(
            viewModel = viewModel,
            onBack = { navController.popBackStack() },
            onAddEntry = { navController.navigate("add_discovery_provider") },
        )
    }
}
