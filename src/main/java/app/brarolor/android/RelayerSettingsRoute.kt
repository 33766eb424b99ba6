/*
 * Shows the relayer settings screen for a navigation destination, combining a view model from the
 * app dependencies with catalog entries and consent records, and sending back, run-relayer and
 * catalog-entry taps through the nav controller.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavHostController

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.settings.RelayerSettingsScreen
import app.brarolor.android.settings.RelayerSettingsViewModel

@Composable
fun AnimatedContentScope.RelayerSettingsRoute(
    navController: NavHostController,
    dependencies: AppDependencies,
) {
    val vm: RelayerSettingsViewModel = viewModel(
        factory = viewModelFactory {
            initializer { dependencies.makeRelayerSettingsViewModel(null) }
        },
    )
    // Splits the result for the "notary" key into entries and consent records, and both go
    // straight to the screen.
    val (entries, consents) = rememberSeatCatalog(dependencies, "notary")
    // Each callback is remembered per nav controller, so recomposition hands the screen the same
    // lambda instances; a catalog tap navigates to the route built from the tapped entry.
    RelayerSettingsScreen(
        viewModel = vm,
        onBack = remember(navController) { { navController.popBackStack() } },
        onRunRelayer = remember(navController) { { navController.navigate("run_relayer") } },
        catalogEntries = entries,
        consentRecords = consents,
        onCatalogEntry = remember(navController) {
            { entry: AttributedCatalogEntry ->
                navController.navigate(moduleConsentRoute(entry))
            }
        },
    )
}
