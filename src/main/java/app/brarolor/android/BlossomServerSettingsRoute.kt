/*
 * Shows the Blossom server settings screen for a navigation destination, backing it with a view
 * model from the app dependencies and sending back and run-server actions through the nav
 * controller.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import app.brarolor.android.settings.BlossomServerSettingsScreen
import app.brarolor.android.settings.BlossomServerSettingsViewModel

@Composable
fun AnimatedContentScope.BlossomServerSettingsRoute(
    navController: NavHostController,
    dependencies: AppDependencies,
) {
    val vm: BlossomServerSettingsViewModel = viewModel(
        factory = viewModelFactory {
            // Runs only when this destination's store has no view model yet, so later
            // recompositions reuse the same instance.
            initializer { dependencies.makeBlossomServerSettingsViewModel(null) }
        },
    )
    BlossomServerSettingsScreen(
        viewModel = vm,
        onBack = remember(navController) { { navController.popBackStack() } },
        onRunServer = remember(navController) { { navController.navigate("run_blossom_server") } },
    )
}
