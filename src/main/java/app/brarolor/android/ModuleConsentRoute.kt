/*
 * Builds the module consent screen from two string arguments and leaves view model construction to
 * the optional `discovery` dependency. Each guard returns early, so the composable emits no UI
 * instead of failing. The `discovery` check comes first, ahead of any argument reads.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.settings.ModuleConsentScreen
import app.brarolor.android.settings.ModuleConsentViewModel

/// Composes the `ModuleConsentScreen` backed by a
/// `ModuleConsentViewModel` built by discovery for the entry's
/// `seatType` / `componentShortId` arguments. Renders nothing when
/// discovery is unavailable or either argument is missing.
internal class ModuleConsentRoute(
    private val dependencies: AppDependencies,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val discovery = dependencies.discovery ?: return
        val args = entry.arguments ?: return
        val seatWire = args.getString("seatType") ?: return
        val shortId = args.getString("componentShortId") ?: return
        // The initializer captures `seatWire` and `shortId` but runs only when the store holds no
        // `ModuleConsentViewModel`, so a recomposition with other arguments under the same store
        // owner still gets the first instance.
        val vm: ModuleConsentViewModel = viewModel(
            factory = viewModelFactory {
                initializer {
                    discovery.makeModuleConsentViewModel(seatWire, shortId)
                }
            },
        )
        // Remembered so the screen receives the same lambda across recompositions unless
        // `navController` changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        ModuleConsentScreen(vm = vm, onBack = onBack)
    }
}
