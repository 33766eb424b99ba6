/*
 * Shows the picker's first screen, which has no arguments to decode. It wires a picker view model
 * to callbacks that either turn a chosen network and governance type into a route or pop the back
 * stack. The route strings have the same shape as those built in `AnchorsNetworkRoute`.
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
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.settings.AnchorsPickerViewModel
import app.brarolor.android.settings.AnchorsRootScreen

/// First screen of the anchor picker. Picking a network and a
/// governance type navigates to `anchors_version/{network}/{type}`.
internal class AnchorsRootRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The factory runs only when no picker view model exists for the current store owner, so
        // later recompositions get the stored one.
        val vm: AnchorsPickerViewModel = viewModel(
            factory = viewModelFactory {
                initializer { dependencies.makeAnchorsPickerViewModel() }
            },
        )
        // Keyed only on `navController`, because both parts of the route arrive as lambda
        // arguments.
        val onNavigate = remember(navController) {
            { network: ContractNetwork, type: GovernanceType ->
                navController.navigate(
                    "anchors_version/" + network.wireValue + "/" + type.wireValue,
                )
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AnchorsRootScreen(vm = vm, onNavigate = onNavigate, onBack = onBack)
    }
}
