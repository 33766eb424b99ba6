/*
 * Opens the contract detail screen from a navigation entry. It reads the network, governance type
 * and version from the path arguments and an optional contract address from the addr query value;
 * back closes it by popping the stack.
 */
package app.brarolor.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.brarolor.android.chain.ContractNetwork
import app.brarolor.android.chain.GovernanceType
import app.brarolor.android.settings.ContractDetailScreen

internal class ContractDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent argument is passed to fromWire as an empty string; a null result here or a
        // missing version ends the call without drawing anything.
        val net = ContractNetwork.fromWire(entry.arguments?.getString("network") ?: "") ?: return
        val gov = GovernanceType.fromWire(entry.arguments?.getString("type") ?: "") ?: return
        val version = entry.arguments?.getString("version") ?: return
        // A blank addr, as AnchorsVersionRoute sends when it has no address, becomes null.
        val addr = entry.arguments?.getString("addr")?.takeIf { it.isNotBlank() }
        ContractDetailScreen(
            network = net,
            type = gov,
            version = version,
            contractAddress = addr,
            onBack = { navController.popBackStack() },
        )
    }
}
