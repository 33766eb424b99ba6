/*
 * Shows the Nostr relay settings screen with a view model from the app dependencies, plus catalog
 * entries and consents for the transport.message seat; its callbacks go back, open the self-hosted
 * relay screen, or open a consent route for one entry.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.settings.NostrRelaySettingsScreen
import app.brarolor.android.settings.NostrRelaySettingsViewModel

/** Nostr relay settings, with the catalog entries for the `transport.message` seat. */
@Composable
fun AnimatedContentScope.NostrRelaySettingsRoute(
    entry: NavBackStackEntry,
    dependencies: AppDependencies,
    navController: NavHostController,
) {
    val vm = viewModel<NostrRelaySettingsViewModel>(
        factory =
            viewModelFactory {
                // The maker gets null and runs only when the owner's store has no such view model
                // yet.
                initializer { dependencies.makeNostrRelaySettingsViewModel(null) }
            },
    )
    // Splits the pair returned for the seat key into entries and their consents, and both go to
    // the screen.
    val (seatEntries, seatConsents) = rememberSeatCatalog(dependencies, "transport.message")
    NostrRelaySettingsScreen(
        viewModel = vm,
        onBack = { navController.popBackStack() },
        onMyRelay = { navController.navigate("run_nostr_relay") },
        seatEntries = seatEntries,
        seatConsents = seatConsents,
        onManageSeatConsent = { seatEntry: AttributedCatalogEntry ->
            navController.navigate(moduleConsentRoute(seatEntry))
        },
    )
}
