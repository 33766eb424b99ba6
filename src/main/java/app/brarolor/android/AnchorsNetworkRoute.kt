/*
 * Reads the `network` argument from the back stack entry, turns it into a `ContractNetwork`, and
 * passes it to `AnchorsNetworkScreen` along with a picker view model and two navigation callbacks.
 * The callbacks only act on the `NavHostController`, and the screen decides when to call them.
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
import app.brarolor.android.settings.AnchorsNetworkScreen
import app.brarolor.android.settings.AnchorsPickerViewModel

/// Second screen of the anchor picker, for the entry's `network`
/// argument. Picking a governance type navigates to
/// `anchors_version/{network}/{type}`.
///
/// Argument decode: a missing / unknown wire value renders nothing.
internal class AnchorsNetworkRoute(
    private val navController: NavHostController,
    private val dependencies: AppDependencies,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        val args = entry.arguments ?: return
        val networkWire = args.getString("network") ?: return
        val network = ContractNetwork.fromWire(networkWire) ?: return
        // `viewModel` runs the factory only when the current store owner holds no
        // `AnchorsPickerViewModel` yet, so recompositions reuse the same instance.
        val vm: AnchorsPickerViewModel = viewModel(
            factory = viewModelFactory {
                initializer { dependencies.makeAnchorsPickerViewModel() }
            },
        )
        // Keyed on `network` too, so a new network argument rebuilds the lambda rather than
        // keeping a stale route prefix; for example, network wire `n` and type wire `t` give
        // `anchors_version/n/t`.
        val onNavigate = remember(navController, network) {
            { type: GovernanceType ->
                navController.navigate(
                    "anchors_version/" + network.wireValue + "/" + type.wireValue,
                )
            }
        }
        // The explicit `() -> Unit` type drops the Boolean that `popBackStack` returns.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        AnchorsNetworkScreen(
            vm = vm,
            network = network,
            onNavigateVersion = onNavigate,
            onBack = onBack,
        )
    }
}
