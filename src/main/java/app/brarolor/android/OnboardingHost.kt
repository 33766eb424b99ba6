/*
 * Runs the welcome tour in a navigation graph of its own. A view model keyed by [generation] holds
 * the tour's flow. The start destination draws the flow's current step, and the other destinations
 * are pages those steps open, which are pushed on top and popped back to it. Two callbacks are
 * shared with those pages: one starts the relay and media repositories and returns the job so a
 * caller can wait for both, and one opens a catalog entry's consent page. Finishing the hub pops
 * it and moves the flow past its step.
 */
package app.brarolor.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.brarolor.android.discovery.AttributedCatalogEntry
import app.brarolor.android.onboarding.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The welcome tour, shown instead of the home while onboarding is pending: its steps, and the
 * pages they open (the recovery phrase, the Services Hub and its seats, a service's consent).
 * [generation] tells one run of the tour from the next, so a restart begins at Welcome.
 */
@Composable
internal fun OnboardingHost(dependencies: AppDependencies, onboarding: OnboardingUiDependencies, generation: Int) {
    // The key holds the generation, so a new run finds no view model under its key and the factory
    // builds one with a fresh flow from makeFlow. A run keeping its generation gets the same view
    // model back, at the step it had reached.
    val host: OnboardingHostViewModel = viewModel(
        key = "onboarding.$generation",
        factory = viewModelFactory { initializer { OnboardingHostViewModel(onboarding.makeFlow()) } },
    )
    // Keyed on the view model, so the probe runs once for each run of the tour, not on every
    // recomposition.
    LaunchedEffect(host) { host.probeRestoreAllowed(onboarding.restoreIdentityAllowed) }
    val navController = rememberNavController()
    // Jobs launched here are cancelled when this host leaves composition.
    val scope = rememberCoroutineScope()
    // The recommended services: the seats take the directory's reviewed services while untouched.
    val onUseRecommended: () -> Job = {
        scope.launch {
            // Both starts run inside the one launched job, so joining the returned Job waits for
            // both; the Services step joins it before moving on.
            dependencies.nostrRelaysRepository.start()
            dependencies.blossomServersRepository.start()
        }
    }
    // The route is built by moduleConsentRoute with URI-encoded segments, matching the
    // module_consent pattern registered below.
    val onOpenConsent: (AttributedCatalogEntry) -> Unit = { navController.navigate(moduleConsentRoute(it)) }
    // The trailing Unit makes the lambda return Unit instead of popBackStack's Boolean.
    // Remembering it per navController keeps one instance across recompositions.
    val back = remember(navController) { { navController.popBackStack(); Unit } }
    NavHost(navController = navController, startDestination = "onboarding") {
        composable("onboarding") { OnboardingStepScreen(host, dependencies, onboarding, navController, onUseRecommended) }
        composable("recovery_backup") {
            val route = remember(navController) { RecoveryPhraseBackupRoute(navController, dependencies) }
            with(route) { invoke(it) }
        }
        composable("hub") {
            val route = remember(navController) {
                // Finishing pops the hub first, so the tour's start destination is on top again
                // when advance moves the flow to the next step.
                HubScreenRoute(navController, { onUseRecommended() }) {
                    navController.popBackStack()
                    host.flow.advance()
                }
            }
            with(route) { Content(it) }
        }
        composable("hub/messageDelivery") {
            // The message seat gets the flow and this host's scope, so work it launches ends with
            // the host.
            val route = remember(navController) { SeatMessageRoute(navController, dependencies, host.flow, scope, onOpenConsent) }
            with(route) { Content(it) }
        }
        composable("hub/mediaDelivery") {
            SeatScreen(R.string.onboarding_hub_row_media_title, "onboarding.services.mediaDelivery.back", back) {
                MediaDeliveryScreen(dependencies, host.flow, scope, onOpenConsent).Content()
            }
        }
        composable("hub/directory") {
            val route = remember(navController) { DiscoverySettingsRoute(dependencies, navController) }
            with(route) { Content(it) }
        }
        composable("add_discovery_provider") {
            val route = remember(navController) { AddDiscoveryProviderRoute(dependencies, navController) }
            route(this, it, androidx.compose.runtime.currentComposer, 0)
        }
        // This is the same relayer settings route the root graph uses, registered here under the
        // hub's group-integrity path.
        composable("hub/groupIntegrity") { RelayerSettingsRoute(navController, dependencies) }
        composable("run_relayer") {
            val route = remember(navController) { RunRelayerRoute(navController) }
            with(route) { Content(it) }
        }
        // Both path arguments arrive URI-encoded from moduleConsentRoute.
        composable("module_consent/{seatType}/{componentShortId}") {
            val route = remember(navController) { ModuleConsentRoute(dependencies, navController) }
            route(this, it)
        }
    }
}
