/*
 * Turns a navigation entry for the anchors version screen into that screen. It parses the network
 * and governance type from the entry's arguments and builds the picker ViewModel from the app
 * dependencies. Each screen callback becomes either a back pop or a route string that carries the
 * same network and type wire values on to the next screen.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.settings.AnchorsPickerViewModel
import app.brarolor.android.settings.AnchorsVersionScreen

internal class AnchorsVersionRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument, or a value fromWire cannot parse, returns from the composable early,
        // so nothing is drawn for this entry; the type below is checked the same way.
        val network = ContractNetwork
            .fromWire(entry.arguments?.getString("network") ?: return) ?: return
        val type = GovernanceType
            .fromWire(entry.arguments?.getString("type") ?: return) ?: return
        // The factory runs only when the current ViewModelStoreOwner holds no
        // AnchorsPickerViewModel yet, so recompositions reuse the same instance.
        val vm: AnchorsPickerViewModel = viewModel(
            factory = viewModelFactory { initializer { dependencies.makeAnchorsPickerViewModel() } },
        )
        AnchorsVersionScreen(
            viewModel = vm,
            network = network,
            type = type,
            onBack = { navController.popBackStack() },
            onVersionClick = { version, addr ->
                navController.navigate(
                    "contract_detail/${network.wireValue}/${type.wireValue}/$version" +
                        "?addr=${addr ?: ""}",
                )
            },
            onUseAddress = {
                navController.navigate(
                    "use_contract/${network.wireValue}/${type.wireValue}",
                )
            },
            onDeployAction = {
                navController.navigate(
                    "deploy_contract/${network.wireValue}/${type.wireValue}",
                )
            },
        )
    }
}
